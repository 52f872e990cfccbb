package io.dcloud.uniapp.framework.runtime

import io.dcloud.uniapp.appframe.NativeLoadFontFaceOptions
import io.dcloud.uniapp.extapi.Interceptor
import io.dcloud.uniapp.extapi.navigateTo
import io.dcloud.uniapp.extapi.reLaunch
import io.dcloud.uniapp.extapi.redirectTo
import io.dcloud.uniapp.extapi.switchTab
import io.dcloud.uniapp.framework.OnBackPressOptions
import io.dcloud.uniapp.framework.OnLoadOptions
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.UniApp
import io.dcloud.uniapp.framework.UniConfig
import io.dcloud.uniapp.framework.UniPageMeta
import io.dcloud.uniapp.framework.UniPageRoute
import io.dcloud.uniapp.framework.__uniRoutes
import io.dcloud.uniapp.framework.`$vm`
import io.dcloud.uniapp.framework.allPages
import io.dcloud.uniapp.framework.baseApp
import io.dcloud.uniapp.framework.createPage
import io.dcloud.uniapp.framework.currentBasePages
import io.dcloud.uniapp.framework.currentPages
import io.dcloud.uniapp.framework.getBorderStyle
import io.dcloud.uniapp.framework.getTabIndex
import io.dcloud.uniapp.framework.homeDialogPages
import io.dcloud.uniapp.framework.homeSystemDialogPages
import io.dcloud.uniapp.framework.options
import io.dcloud.uniapp.framework.switchSelect
import io.dcloud.uniapp.framework.systemRoutes
import io.dcloud.uniapp.framework.tabBar
import io.dcloud.uniapp.framework.uniApp
import io.dcloud.uniapp.framework.vm
import io.dcloud.uniapp.runtime.UniDialogPage
import io.dcloud.uniapp.runtime.UniDialogPageImpl
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.runtime.UniPage
import io.dcloud.uniapp.runtime.UniTabsElement
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.shared.invokeArrayFns
import io.dcloud.uniapp.vue.shared.invokeHook
import io.dcloud.uniapp.vue.shared.parseQuery
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.indexOf
import io.dcloud.uts.minus
import io.dcloud.uts.parseInt
import io.dcloud.uts.plus
import io.dcloud.uts.setTimeout
import io.dcloud.uts.slice
import io.dcloud.uts.split
import io.dcloud.uts.utsArrayOf
import io.dcloud.uts.utsMapOf

import kotlin.Function
import kotlin.Unit
import kotlin.jvm.JvmField

@JvmField
var navigatorLockUrl: String = ""

val entryPageState = EntryPageState(handledBeforeEntryPageRoutes = false)

val navigateToPagesBeforeEntryPages: UTSArray<NavigateToPage> = utsArrayOf()
val switchTabPagesBeforeEntryPages: UTSArray<SwitchTabPage> = utsArrayOf()
val redirectToPagesBeforeEntryPages: UTSArray<RedirectToPage> = utsArrayOf()
val reLaunchPagesBeforeEntryPages: UTSArray<ReLaunchPage> = utsArrayOf()

fun isString(do_not_emit_err: Any?): Boolean {
	return do_not_emit_err is String
}

fun isFunction(value: Any?): Boolean {
	return value is Function<*>
}

fun getApp(): UniApp {
	return uniApp
}

fun handleBeforeEntryPageRoutes() {
	if (entryPageState.handledBeforeEntryPageRoutes) {
		return
	}
	entryPageState.handledBeforeEntryPageRoutes = true
	val navigateToPages = navigateToPagesBeforeEntryPages.slice()
	navigateToPagesBeforeEntryPages.length = 0
	navigateToPages.forEach(fun(page: NavigateToPage){
		val options = page.options
		navigateTo(options)
	})
	val switchTabPages = switchTabPagesBeforeEntryPages.slice()
	switchTabPagesBeforeEntryPages.length = 0
	switchTabPages.forEach(fun(page: SwitchTabPage){
		val options = page.options
		switchTab(options)
	})
	val redirectToPages = redirectToPagesBeforeEntryPages.slice()
	redirectToPagesBeforeEntryPages.length = 0
	redirectToPages.forEach(fun(page: RedirectToPage){
		val options = page.options
		redirectTo(options)
	})
	val reLaunchPages = reLaunchPagesBeforeEntryPages.slice()
	reLaunchPagesBeforeEntryPages.length = 0
	reLaunchPages.forEach(fun(page: ReLaunchPage){
		val options = page.options
		reLaunch(options)
	})
}

