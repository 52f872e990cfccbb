package io.dcloud.uniapp.framework.runtime

import io.dcloud.uniapp.appframe.NativeLoadFontFaceOptions
import io.dcloud.uniapp.extapi.navigateTo
import io.dcloud.uniapp.extapi.reLaunch
import io.dcloud.uniapp.extapi.redirectTo
import io.dcloud.uniapp.extapi.switchTab
import io.dcloud.uniapp.framework.OnBackPressOptions
import io.dcloud.uniapp.framework.OnLoadOptions
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.UniApp
import io.dcloud.uniapp.framework.UniPageMeta
import io.dcloud.uniapp.framework.UniPageRoute
import io.dcloud.uniapp.framework.`$vm`
import io.dcloud.uniapp.framework.setOptions
import io.dcloud.uniapp.framework.vm
import io.dcloud.uniapp.runtime.UniDialogPage
import io.dcloud.uniapp.runtime.UniDialogPageImpl
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.runtime.UniNormalPage
import io.dcloud.uniapp.runtime.UniPage
import io.dcloud.uniapp.runtime.UniTabsElement
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.indexOf
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.setTimeout
import io.dcloud.uts.slice
import io.dcloud.uts.split

import kotlin.Function

fun isString(value: Any?): Boolean {
    return value is String
}

fun isFunction(value: Any?): Boolean {
    return value is Function<*>
}

fun getApp(): UniApp {
    return io.dcloud.uniapp.framework.uniApp
}

val entryPageState = EntryPageState(
  handledBeforeEntryPageRoutes = false
)

val navigateToPagesBeforeEntryPages = UTSArray<NavigateToPage>()

val switchTabPagesBeforeEntryPages = UTSArray<SwitchTabPage>()

val redirectToPagesBeforeEntryPages = UTSArray<RedirectToPage>()

val reLaunchPagesBeforeEntryPages = UTSArray<ReLaunchPage>()

val __uniConfig = io.dcloud.uniapp.framework.`__uniConfig`

val extApiInterceptors = io.dcloud.uniapp.extapi.extApiInterceptors

fun createExtApiErrorSubject(name: String): String {
    return "uni-" + name
}

val ON_SHOW = io.dcloud.uniapp.vue.shared.ON_SHOW

val ON_HIDE = io.dcloud.uniapp.vue.shared.ON_HIDE

val ON_BACK_PRESS = io.dcloud.uniapp.vue.shared.ON_BACK_PRESS

val ON_LAST_PAGE_BACK_PRESS = io.dcloud.uniapp.vue.shared.ON_LAST_PAGE_BACK_PRESS

val NAVIGATE_TO = "navigateTo"

val REDIRECT_TO = "redirectTo"

val SWITCH_TAB = "switchTab"

val NAVIGATE_BACK = "navigateBack"

val RE_LAUNCH = "reLaunch"

val APP_LAUNCH = "appLaunch"

val ANIMATION_TYPE = "animationType"

val ANIMATION_DURATION = "animationDuration"

fun handleBeforeEntryPageRoutes() {
    if (entryPageState.handledBeforeEntryPageRoutes) {
        return
    }
    entryPageState.handledBeforeEntryPageRoutes = true
    val navigateToPages = navigateToPagesBeforeEntryPages.slice()
    navigateToPagesBeforeEntryPages.length = 0
    for(ref in navigateToPages) {
        val options = ref.options
        navigateTo(options)
    }
    val switchTabPages = switchTabPagesBeforeEntryPages.slice()
    switchTabPagesBeforeEntryPages.length = 0
    for(ref in switchTabPages) {
        val options = ref.options
        switchTab(options)
    }
    val redirectToPages = redirectToPagesBeforeEntryPages.slice()
    redirectToPagesBeforeEntryPages.length = 0
    for(ref in redirectToPages) {
        val options = ref.options
        redirectTo(options)
    }
    val reLaunchPages = reLaunchPagesBeforeEntryPages.slice()
    reLaunchPagesBeforeEntryPages.length = 0
    for(ref in reLaunchPages) {
        val options = ref.options
        reLaunch(options)
    }
}

fun getAppStartDuration(): Number {
    val app = io.dcloud.uniapp.framework.baseApp.`$nativeApp`!!
    return app.getAppStartDuration()
}