fun getAppStartDuration(): Number {
	return baseApp.`$nativeApp`!!.getAppStartDuration()
}

fun appLoadFontFace(options: NativeLoadFontFaceOptions): Any {
	return baseApp.`$nativeApp`!!.loadFontFace(options)
}

fun pageLoadFontFace(page: Page, options: NativeLoadFontFaceOptions): Any {
	return page.`$nativePage`!!.loadFontFace(options)
}

fun parseUrl(url: String): ParsedUrl {
	val res = url.split("?", 2)
	val rawPath = res.get(0)
	val rawQuery = if (res.length > 1) {
		res.get(1)
	} else {
		""
	}
	return ParsedUrl(rawPath, parseQuery(rawQuery))
}

fun hasLeadingSlash(str: String): Boolean {
	return str.indexOf("/") == 0
}

fun addLeadingSlash(str: String): String {
	return if (hasLeadingSlash(str)) {
		return str
	} else "/" + str
}

val SYSTEM_DIALOG_PAGE_PATH_STARTER = "uni:"
val SYSTEM_DIALOG_ACTION_SHEET_PAGE_PATH = "${SYSTEM_DIALOG_PAGE_PATH_STARTER}actionSheet"

fun isSystemDialogPage(page: UniPage): Boolean {
	return page.route.startsWith(SYSTEM_DIALOG_PAGE_PATH_STARTER)
}

fun isSystemActionSheetDialogPage(page: UniPage): Boolean {
	return page.route.startsWith(SYSTEM_DIALOG_ACTION_SHEET_PAGE_PATH)
}

fun removeLeadingSlash(str: String): String {
	return if (hasLeadingSlash(str)) {
		return str.slice(1)
	} else str
}

val __uniConfig: UniConfig = io.dcloud.uniapp.framework.__uniConfig

val extApiInterceptors: Map<String, UTSArray<Interceptor>> = io.dcloud.uniapp.extapi.extApiInterceptors

fun createExtApiErrorSubject(name: String): String {
	return "uni-$name"
}

fun getCurrentPage(): Page? {
	val pages = currentBasePages
	val len = pages.length
	if (len > 0) {
		return pages.get(len - 1)
	}
	return null
}

fun removePage(currentPage: Page): Unit {
	if (isTabPage(currentPage)) {
		allPages.slice(0, -1).forEach(fun(page){
			page.`$close`(utsMapOf(ANIMATION_TYPE to "none"))
		})
	} else {
		currentPage.`$close`(utsMapOf(ANIMATION_TYPE to "none"))
	}
}

fun removePages(start: Number, end: Number): Unit {
	allPages.slice(start, end).forEach(fun(allPage: Page){
		allPage.`$close`(utsMapOf(ANIMATION_TYPE to "none"))
	})
}

fun isTabPage(page: Page): Boolean {
	return io.dcloud.uniapp.framework.isTabPage(page)
}

fun invokePageOnBackPress(page: Page, from: String): Boolean? {
	return invokeHook(page.`$`, ON_BACK_PRESS, OnBackPressOptions(from)) as Boolean?
}

val ON_SHOW = io.dcloud.uniapp.vue.shared.ON_SHOW
val ON_HIDE = io.dcloud.uniapp.vue.shared.ON_HIDE
val ON_BACK_PRESS = io.dcloud.uniapp.vue.shared.ON_BACK_PRESS
val ON_LAST_PAGE_BACK_PRESS = io.dcloud.uniapp.vue.shared.ON_LAST_PAGE_BACK_PRESS

fun invokeCurrentPageHook(type: String): Unit {
	val currentPage = getCurrentPage()
	if (currentPage != null) {
		invokeHook(currentPage.`$`, type)
		if (type === ON_SHOW || type === ON_HIDE) {
			invokeLastDialogPageHookByUniPage(currentPage.`$page`, type)
		}
	}
}