fun appLoadFontFace(options: NativeLoadFontFaceOptions) {
    val app = io.dcloud.uniapp.framework.baseApp.`$nativeApp`!!
    app.loadFontFace(options)
}

fun parseUrl(url: String): ParsedUrl {
    val res = url.split("?", 2)
    val path = res[0]
    val queryString = if (res.length > 1) {
        res[1]
    } else {
        ""
    }
    val query = io.dcloud.uniapp.vue.shared.parseQuery(queryString)
    return ParsedUrl(path, query)
}

fun hasLeadingSlash(str: String): Boolean {
    return str.indexOf("/") == 0
}

fun addLeadingSlash(str: String): String {
    return if (hasLeadingSlash(str)) {
        str
    } else {
        "/" + str
    }
}

fun isTabPage(page: Page): Boolean {
    return io.dcloud.uniapp.framework.isTabPage(page)
}

fun isSystemDialogPage(page: UniPage): Boolean {
    return page.route.startsWith("uni:")
}

fun isSystemActionSheetDialogPage(page: UniPage): Boolean {
    return page.route.startsWith("uni:actionSheet")
}

fun invokePageOnBackPress(page: Page, from: String): Boolean? {
    return io.dcloud.uniapp.vue.shared.invokeHook(page.`$`, ON_BACK_PRESS, OnBackPressOptions(
      from = from
    )) as Boolean?
}

fun invokeCurrentPageHook(type: String) {
    val currentPage = getCurrentPage()
    if (currentPage != null) {
        io.dcloud.uniapp.vue.shared.invokeHook(currentPage.`$`, type)
    }
}

fun invokeCurrentAppHook(type: String) {
    io.dcloud.uniapp.vue.shared.invokeHook(io.dcloud.uniapp.framework.baseApp.`$`, type)
}

fun closePreActionSheet(dialogPages: UTSArray<UniDialogPage>) {
    val actionSheets = dialogPages.filter(fun(page): Boolean {
        return isSystemActionSheetDialogPage(page)
    })
    if (actionSheets.length > 1) {
        // close the older action sheet once the new one is shown
        setTimeout(fun() {
            actionSheets[0].vm!!.`$close`()
        }, 110)
    }
}

val beforeRouteHooks = UTSArray<Any>()

val afterRouteHooks = UTSArray<Any>()

val pageReadyHooks = UTSArray<Any>()

fun onBeforeRoute(hook: (String) -> Unit) {
    beforeRouteHooks.push(hook)
}

fun onAfterRoute(hook: (String) -> Unit) {
    afterRouteHooks.push(hook)
}

fun onPageReady(hook: (Page) -> Unit) {
    pageReadyHooks.push(hook)
}

fun invokeBeforeRouteHooks(type: String) {
    io.dcloud.uniapp.vue.shared.invokeArrayFns(beforeRouteHooks, type)
}

fun invokeAfterRouteHooks(type: String) {
    io.dcloud.uniapp.vue.shared.invokeArrayFns(afterRouteHooks, type)
}

fun invokePageReadyHooks(page: Page) {
    io.dcloud.uniapp.vue.shared.invokeArrayFns(pageReadyHooks, page)
}

fun clearBeforeRouteHooks() {
    beforeRouteHooks.clear()
}

fun clearAfterRouteHooks() {
    afterRouteHooks.clear()
}

fun clearPageReadyHooks() {
    pageReadyHooks.clear()
}

fun clearRouteHooks() {
    clearBeforeRouteHooks()
    clearAfterRouteHooks()
    clearPageReadyHooks()
}

fun getCurrentPage(): Page? {
    val pages = io.dcloud.uniapp.framework.currentBasePages
    val len = pages.length.toInt()
    if (len > 0) {
        return pages[len - 1]
    }
    return null
}

fun removePage(currentPage: Page) {
    if (isTabPage(currentPage)) {
        val pages = io.dcloud.uniapp.framework.allPages.slice(0, -1)
        for(page in pages) {
            page.`$close`(Map(_uA(_uA(ANIMATION_TYPE, "none"))))
        }
    } else {
        currentPage.`$close`(Map(_uA(_uA(ANIMATION_TYPE, "none"))))
    }
}

fun removePages(start: Number, end: Number) {
    val pages = io.dcloud.uniapp.framework.allPages.slice(start, end)
    for(page in pages) {
        page.`$close`(Map(_uA(_uA(ANIMATION_TYPE, "none"))))
    }
}

fun getTabBarIndex(path: String): Number {
    return io.dcloud.uniapp.framework.getTabIndex(path)
}

fun changeTabBarIndex(selected: Number, path: String, query: OnLoadOptions = OnLoadOptions(), rebuild: Boolean = false) {
    io.dcloud.uniapp.framework.switchSelect(selected, path, query, rebuild)
}

fun getTabBar(): UniTabsElement? {
    return io.dcloud.uniapp.framework.getTabBar()
}

fun getTabBarBorderStyle(borderStyle: String): String {
    return io.dcloud.uniapp.framework.getBorderStyle(borderStyle)
}

fun findPageRoute(path: String): UniPageRoute? {
    var routePath = path
    if (routePath.indexOf("/") == 0) {
        routePath = routePath.slice(1)
    }
    return io.dcloud.uniapp.framework.`__uniRoutes`.find(fun(route): Boolean {
        return route.path == routePath
    })
}
        //如果页面不存在，返回false；如果存在，按照路由添加页面，返回true

fun navigate(url: String, showOptions: Map<String, Any?>, type: String, callback: (() -> Unit)? = null, navigationStartTime: Number = 0): Boolean {
    val res = parseUrl(url)
    val routeOptions = findPageRoute(res.path) ?: return false
    invokeBeforeRouteHooks(type)
    io.dcloud.uniapp.framework.createPage(url, routeOptions, res.query, type, showOptions, callback, navigationStartTime)
    invokeAfterRouteHooks(type)
    return true
}

fun navigateDialogPage(url: String, showOptions: Map<String, Any?>, type: String, navigationStartTime: Number = 0, dialogOptions: Map<String, Any?>, callback: (() -> Unit)? = null): UniPage? {
    val res = parseUrl(url)
    val routeOptions = findPageRoute(res.path) ?: return null
    var parentPage: UniPage? = when (val optionsParentPage = dialogOptions["parentPage"]) {
        null -> getCurrentPage()?.let { it.`$page` as UniPage }
        else -> optionsParentPage as UniPage
    }
    dialogOptions["parentPage"] = parentPage
    val dialogPage = createDialogPage(res.path, res.query, parentPage)
    val pageVm = io.dcloud.uniapp.framework.createPage(url, routeOptions, res.query, type, showOptions, callback, navigationStartTime, dialogOptions, dialogPage)
    dialogPage.vm = pageVm
    dialogPage.`$vm` = pageVm
    if (isSystemDialogPage(dialogPage)) {
        if (parentPage != null) {
            parentPage.vm!!.`$systemDialogPages`.push(dialogPage)
            if (isSystemActionSheetDialogPage(dialogPage)) {
                closePreActionSheet(parentPage.vm!!.`$systemDialogPages`)
            }
        } else {
            io.dcloud.uniapp.framework.homeSystemDialogPages.push(dialogPage)
            closePreActionSheet(io.dcloud.uniapp.framework.homeSystemDialogPages)
        }
    } else {
        if (parentPage != null) {
            pageVm.`$invokeParentLastDialogPageOnHide`()
            parentPage.getDialogPages().push(dialogPage)
        } else {
            io.dcloud.uniapp.framework.homeDialogPages.push(dialogPage)
        }
    }
    return dialogPage
}

fun createDialogPage(route: String, options: OnLoadOptions, parentPage: UniPage?): UniDialogPageImpl {
    val dialogPage = UniDialogPageImpl()
    dialogPage.route = route
    dialogPage.setOptions(options)
    dialogPage.getParentPage = fun (): UniPage? {
        return parentPage
    }
    dialogPage.getDialogPages = fun (): UTSArray<UniDialogPage> {
        return UTSArray<UniDialogPage>()
    }
    val getElementById = fun (id: String): UniElement? {
        val bodyNode = dialogPage.vm?.`$el`?.parentNode;
        if (bodyNode == null) {
            console.warn("bodyNode is null");
            return null;
        } else {
            return bodyNode.querySelector("#$id");
        }
    }
    dialogPage.getElementById = getElementById
    return dialogPage
}