fun invokeCurrentAppHook(type: String) {
	invokeHook(baseApp.`$`, type)
}

fun closePreSystemDialogPage(dialogPages: UTSArray<UniDialogPage>, type: String): Unit {
	val targetSystemDialogPages = dialogPages.filter(fun(page): Boolean {
		return page.route.startsWith(type)
	})
	// Keep only the newest one: close the oldest matching system dialog page after a short delay
	if (targetSystemDialogPages.length > 1) {
		setTimeout(fun(){
			targetSystemDialogPages.get(0).vm!!.`$close`()
		}, 110)
	}
}

fun dialogPageTriggerPrevDialogPageLifeCycle(parentPage: UniPage?, lifeCycle: String): Unit {
	if (parentPage == null) {
		return
	}
	val currentPage = getCurrentPage()?.`$page`
	if (currentPage != null && parentPage === currentPage) {
		val dialogPages = currentPage.getDialogPages() as UTSArray<UniDialogPage>
		val systemDialogPage = parentPage.vm!!.`$systemDialogPages` as UTSArray<UniDialogPage>
		val lastSystemDialogPage = when {
			systemDialogPage.length > 0 -> {
				systemDialogPage.get(systemDialogPage.length - 1)
			}
			else -> null
		}
		val lastDialogPage = when {
			dialogPages.length > 0 -> {
				dialogPages.get(dialogPages.length - 1)
			}
			else -> null
		}
		// The page with the larger id was opened last
		val prevDialogPage = if (lastDialogPage == null) {
			lastSystemDialogPage
		} else if (lastSystemDialogPage == null) {
			lastDialogPage
		} else {
			val lastSystemDialogPageId = parseInt(lastSystemDialogPage.vm!!.`$nativePage`!!.pageId)
			val lastDialogPageId = parseInt(lastDialogPage.vm!!.`$nativePage`!!.pageId)
			if (lastSystemDialogPageId > lastDialogPageId) {
				lastSystemDialogPage
			} else {
				lastDialogPage
			}
		}
		if (prevDialogPage == null) {
			return
		}
		invokeHook(prevDialogPage.vm!!.`$`, lifeCycle)
	}
}

fun invokeLastDialogPageHookByUniPage(parentPage: UniPage?, hook: String): Unit {
	val lastDialogPage = getLastDialogPage(parentPage) ?: return
	val instance = lastDialogPage.vm!!.`$` as ComponentInternalInstance
	invokeHook(instance, hook)
}

fun getLastDialogPage(parentPage: UniPage?): UniDialogPage? {
	if (parentPage == null) {
		return null
	}
	val dialogPages = parentPage.getDialogPages()
	val systemDialogPages = parentPage.vm!!.`$systemDialogPages`
	if (dialogPages.length == 0 && systemDialogPages.length == 0) {
		return null
	}
	if (dialogPages.length == 0) {
		return systemDialogPages.get(systemDialogPages.length - 1)
	}
	if (systemDialogPages.length == 0) {
		return dialogPages.get(dialogPages.length - 1)
	}
	val lastDialogPage = dialogPages.get(dialogPages.length - 1)
	val lastSystemDialogPage = systemDialogPages.get(systemDialogPages.length - 1)
	// The page with the larger id was opened last
	val lastSystemDialogPageId = parseInt(lastSystemDialogPage.vm!!.`$nativePage`!!.pageId)
	val lastDialogPageId = parseInt(lastDialogPage.vm!!.`$nativePage`!!.pageId)
	return if (lastSystemDialogPageId > lastDialogPageId) {
		lastSystemDialogPage
	} else {
		lastDialogPage
	}
}

val NAVIGATE_TO = "navigateTo"
val REDIRECT_TO = "redirectTo"
val SWITCH_TAB = "switchTab"
val NAVIGATE_BACK = "navigateBack"
val RE_LAUNCH = "reLaunch"
val APP_LAUNCH = "appLaunch"
val ANIMATION_TYPE = "animationType"
val ANIMATION_DURATION = "animationDuration"

val beforeRouteHooks: UTSArray<Any> = utsArrayOf()
val afterRouteHooks: UTSArray<Any> = utsArrayOf()
val pageReadyHooks: UTSArray<Any> = utsArrayOf()