@JvmField
var navigatorLockUrl = ""

fun getNavigatorLockUrl(): String {
    return navigatorLockUrl
}

fun setNavigatorLockUrl(url: String = "") {
    navigatorLockUrl = url
}

fun registerSystemRoute(route: String, component: CreateVueComponent) {
    val systemRoutes = io.dcloud.uniapp.framework.systemRoutes
    if (systemRoutes.includes(route)) {
        return
    }
    val __uniRoutes = io.dcloud.uniapp.framework.`__uniRoutes`
    systemRoutes.push(route)
    val uniRoute = UniPageRoute(route, component, UniPageMeta(false), Map())
    __uniRoutes.push(uniRoute)
}

fun normalizeRouteOptions(type: String, reassignedUrl: String): NormalizeRouteOptionsResult {
    var url = reassignedUrl
    if (url.length == 0) {
        return NormalizeRouteOptionsResult("Missing required args: url", url)
    }
    if (url.startsWith("uni:")) {
        return NormalizeRouteOptionsResult("", url)
    }
    url = normalizeRoute(url)
    val pagePath = parseUrl(url).path
    val routeOptions = findPageRoute(pagePath)
    if (routeOptions == null) {
        return NormalizeRouteOptionsResult("page ${url} is not found", url)
    }
    val tabIndex = getTabBarIndex(url)
    if (
      (type == NAVIGATE_TO || type == REDIRECT_TO) && tabIndex !== -1
    ) {
        return NormalizeRouteOptionsResult("can not ${type} a tabbar page", url)
    } else if (type == SWITCH_TAB) {
        if (tabIndex == -1) {
            return NormalizeRouteOptionsResult("can not switch to no-tabBar page", url)
        }
        url = pagePath
    }
    if (getNavigatorLockUrl() == url && type != APP_LAUNCH) {
        return NormalizeRouteOptionsResult("${url} locked", url)
    }
    setNavigatorLockUrl(url)
    return NormalizeRouteOptionsResult("", url)
}

fun normalizeRoute(toRoute: String): String {
    if (toRoute.indexOf("/") == 0) {
        return toRoute
    }
    var fromRoute = ""
    val pages = io.dcloud.uniapp.framework.currentPages
    if (pages.length > 0) {
        fromRoute = (pages[pages.length - 1] as UniNormalPage).route
    }
    return getRealRoute(fromRoute, toRoute)
}

fun getRealRoute(fromRoute: String, reassignedToRoute: String): String {
    var toRoute = reassignedToRoute
    if (toRoute.indexOf("/") == 0) {
        return toRoute
    }
    if (toRoute.indexOf("./") == 0) {
        return getRealRoute(fromRoute, toRoute.slice(2))
    }
    val toRouteArray = toRoute.split("/")
    val toRouteLength = toRouteArray.length
    var i: Number = 0
    while(i < toRouteLength && toRouteArray[i] == "..") {
        i++
    }
    toRouteArray.splice(0, i)
    toRoute = toRouteArray.join("/")
    val fromRouteArray = if (fromRoute.length > 0) {
        fromRoute.split("/")
    } else {
        UTSArray<String>()
    }
    fromRouteArray.splice(fromRouteArray.length - i - 1, i + 1)
    return addLeadingSlash(fromRouteArray.concat(toRouteArray).join("/"))
}

fun getRealPath(path: String, fix: Boolean = false): String {
    if (hasLeadingSlash(path)) {
        return path
    }
    if (fix && path.indexOf(".") != 0) {
        return "/" + path
    }
    val currentPage = getCurrentPage()
    val currentPath = if (currentPage == null) {
        "/"
    } else {
        parseUrl(currentPage.route).path
    }
    val currentPathArray = currentPath.split("/")
    val pathArray = path.split("/")
    val resultArray = UTSArray<String>()
    val len = pathArray.length.toInt()
    for(index in 0 until len){
        val element = pathArray[index]
        if (element == "..") {
            currentPathArray.pop()
        } else if (element != ".") {
            resultArray.push(element)
        }
    }
    return addLeadingSlash(currentPathArray.concat(resultArray).join("/"))
}

fun callFunction(fn: Any, args: UTSArray<Any>): Any? {
    return io.dcloud.uniapp.vue.shared.callFunction(fn, args)
}