fun onBeforeRoute(hook: (type: String) -> Unit): Unit {
	beforeRouteHooks.push(hook)
}

fun onAfterRoute(hook: (type: String) -> Unit): Unit {
	afterRouteHooks.push(hook)
}

fun onPageReady(hook: (page: Page) -> Unit): Unit {
	pageReadyHooks.push(hook)
}

fun invokeBeforeRouteHooks(type: String): Unit {
	invokeArrayFns(beforeRouteHooks, type)
}

fun invokeAfterRouteHooks(type: String): Unit {
	invokeArrayFns(afterRouteHooks, type)
}

fun invokePageReadyHooks(page: Page): Unit {
	invokeArrayFns(pageReadyHooks, page)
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

fun getTabBarIndex(path: String): Number {
	return getTabIndex(path)
}

fun changeTabBarIndex(selected: Number, path: String, query: OnLoadOptions = OnLoadOptions(), rebuild: Boolean = false): Unit {
	switchSelect(selected, path, query, rebuild)
}

fun getTabBar(): UniTabsElement? {
	return tabBar
}

fun getTabBarBorderStyle(borderStyle: String): String {
	return getBorderStyle(borderStyle)
}

fun findPageRoute(path: String): UniPageRoute? {
	var routePath = path
	if (routePath.indexOf("/") == 0) {
		routePath = routePath.slice(1)
	}
	val page = __uniRoutes.find(fun(route: UniPageRoute): Boolean {
		return route.path == routePath
	})
	if (page != null) {
		return page
	}
	return null
}

fun navigate(url: String, showOptions: Map<String, Any>, type: String, callback: (() -> Unit)? = null, navigationStartTime: Number = 0): Boolean {
	var realCallback = callback
	val res = parseUrl(url)
	val pageRoute = findPageRoute(res.path)
	if (pageRoute == null) {
		return false
	}
	invokeBeforeRouteHooks(type)
	createPage(url, pageRoute, res.query, type, showOptions, realCallback, navigationStartTime)
	invokeAfterRouteHooks(type)
	return true
}

fun navigateDialogPage(url: String, showOptions: Map<String, Any>, type: String, navigationStartTime: Number = 0, dialogOptions: Map<String, Any?>, callback: (() -> Unit)? = null): UniPage? {
	var realCallback = callback
	val res = parseUrl(url)
	val pageRoute = findPageRoute(res.path)
	if (pageRoute == null) {
		return null
	}
	val optionsParentPage = dialogOptions.get("parentPage")
	val parentPage = when {
		optionsParentPage != null -> {
			optionsParentPage as UniPage
		}
		else -> {
			val currentPage = getCurrentPage()
			if (currentPage != null) currentPage.`$page` as UniPage else null
		}
	}
	dialogOptions.set("parentPage", parentPage)
	val dialogPage = createDialogPage(res.path, res.query, parentPage)
	val pageVm = createPage(url, pageRoute, res.query, type, showOptions, realCallback, navigationStartTime, dialogOptions, dialogPage)
	dialogPage.vm = pageVm
	dialogPage.`$vm` = pageVm
	if (isSystemDialogPage(dialogPage)) {
		val targetSystemDialogPages = when {
			parentPage != null -> {
				dialogPageTriggerPrevDialogPageLifeCycle(parentPage, ON_HIDE)
				parentPage.vm!!.`$systemDialogPages`
			}
			else -> homeSystemDialogPages
		}
		targetSystemDialogPages.push(dialogPage)
		if (isSystemActionSheetDialogPage(dialogPage)) {
			closePreSystemDialogPage(targetSystemDialogPages, SYSTEM_DIALOG_ACTION_SHEET_PAGE_PATH)
		}
	} else {
		if (parentPage != null) {
			dialogPageTriggerPrevDialogPageLifeCycle(parentPage, ON_HIDE)
			val array = parentPage.getDialogPages()
			array.push(dialogPage)
		} else {
			val homeDialogPages = homeDialogPages
			homeDialogPages.push(dialogPage)
		}
	}
	return dialogPage
}

fun createDialogPage(route: String, options: OnLoadOptions, parentPage: UniPage?): UniDialogPageImpl {
	val dialogPage = UniDialogPageImpl()
	dialogPage.route = removeLeadingSlash(route)
	dialogPage.options = options
	dialogPage.getParentPage = fun(): UniPage? {
		return parentPage
	}
	dialogPage.getDialogPages = fun(): UTSArray<UniDialogPage> {
		return utsArrayOf()
	}
	dialogPage.getElementById = fun(id: String): UniElement? {
		val vm = dialogPage.vm
		val bodyNode = vm?.`$el`?.parentNode
		if (bodyNode == null) {
			console.warn("bodyNode is null")
			return null
		}
		return bodyNode.querySelector("#$id")
	}
	return dialogPage
}

fun getNavigatorLockUrl(): String {
	return navigatorLockUrl
}

fun setNavigatorLockUrl(url: String = "") {
	navigatorLockUrl = url
}

fun registerSystemRoute(route: String, component: CreateVueComponent): Unit {
	if (systemRoutes.includes(route)) {
		return
	}
	systemRoutes.push(route)
	__uniRoutes.push(UniPageRoute(
		path = route,
		component = component,
		meta = UniPageMeta(isQuit = false),
		style = Map()
	))
}

fun normalizeRouteOptions(type: String, reassignedUrl: String): NormalizeRouteOptionsResult {
	var url = reassignedUrl
	if (url.length == 0) {
		return NormalizeRouteOptionsResult("Missing required args: url", url)
	}
	if (url.startsWith(SYSTEM_DIALOG_PAGE_PATH_STARTER)) {
		return NormalizeRouteOptionsResult("", url)
	}
	url = normalizeRoute(url)
	val pagePath = parseUrl(url).path
	val pageRoute = findPageRoute(pagePath)
	if (pageRoute == null) {
		return NormalizeRouteOptionsResult("page $url is not found", url)
	}
	val tabIndex = getTabBarIndex(url)
	if (type == NAVIGATE_TO || type == REDIRECT_TO) {
		if (tabIndex != -1) {
			return NormalizeRouteOptionsResult("can not $type a tabbar page", url)
		}
	} else if (type == SWITCH_TAB) {
		if (tabIndex == -1) {
			return NormalizeRouteOptionsResult("can not switch to no-tabBar page", url)
		}
		url = pagePath
	}
	if (navigatorLockUrl == url && type != APP_LAUNCH) {
		return NormalizeRouteOptionsResult("$url locked", url)
	}
	navigatorLockUrl = url
	return NormalizeRouteOptionsResult("", url)
}

fun normalizeRoute(toRoute: String): String {
	if (toRoute.indexOf("/") == 0) {
		return toRoute
	}
	var fromRoute: String = ""
	val pages = currentPages
	if (pages.length > 0) {
		fromRoute = pages.get(pages.length - 1).route
	}
	return getRealRoute(fromRoute, toRoute)
}

fun getRealRoute(fromRoute: String, reassignedToRoute: String): String {
	var toRoute = reassignedToRoute
	if (toRoute.indexOf("/") == 0) {
		return toRoute
	}
	if (toRoute.indexOf("./") == 0) {
		val temp = getRealRoute(fromRoute, toRoute.slice(2))
		return temp
	}
	val toRouteArray = toRoute.split("/")
	var i: Number = 0
	val toRouteLength = toRouteArray.length
	while(i < toRouteLength && toRouteArray.get(i) == ".."){
		i++
	}
	toRouteArray.splice(0, i)
	toRoute = toRouteArray.join("/")
	val fromRouteArray = if (fromRoute.length > 0) {
		fromRoute.split("/")
	} else {
		utsArrayOf()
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
	val resultArray = utsArrayOf<String>()
	pathArray.forEach(fun(path){
		if (path == "..") {
			currentPathArray.pop()
		} else if (path != ".") {
			resultArray.push(path)
		}
	})
	return addLeadingSlash(currentPathArray.concat(resultArray).join("/"))
}

fun callFunction(fn: Any, args: UTSArray<Any?>): Any? {
	return io.dcloud.uniapp.vue.shared.callFunction(fn, args)
}
