package io.dcloud.uniapp.framework

import io.dcloud.uniapp.appframe.IUniNativePage
import io.dcloud.uniapp.dom.node.NodeData
import io.dcloud.uniapp.extapi.AsyncApiSuccessResult
import io.dcloud.uniapp.extapi.navigateBack
import io.dcloud.uniapp.extapi.navigateTo
import io.dcloud.uniapp.extapi.reLaunch
import io.dcloud.uniapp.extapi.redirectTo
import io.dcloud.uniapp.extapi.switchTab
import io.dcloud.uniapp.framework.extapi.LoadFontFaceOptionDesc
import io.dcloud.uniapp.framework.extapi.LoadFontFaceOptions
import io.dcloud.uniapp.framework.extapi.NavigateBackOptions
import io.dcloud.uniapp.framework.extapi.NavigateToOptions
import io.dcloud.uniapp.framework.extapi.OnLaunchOptions
import io.dcloud.uniapp.framework.extapi.OnShowOptions
import io.dcloud.uniapp.framework.extapi.ReLaunchOptions
import io.dcloud.uniapp.framework.extapi.RedirectToOptions
import io.dcloud.uniapp.framework.extapi.SwitchTabOptions
import io.dcloud.uniapp.framework.extapi.loadFontFace
import io.dcloud.uniapp.framework.runtime.APP_LAUNCH
import io.dcloud.uniapp.framework.runtime.REDIRECT_TO
import io.dcloud.uniapp.framework.runtime.SWITCH_TAB
import io.dcloud.uniapp.framework.runtime.clearRouteHooks
import io.dcloud.uniapp.framework.runtime.findPageRoute
import io.dcloud.uniapp.framework.runtime.getCurrentPage
import io.dcloud.uniapp.framework.runtime.getRealPath
import io.dcloud.uniapp.framework.runtime.handleBeforeEntryPageRoutes
import io.dcloud.uniapp.framework.runtime.invokeAfterRouteHooks
import io.dcloud.uniapp.framework.runtime.invokeBeforeRouteHooks
import io.dcloud.uniapp.framework.runtime.invokePageOnBackPress
import io.dcloud.uniapp.framework.runtime.setNavigatorLockUrl
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.UniDialogPage
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uniapp.runtime.UniNativeApp
import io.dcloud.uniapp.runtime.UniNormalPage
import io.dcloud.uniapp.runtime.UniNormalPageImpl
import io.dcloud.uniapp.runtime.UniPage
import io.dcloud.uniapp.runtime.UniPageManager
import io.dcloud.uniapp.runtime.UniTabItemTapEvent
import io.dcloud.uniapp.runtime.UniTabTapEvent
import io.dcloud.uniapp.runtime.UniTabsElement
import io.dcloud.uniapp.runtime.UniWebViewElement
import io.dcloud.uniapp.runtime.UniWebViewServiceMessageEvent
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.LIFECYCLE_HOOKS_BEFORE_MOUNT
import io.dcloud.uniapp.vue.VueApp
import io.dcloud.uniapp.vue.VueComponent
import io.dcloud.uniapp.vue.VueComponentOptions
import io.dcloud.uniapp.vue.clearVueRuntimeCore
import io.dcloud.uniapp.vue.createVNode
import io.dcloud.uniapp.vue.currentInstance
import io.dcloud.uniapp.vue.getComponentName
import io.dcloud.uniapp.vue.injectHook
import io.dcloud.uniapp.vue.injectHookWithArg
import io.dcloud.uniapp.vue.nextUid
import io.dcloud.uniapp.vue.render
import io.dcloud.uniapp.vue.setCurrentInstance
import io.dcloud.uniapp.vue.toTypedArray
import io.dcloud.uniapp.vue.unsetCurrentInstance
import io.dcloud.uniapp.vue.shared.ON_BACK_PRESS
import io.dcloud.uniapp.vue.shared.ON_ERROR
import io.dcloud.uniapp.vue.shared.ON_EXIT
import io.dcloud.uniapp.vue.shared.ON_HIDE
import io.dcloud.uniapp.vue.shared.ON_LAST_PAGE_BACK_PRESS
import io.dcloud.uniapp.vue.shared.ON_LAUNCH
import io.dcloud.uniapp.vue.shared.ON_LOAD
import io.dcloud.uniapp.vue.shared.ON_PAGE_SCROLL
import io.dcloud.uniapp.vue.shared.ON_PULL_DOWN_REFRESH
import io.dcloud.uniapp.vue.shared.ON_REACH_BOTTOM
import io.dcloud.uniapp.vue.shared.ON_READY
import io.dcloud.uniapp.vue.shared.ON_RESIZE
import io.dcloud.uniapp.vue.shared.ON_RESTART
import io.dcloud.uniapp.vue.shared.ON_SHOW
import io.dcloud.uniapp.vue.shared.ON_TAB_ITEM_TAP
import io.dcloud.uniapp.vue.shared.ON_UNLOAD
import io.dcloud.uniapp.vue.shared.callFunction
import io.dcloud.uniapp.vue.shared.initDocumentExtraData
import io.dcloud.uniapp.vue.shared.invokeArrayFns
import io.dcloud.uniapp.vue.shared.invokeHook
import io.dcloud.uniapp.vue.shared.isArray
import io.dcloud.uniapp.vue.shared.isMap
import io.dcloud.uniapp.vue.shared.isString
import io.dcloud.uniapp.vue.vapor.Block
import io.dcloud.uniapp.vue.vapor.insert
import io.dcloud.uts.Date
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.minus
import io.dcloud.uts.slice

val ON_BACK_BUTTON = "onBackButton"

val KEY_NAVIGATION_BAR_AUTO_BACK_BUTTON = "navigationBarAutoBackButton"

val CSS_VAR_WINDOW_TOP: Number = 0

val CSS_VAR_WINDOW_BOTTOM: Number = 0

val CSS_VAR_STATUS_BAR_HEIGHT: Int = UTSAndroid.getStatusBarHeight()

val APP_THEME_AUTO: String = "auto"

val __uniConfig: UniConfig = UniConfig()

val __uniRoutes: UTSArray<UniPageRoute> = _uA()

val systemRoutes: UTSArray<String> = _uA()

internal fun clearRoutes(): Unit {
    __uniRoutes.clear()
    systemRoutes.clear()
    clearRouteHooks()
}

internal fun definePageRoute(pageRoute: UniPageRoute): Unit {
    __uniRoutes.push(pageRoute)
}

// 沿父组件链向上查找名为 componentName 的组件并调用其方法
fun `$dispatch`(context: VueComponent, componentName: String, eventName: String, vararg do_not_transform_spread: Any) {
    var parent = context.`$`.parent
    var name = parent?.options?.name
    while(parent != null && (name == null || componentName != name)) {
        parent = parent.parent
        name = parent?.options?.name
    }
    if (parent != null) {
        parent.proxy!!.`$callMethod`(eventName, *do_not_transform_spread)
    }
}

fun<T: UniEvent> initUniCustomEvent(element: UniElement, e: T): T {
    e.target = element
    e.currentTarget = element
    return e
}

val UniCheckboxClass: CreateVueComponent = CreateVueComponent(UniCheckbox::class.java, fun(): VueComponentOptions {
    return VueComponentOptions(type = "component", name = UniCheckbox.name, inheritAttrs = UniCheckbox.inheritAttrs, props = UniCheckbox.props, propsNeedCastKeys = UniCheckbox.propsNeedCastKeys, emits = UniCheckbox.emits, components = UniCheckbox.components, styles = UniCheckbox.styles)
}, fun(instance, renderer): UniCheckbox {
    return UniCheckbox(instance)
})

val UniCheckboxGroupClass: CreateVueComponent = CreateVueComponent(UniCheckboxGroup::class.java, fun(): VueComponentOptions {
    return VueComponentOptions(type = "component", name = UniCheckboxGroup.name, inheritAttrs = UniCheckboxGroup.inheritAttrs, props = UniCheckboxGroup.props, propsNeedCastKeys = UniCheckboxGroup.propsNeedCastKeys, emits = UniCheckboxGroup.emits, components = UniCheckboxGroup.components, styles = UniCheckboxGroup.styles)
}, fun(instance, renderer): UniCheckboxGroup {
    return UniCheckboxGroup(instance)
})

val UniFormClass: CreateVueComponent = CreateVueComponent(UniForm::class.java, fun(): VueComponentOptions {
    return VueComponentOptions(type = "component", name = UniForm.name, inheritAttrs = UniForm.inheritAttrs, props = UniForm.props, propsNeedCastKeys = UniForm.propsNeedCastKeys, emits = UniForm.emits, components = UniForm.components, styles = UniForm.styles)
}, fun(instance, renderer): UniForm {
    return UniForm(instance)
})

val UniNavigatorClass: CreateVueComponent = CreateVueComponent(UniNavigator::class.java, fun(): VueComponentOptions {
    return VueComponentOptions(type = "component", name = UniNavigator.name, inheritAttrs = UniNavigator.inheritAttrs, props = UniNavigator.props, propsNeedCastKeys = UniNavigator.propsNeedCastKeys, emits = UniNavigator.emits, components = UniNavigator.components, styles = UniNavigator.styles)
}, fun(instance, renderer): UniNavigator {
    return UniNavigator(instance)
})

val UniPickerViewClass: CreateVueComponent = CreateVueComponent(UniPickerView::class.java, fun(): VueComponentOptions {
    return VueComponentOptions(type = "component", name = UniPickerView.name, inheritAttrs = UniPickerView.inheritAttrs, props = UniPickerView.props, propsNeedCastKeys = UniPickerView.propsNeedCastKeys, emits = UniPickerView.emits, components = UniPickerView.components, styles = UniPickerView.styles)
}, fun(instance, renderer): UniPickerView {
    return UniPickerView(instance)
})

val UniPickerViewColumnClass: CreateVueComponent = CreateVueComponent(UniPickerViewColumn::class.java, fun(): VueComponentOptions {
    return VueComponentOptions(type = "component", name = UniPickerViewColumn.name, inheritAttrs = UniPickerViewColumn.inheritAttrs, props = UniPickerViewColumn.props, propsNeedCastKeys = UniPickerViewColumn.propsNeedCastKeys, emits = UniPickerViewColumn.emits, components = UniPickerViewColumn.components, styles = UniPickerViewColumn.styles)
}, fun(instance, renderer): UniPickerViewColumn {
    return UniPickerViewColumn(instance)
})

val BACKGROUND_COLOR = "#EBEBEB"

val PRIMARY_COLOR = "#007AFF"

val ANIMATE_INTERVAL_DEFAULT: Number = 30

val FONT_SIZE: Number = 16

val STROKE_WIDTH: Number = 6

val UniProgressClass: CreateVueComponent = CreateVueComponent(UniProgress::class.java, fun(): VueComponentOptions {
    return VueComponentOptions(type = "component", name = UniProgress.name, inheritAttrs = UniProgress.inheritAttrs, props = UniProgress.props, propsNeedCastKeys = UniProgress.propsNeedCastKeys, emits = UniProgress.emits, components = UniProgress.components, styles = UniProgress.styles)
}, fun(instance, renderer): UniProgress {
    return UniProgress(instance)
})

val UniRadioClass: CreateVueComponent = CreateVueComponent(UniRadio::class.java, fun(): VueComponentOptions {
    return VueComponentOptions(type = "component", name = UniRadio.name, inheritAttrs = UniRadio.inheritAttrs, props = UniRadio.props, propsNeedCastKeys = UniRadio.propsNeedCastKeys, emits = UniRadio.emits, components = UniRadio.components, styles = UniRadio.styles)
}, fun(instance, renderer): UniRadio {
    return UniRadio(instance)
})

val UniRadioGroupClass: CreateVueComponent = CreateVueComponent(UniRadioGroup::class.java, fun(): VueComponentOptions {
    return VueComponentOptions(type = "component", name = UniRadioGroup.name, inheritAttrs = UniRadioGroup.inheritAttrs, props = UniRadioGroup.props, propsNeedCastKeys = UniRadioGroup.propsNeedCastKeys, emits = UniRadioGroup.emits, components = UniRadioGroup.components, styles = UniRadioGroup.styles)
}, fun(instance, renderer): UniRadioGroup {
    return UniRadioGroup(instance)
})

val SLIDER_TRACK_HEIGHT: Number = 2

val SLIDER_THUMB_SHADOW: Number = 4

val SLIDER_VALUE_LEFT: Number = 3

val SLIDER_VALUE_WIDTH: Number = 34

val SLIDER_VALUE_FONT_SIZE: Number = 14

val SLIDER_BLOCK_SIZE_MIN_VALUE: Number = 12

val SLIDER_BLOCK_SIZE_MAX_VALUE: Number = 28

val SCALED_TOUCH_SLOP: Number = 4

val UniSliderClass: CreateVueComponent = CreateVueComponent(UniSlider::class.java, fun(): VueComponentOptions {
    return VueComponentOptions(type = "component", name = UniSlider.name, inheritAttrs = UniSlider.inheritAttrs, props = UniSlider.props, propsNeedCastKeys = UniSlider.propsNeedCastKeys, emits = UniSlider.emits, components = UniSlider.components, styles = UniSlider.styles)
}, fun(instance, renderer): UniSlider {
    return UniSlider(instance)
})

val UniSwitchClass: CreateVueComponent = CreateVueComponent(UniSwitch::class.java, fun(): VueComponentOptions {
    return VueComponentOptions(type = "component", name = UniSwitch.name, inheritAttrs = UniSwitch.inheritAttrs, props = UniSwitch.props, propsNeedCastKeys = UniSwitch.propsNeedCastKeys, emits = UniSwitch.emits, components = UniSwitch.components, styles = UniSwitch.styles)
}, fun(instance, renderer): UniSwitch {
    return UniSwitch(instance)
})

val FRAMEWORK_COMPONENTS: UTSArray<String> = _uA(
    "checkbox",
    "checkbox-group",
    "form",
    "navigator",
    "picker-view",
    "picker-view-column",
    "progress",
    "radio",
    "radio-group",
    "slider",
    "switch"
)

fun initComponents(app: VueApp): Unit {
    app.component("checkbox", UniCheckboxClass)
    app.component("checkbox-group", UniCheckboxGroupClass)
    app.component("form", UniFormClass)
    app.component("navigator", UniNavigatorClass)
    app.component("picker-view", UniPickerViewClass)
    app.component("picker-view-column", UniPickerViewColumnClass)
    app.component("progress", UniProgressClass)
    app.component("radio", UniRadioClass)
    app.component("radio-group", UniRadioGroupClass)
    app.component("slider", UniSliderClass)
    app.component("switch", UniSwitchClass)
}

val extApiComponents: Map<String, CreateVueComponent> = Map<String, CreateVueComponent>()

fun registerExtApiComponent(name: String, component: CreateVueComponent): Unit {
    extApiComponents.set(name, component)
}

fun initExtApiComponents(vueApp: VueApp): Unit {
    extApiComponents.forEach(fun(component: CreateVueComponent, name: String){
        vueApp.component(name, component)
    })
}

var `$pageManager`: UniPageManager? = null

fun `clear$pageManager`(): Unit {
    `$pageManager` = null
}

fun getPageManager(): UniPageManager {
    return `$pageManager`!!
}

var `$app`: UniNativeApp? = null

fun `clear$app`(): Unit {
    `$app` = null
}

fun getCurrentApp(): UniNativeApp {
    return `$app`!!
}

var `$uniApp`: UniApp? = null

fun `clear$uniApp`(): Unit {
    `$uniApp` = null
}

fun getUniApp(): UniApp {
    return `$uniApp`!!
}

var `$baseApp`: BaseApp? = null

fun `clear$baseApp`(): Unit {
    `$baseApp` = null
}

fun getBaseApp(): BaseApp {
    return `$baseApp`!!
}

fun getAppVm(): BaseApp? {
    return `$baseApp`
}

val pages: UTSArray<Page> = _uA()

val homeDialogPages: UTSArray<UniDialogPage> = _uA()

val homeSystemDialogPages: UTSArray<UniDialogPage> = _uA()

fun getCurrentPages(): UTSArray<UniNormalPage> {
    val curPages = getCurrentBasePages();
    return curPages.map(fun(page: Page): UniNormalPage {
        return page.`$page` as UniNormalPage
    })
}

var tabBar0: UniTabsElement? = null

var selected0: Int = -1

var tabs: Map<String, Page> = Map<String, Page>()

val BORDER_COLORS: Map<String, String> = Map<String, String>(_uA(
    _uA("white", "rgba(255, 255, 255, 0.33)"),
    _uA("black", "rgba(0, 0, 0, 0.33)")
));

fun getBorderStyle(borderStyle: String): String {
    val value = BORDER_COLORS[borderStyle]
    if (value == null) {
        console.warn("4.23 版本起，在 pages.json 设置 tabbar borderStyle、在 uni.setTabBarStyle 设置 borderStyle 时仅支持 white/black，推荐使用 borderColor 自定义颜色。")
    }
    return value ?: BORDER_COLORS["black"] as String
}

// borderColor 优先于 borderStyle
internal fun fixBorderStyle(tabBarConfig: Map<String, Any>): Unit {
    val borderColor = tabBarConfig["borderColor"]
    if (isString(borderColor)) {
        tabBarConfig["borderStyle"] = borderColor as String
        return
    }
    var borderStyle = tabBarConfig["borderStyle"]
    if (!isString(borderStyle)) {
        borderStyle = "black"
    }
    tabBarConfig["borderStyle"] = getBorderStyle(borderStyle as String)
}

internal fun getTabList(): UTSArray<Any>? {
    val tabConfig = __uniConfig.tabBar
    if (tabConfig == null) {
        return null
    }
    val list = tabConfig.get("list") as UTSArray<Any>?
    return list
}

internal fun clearTabBarStatus(): Unit {
    clearTabBar0()
    clearSelected0()
    clearTabs()
    clearCurrentPageRoute()
}

fun loadFontFaceByStyles(styles: kotlin.collections.Map<String, kotlin.collections.Map<String, kotlin.collections.Map<String, Any?>>>, global: Boolean?): Unit {
    val fontFaces = styles.get("@FONT-FACE")
    if (fontFaces != null) {
        for (value in fontFaces.values) {
            val fontFamily = value.get("fontFamily") as String?
            val fontWeight = value.get("fontWeight") as String?
            val fontStyle = value.get("fontStyle") as String?
            val fontVariant = value.get("fontVariant") as String?
            val src = value.get("src") as String?
            if (fontFamily != null && src != null) {
                loadFontFace(LoadFontFaceOptions(global, fontFamily, src, LoadFontFaceOptionDesc(fontStyle, fontWeight, fontVariant), fail = { error ->
                    console.warn(error)
                }))
            } else {
                console.warn("loadFontFace: fail, font-family or src is null")
            }
        }
    }
}

fun reStartPage(isTabBar: Boolean, url: String, callback: Function<*>): Unit {
    clearVueRuntimeCore()
    if (isTabBar) {
        clearTabBarStatus()
        switchTab(SwitchTabOptions(url = url, success = { _: AsyncApiSuccessResult ->
            callFunction(callback, _uA())
        }))
    } else {
        navigateTo(NavigateToOptions(url = url, success = { _: AsyncApiSuccessResult ->
            callFunction(callback, _uA())
        }))
    }
}

private val THEME_KEY_PREFIX: String = "@"

fun getTHEME_KEY_PREFIX(): String {
    return THEME_KEY_PREFIX
}

// 以 "@" 开头的样式值从主题配置中取实际值
fun normalizeStyles(style: Map<String, Any>, themeMap: Map<String, Any>): Unit {
    style.forEach(fun(value: Any, key: String) {
        if (isString(value)) {
            val valueAsString = value as String
            if (valueAsString.startsWith(getTHEME_KEY_PREFIX())) {
                val valueKey = valueAsString.slice(1)
                val configValue = themeMap.get(valueKey)
                if (configValue != null) {
                    style.set(key, configValue)
                }
            }
        } else if (isArray(value)) {
            val valueAsArray = value as UTSArray<Any>
            valueAsArray.forEach { item: Any, _: Number ->
                if (isMap(item)) {
                    normalizeStyles(item as Map<String, Any>, themeMap)
                }
            }
        } else if (isMap(value)) {
            normalizeStyles(value as Map<String, Any>, themeMap)
        }
    })
}

fun initTabBar(): Boolean {
    val list = getTabList()
    if (list != null && list.length != 0) {
        val entryPagePath = __uniConfig.entryPagePath
        selected0 = getTabIndex(__uniConfig.entryPagePath, list)
        if (selected0 == -1) {
            return false
        }
        switchSelect(selected0, entryPagePath)
        handleBeforeEntryPageRoutes()
        return true
    }
    return false
}

fun clearTabBar0(): Unit {
    tabBar0 = null;
}

fun clearSelected0(): Unit {
    selected0 = -1;
}

fun clearTabs(): Unit {
    tabs.clear();
}

fun clearCurrentPageRoute(): Unit {
    currentPageRoute = null;
}

fun removeTabBarPage(page: Page): Unit {
    val pagePath = getRealPath(page.`$route`?.path ?: "", true)
    if (tabs.get(pagePath) === page) {
        tabs.delete(pagePath)
        if (getTabIndex(pagePath) == selected0) {
            selected0 = -1
        }
    }
}

fun getTabBar(): UniTabsElement? {
    return tabBar0;
}

fun updateTabBarStyle(themeMap: Map<String, Any>): Unit {
    val tabBar = getTabBar()
    if (tabBar == null) {
        return
    }
    val tabBarConfig = __uniConfig.getTabBarConfig()!!
    normalizeStyles(tabBarConfig, themeMap)
    fixBorderStyle(tabBarConfig)
    val tabBarStyle = Map<String, Any>()
    tabBarConfig.forEach(fun(value: Any, key: String) {
        if (isString(value)) {
            tabBarStyle.set(key, value)
        } else if (isArray(value) && key == "list") {
            val valueAsArray = value as UTSArray<Any>
            var index: Number = 0
            valueAsArray.forEach { item: Any, _: Number ->
                if (isMap(item)) {
                    tabBar.setTabBarItem(index, item as Map<String, Any?>)
                }
                index++
            }
        }
    })
    tabBar.setTabBarStyle(tabBarStyle)
}

fun getAllPages(): UTSArray<Page> {
    return pages;
}

fun getThemeTabBarConfig(): Map<String, Any> {
    val config = __uniConfig.getTabBarConfig()!!
    normalizeThemeStyles(config)
    return config
}

fun init(): Unit {
    val list = getTabList()
    val style = Map<String, Any>()
    style.set("navigationStyle", "custom")
    style.set("pageOrientation", __uniConfig.globalStyle.get("pageOrientation") ?: "portrait")
    val page = getPageManager().createPage("tabBar", "tabBar_" + Date.now(), style)
    page.addPageEventListener(ON_RESTART, { _ ->
        page.show(Map<String, Any>())
    })
    val document = page.createDocument(NodeData("root", "view", style = Map(_uA(_uA("flex", "1")))) as INodeData)
    val tabParent = document.createElement(NodeData("tabs", "tabs", style = Map(_uA(_uA("overflow", "hidden"), _uA("flex", "1")))) as INodeData)
    document.appendChild(tabParent)
    tabBar0 = document.getRealDomNodeById("tabs") as UniTabsElement?
    val tabBarConfig = getThemeTabBarConfig()
    fixBorderStyle(tabBarConfig)
    tabBar0!!.initTabBar(tabBarConfig as Map<String, Any?>)
    tabBar0!!.addEventListener("tabBarItemTap", fun(event: UniTabTapEvent) {
        val item = list!![event.index] as Map<String, Any>
        val pagePath = item.get("pagePath") as String
        switchTab(SwitchTabOptions(url = "/" + pagePath, success = { _: AsyncApiSuccessResult ->
            (tabs.get(getRealPath(pagePath, true))?.`$nativePage` as IUniNativePage?)?.dispatchPageEvent(ON_TAB_ITEM_TAP, UniTabItemTapEvent(ON_TAB_ITEM_TAP, event.index, item.get("text") as String? ?: "", pagePath))
        }))
    })
    tabBar0!!.addEventListener("tabBarMidButtonTap", { _: UniEvent ->
        invokeHook(getBaseApp().`$`, "onTabBarMidButtonTap")
    })
    tabBar0!!.addEventListener("tabBarMidButtonTap", TabBarMidButtonTapHandler)
    page.startRender()
    page.show(Map<String, Any>())
}

fun getTabIndex(path: String, list: UTSArray<Any>? = getTabList()): Int {
    var selected = -1
    if (list != null && list.length != 0) {
        val len = list.length.toInt()
        for (index in 0 until len) {
            val page = list[index]
            val pagePath = if (isMap(page)) (page as Map<String, Any>).get("pagePath") else null
            if (isString(pagePath) && getRealPath(pagePath as String, true) == getRealPath(path, true)) {
                selected = index
                return selected
            }
        }
    }
    return selected
}

var currentPageRoute: UniPageRoute? = null

fun isUniApp(target: ComponentInternalInstance?): Boolean {
    return target?.options?.type == "app"
}

fun onShow(hook: (options: OnShowOptions) -> Unit): Unit {
    onShow(hook as Any, currentInstance)
}

fun onShow(hook: (options: OnShowOptions) -> Unit, target: ComponentInternalInstance?): Unit {
    onShow(hook as Any, target)
}

fun onShow(hook: () -> Unit): Unit {
    onShow(hook as Any, currentInstance)
}

fun onShow(hook: () -> Unit, target: ComponentInternalInstance?): Unit {
    onShow(hook as Any, target)
}

fun onShow(hook: Any, target: ComponentInternalInstance? = currentInstance): Unit {
    injectHook(ON_SHOW, hook, target);
}

fun onHide(hook: () -> Unit, target: ComponentInternalInstance? = currentInstance): Unit {
    injectHook(ON_HIDE, hook, target);
}

fun onLaunch(hook: (options: OnLaunchOptions) -> Unit, target: ComponentInternalInstance? = currentInstance): Unit {
    injectHookWithArg(ON_LAUNCH, hook, target);
}

fun onAppShow(hook: (options: OnShowOptions) -> Unit, target: ComponentInternalInstance? = currentInstance): Unit {
    injectHookWithArg(ON_SHOW, hook, if (isUniApp(target)) target else getBaseApp().`$`);
}

fun onAppHide(hook: () -> Unit, target: ComponentInternalInstance? = currentInstance): Unit {
    injectHook(ON_HIDE, hook, if (isUniApp(target)) target else getBaseApp().`$`);
}

fun onLastPageBackPress(hook: () -> Unit, target: ComponentInternalInstance? = currentInstance): Unit {
    injectHook(ON_LAST_PAGE_BACK_PRESS, hook, target);
}

fun onExit(hook: () -> Unit, target: ComponentInternalInstance? = currentInstance): Unit {
    injectHook(ON_EXIT, hook, target);
}

fun onError(hook: (error: Any) -> Unit, target: ComponentInternalInstance? = currentInstance): Unit {
    injectHookWithArg(ON_ERROR, hook, if (isUniApp(target)) target else getBaseApp().`$`);
}

// 应用主题为 auto 时跟随系统主题
internal fun getAppThemeFallbackOS(): String {
    val themeMode = UTSAndroid.getAppTheme()
    if (themeMode == APP_THEME_AUTO) {
        return UTSAndroid.getOsTheme()
    }
    return themeMode
}

internal fun normalizeThemeStyles(style: Map<String, Any>): Boolean {
    val themeMode = getAppThemeFallbackOS()
    val themeMap = __uniConfig.themeConfig.get(themeMode) as Map<String, Any>?
    if (themeMap != null) {
        normalizeStyles(style, themeMap)
        return true
    }
    return false
}

internal fun isTabPage(page: Page): Boolean {
    if (page.`$route` === currentPageRoute) {
        return true
    }
    var has = false;
    tabs.forEach(fun(value: Page, key: String){
        if (value === page) {
            has = true;
        }
    })
    return has;
}

// 遇到 tab 页面时，页面栈从该页面重新开始
internal fun getCurrentBasePages(): UTSArray<Page> {
    var curPages = _uA<Page>()
    for (page in pages) {
        if (isTabPage(page)) {
            curPages = _uA(page)
            continue
        }
        curPages.push(page)
    }
    return curPages
}

internal fun removePage(page: Page) {
    val index = pages.indexOf(page)
    if (index != -1) {
        pages.splice(index, 1)
        setVm(page.`$page`, null)
    }
}

internal fun clearPages(): Unit {
    var i = 0
    while (i < pages.length) {
        setVm(pages[i].`$page`, null)
        i++
    }
    pages.splice(0, pages.length)
}

fun handleDialogPageBack(dialogPage: UniDialogPage): Unit {
    val onBackPressRes = invokePageOnBackPress(dialogPage.`$vm` as Page, "backbutton")
    if (onBackPressRes != true) {
        (dialogPage.`$vm` as Page).`$close`(Map<String, Any>(_uA(
            _uA("animationType", "auto"),
            _uA("animationDuration", 300)
        )))
    }
}

// 首页创建前打开的弹窗页面归属到首页
fun associateHomeDialogPagesToPage(page: UniPage): Unit {
    val dialogPagesLen = homeDialogPages.length.toInt()
    for (i in 0 until dialogPagesLen) {
        homeDialogPages[i].getParentPage = fun(): UniPage {
            return page
        }
    }
    getVm(page)!!.`$dialogPages`.addAll(homeDialogPages.splice(0, homeDialogPages.length))
    val systemDialogPagesLen = homeSystemDialogPages.length.toInt()
    for (i in 0 until systemDialogPagesLen) {
        homeSystemDialogPages[i].getParentPage = fun(): UniPage {
            return page
        }
    }
    getVm(page)!!.`$systemDialogPages`.addAll(homeSystemDialogPages.splice(0, homeSystemDialogPages.length))
}

fun clearHomeDialogPages(): Unit {
    homeDialogPages.splice(0, homeDialogPages.length)
}

fun clearHomeSystemDialogPages(): Unit {
    homeSystemDialogPages.splice(0, homeSystemDialogPages.length)
}

fun createPage(url: String, route: UniPageRoute, query: OnLoadOptions = OnLoadOptions(), type: String = "", showOptions: Map<String, Any>, callback: (() -> Unit)? = null, navigationStartTime: Number = 0, `$dialogOptions`: Map<String, Any?>? = null, uniPage: UniDialogPage? = null): Page {
    val id = "" + pageId++
    getComponentName(route.component)
    val pageStyle = parsePageStyle(route, type) as Map<String, Any>
    normalizeThemeStyles(pageStyle)
    if (`$dialogOptions` != null) {
        if (!route.style.has("navigationStyle")) {
            pageStyle.set("navigationStyle", "custom")
        }
        if (!route.style.has("backgroundColorContent")) {
            pageStyle.set("backgroundColorContent", "transparent")
        }
        if (!route.style.has("androidThreeButtonNavigationTranslucent")) {
            pageStyle.set("androidThreeButtonNavigationTranslucent", true)
        }
    }
    val pageOptions = Map<String, Any>()
    pageOptions.set("navigationStartTime", navigationStartTime)
    val innerPage = if (`$dialogOptions` == null) {
        getPageManager().createPage(url, id, pageStyle as Map<String, Any>, pageOptions)
    } else {
        getPageManager().createDialogPage(url, id, pageStyle as Map<String, Any>, if (`$dialogOptions`.get("parentPage") != null) getVm(`$dialogOptions`.get("parentPage") as UniPage)!!.`$nativePage` else null, `$dialogOptions` as Map<String, Any>, pageOptions)
    }
    val innerDocument = innerPage.document
    initDocumentExtraData(innerDocument, innerPage, route, route.path, query, showOptions, `$dialogOptions`, uniPage)
    val page: Page
    if (route.component.options.vapor == true) {
        val instance = ComponentInternalInstance()
        instance.uid = nextUid()
        instance.type = route.component
        instance.options = route.component.options
        instance.parent = null
        instance.root = instance
        instance.appContext = getBaseApp().`$`.appContext
        instance.document = innerDocument
        instance.styles = Map()
        setCurrentInstance(instance)
        page = instance.type.createInstance(instance, "page") as Page
        val setup = instance.type.options.setup!!
        val block = callFunction(setup, _uA(innerDocument)) as Block
        insert(block, innerDocument)
        val lifecycles = instance.lifecycles
        val bm = lifecycles.get(LIFECYCLE_HOOKS_BEFORE_MOUNT) as UTSArray<Any>?
        if (bm != null) {
            invokeArrayFns(bm)
        }
        unsetCurrentInstance()
    } else {
        val pageVNode = createVNode(route.component, query)
        pageVNode.renderer = "page"
        pageVNode.appContext = getBaseApp().`$`.appContext
        render(innerDocument, pageVNode, innerDocument)
        page = pageVNode.component!!.proxy as Page
    }
    page.openType = type
    innerPage.startRender(fun() {
        callback?.invoke()
    })
    return page
}

fun createTab(path: String, query: OnLoadOptions, callback: (() -> Unit)? = null, navigationStart: Number = 0): Page {
    currentPageRoute = findPageRoute(path)
    val page = createPage(path, currentPageRoute!!, query, SWITCH_TAB, Map(), callback, navigationStart)
    currentPageRoute = null
    tabBar0!!.appendItem(page.`$nativePage`!!.pageId)
    return page
}

// 已存在的 tab 页面移到页面栈末尾
fun findTabPage(path: String): Page? {
    val page = tabs.get(path)
    if (page != null) {
        val pages = getAllPages()
        val index = pages.indexOf(page)
        if (index != (pages.length - 1).toInt()) {
            pages.splice(index, 1)
            pages.push(page)
        }
    }
    return page
}

fun parsePageStyle(route: UniPageRoute, type: String = ""): Map<String, Any?> {
    val style = Map<String, Any?>()
    __uniConfig.globalStyle.forEach(fun(value: Any, key: String) {
        style.set(key, value)
    })
    route.style.forEach(fun(value: Any, key: String) {
        style.set(key, value)
    })
    if (type == APP_LAUNCH && __uniConfig.realEntryPagePath.length == 0 || type == SWITCH_TAB || type == REDIRECT_TO && (pages.length == 1 || isTabPage(pages[pages.length - 1]))) {
        style.set(KEY_NAVIGATION_BAR_AUTO_BACK_BUTTON, false)
    }
    return style
}

fun updatePageStyle(themeMap: Map<String, Any>): Unit {
    val pages = getAllPages()
    pages.forEach { value: Page, _: Number ->
        val pageStyle = parsePageStyle(value.`$route`!!, "") as Map<String, Any>
        normalizeStyles(pageStyle, themeMap)
        value.`$setPageStyle`(UTSJSONObject(pageStyle))
    }
}

var pageId: Number = 1

fun clearPageId(): Unit {
    pageId = 1
}

var appThemeChangeCallbackId: Number = -1

fun clearAppThemeChangeCallbackId(): Unit {
    appThemeChangeCallbackId = -1
}

fun useTheme(): Unit {
    if (appThemeChangeCallbackId != -1) {
        UTSAndroid.offAppThemeChanged(appThemeChangeCallbackId)
        clearAppThemeChangeCallbackId()
    }
    appThemeChangeCallbackId = UTSAndroid.onAppThemeChanged({ _ ->
        val themeMap = __uniConfig.themeConfig.get(getAppThemeFallbackOS()) as Map<String, Any>?
        if (themeMap != null) {
            updateTabBarStyle(themeMap)
            updatePageStyle(themeMap)
        }
    })
}

fun initEntryPagePath(app: UniNativeApp): Unit {
    val redirectInfo = app.getRedirectInfo()
    if (redirectInfo != null) {
        val debugInfo = redirectInfo.get("debug") as kotlin.collections.Map<String, Any?>
        val url = debugInfo.get("url") as String?
        if (url != null && url != __uniConfig.entryPagePath) {
            __uniConfig.realEntryPagePath = __uniConfig.entryPagePath
            __uniConfig.entryPagePath = url
            return
        }
    }
    if (__uniConfig.conditionUrl.length > 0) {
        __uniConfig.realEntryPagePath = __uniConfig.entryPagePath
        __uniConfig.entryPagePath = __uniConfig.conditionUrl
    }
}

fun clearApp(): Unit {
    `clear$pageManager`()
    `clear$app`()
    `clear$uniApp`()
    `clear$baseApp`()
}

fun getTabPage(path: String, query: OnLoadOptions = OnLoadOptions(), rebuild: Boolean = false, callback: (() -> Unit)? = null, navigationStartTime: Number = 0): TabPageInfo {
    var page = findTabPage(path)
    var isFirst = false
    if (page == null || rebuild) {
        isFirst = true
        page = createTab(path, query, callback, navigationStartTime)
        tabs.set(path, page)
    }
    return TabPageInfo(page, isFirst)
}

fun switchSelect(selected: Number, path: String, query: OnLoadOptions = OnLoadOptions(), rebuild: Boolean = false, callback: (() -> Unit)? = null): Unit {
    val navigationStartTime = Date.now()
    var shouldShow = false
    if (tabBar0 == null) {
        init()
    }
    val currentPage = getCurrentPage()
    val type = if (currentPage == null) APP_LAUNCH else SWITCH_TAB
    invokeBeforeRouteHooks(type)
    val pageInfo = getTabPage(getRealPath(path, true), query, rebuild, callback, navigationStartTime)
    val page = pageInfo.page
    if (currentPage !== page) {
        shouldShow = true
        if (currentPage != null && isTabPage(currentPage)) {
            invokeHook(currentPage.`$`, ON_HIDE)
        }
    }
    tabBar0!!.switchSelect(page!!.`$nativePage`!!.pageId, selected.toInt())
    if (shouldShow) {
        setNavigatorLockUrl()
        invokeHook(page.`$`, ON_SHOW)
    }
    selected0 = selected.toInt()
    invokeAfterRouteHooks(type)
}

var __getWebViewEvalJSCode: () -> String = { "" }

var __sendConsoleData: (value: String) -> Unit = { _: String -> }

fun __registerWebViewUniConsole(getEvalJSCode: () -> String, sendConsoleData: (value: String) -> Unit): Unit {
    __getWebViewEvalJSCode = getEvalJSCode;
    __sendConsoleData = sendConsoleData;
}

fun __initWebViewUniConsole(el: UniElement, route: String): Unit {
    if (el is UniWebViewElement) {
        val code = __getWebViewEvalJSCode()
        if (code != "") {
            val routeCode = if (route.length > 0) "(function(){window.__UNI_PAGE_ROUTE__='" + route + "';})();" else ""
            el.addEventListener("loading", { _: UniEvent ->
                el.evalJS(routeCode + code)
            });
        }
    }
}

fun onWebViewServiceMessage(message: UniWebViewServiceMessageEvent): Unit {
    val messageData = message.data as UTSJSONObject
    val name = messageData.getString("args.data.name");
    if (name == null) {
        return;
    }
    if (name == "console") {
        val data1 = messageData.getString("args.data.arg", "")
        if (data1 != "") {
            __sendConsoleData(data1)
        }
        return;
    }
    val url = messageData.getString("args.data.arg.url", "")
    if (name == "reLaunch") {
        reLaunch(ReLaunchOptions(url = url));
        return;
    } else if (name == "navigateBack") {
        val delta = messageData.getNumber("args.data.arg.delta") ?: 1
        navigateBack(NavigateBackOptions(delta = delta));
        return;
    } else if (name == "redirectTo") {
        redirectTo(RedirectToOptions(url = url));
        return;
    } else if (name == "switchTab") {
        switchTab(SwitchTabOptions(url = url));
        return;
    } else if (name == "navigateTo") {
        navigateTo(NavigateToOptions(url = url));
        return;
    }
    console.log("onWebViewServiceMessage args invalid")
}

fun createNormalPage(vm: Page): UniNormalPage {
    val res = UniNormalPageImpl()
    res.route = vm.route
    (res as UniPage).options = vm.options as OnLoadOptions
    setVm(res, vm)
    res.`$vm` = vm
    res.getParentPage = fun(): UniPage? {
        return null
    }
    res.getDialogPages = fun(): UTSArray<UniDialogPage> {
        return vm.`$dialogPages`
    }
    res.getElementById = fun(id: String): UniElement? {
        val element = vm.`$el`
        val bodyNode = element?.parentNode
        if (bodyNode == null) {
            console.warn("bodyNode is null")
            return null
        }
        return bodyNode.querySelector("#" + id)
    }
    return res
}

fun dialogPageTriggerParentHide(dialogOptions: Map<String, Any>?): Unit {
    dialogPageTriggerParentLifeCycle(dialogOptions, ON_HIDE)
}

fun dialogPageTriggerParentShow(dialogOptions: Map<String, Any>?): Unit {
    dialogPageTriggerParentLifeCycle(dialogOptions, ON_SHOW)
}

/**
 * 触发宿主页面生命周期
 * @param dialogOptions 弹窗配置
 * @param lifeCycle 生命周期
 */
fun dialogPageTriggerParentLifeCycle(dialogOptions: Map<String, Any>?, lifeCycle: String): Unit {
    if (dialogOptions != null && dialogOptions["triggerParentHide"] == true) {
        val pages = getCurrentPages()
        val currentPage = pages[pages.length - 1]
        if (currentPage == null) {
            return;
        }
        val optionsParentPage = dialogOptions["parentPage"]
        if (optionsParentPage != null && optionsParentPage !== currentPage) {
            return;
        }
        // 只有一个 triggerParentHide 的弹窗页面时才触发宿主页面生命周期
        var triggerParentHideDialogPageNum: Number = 0;
        val dialogPages = currentPage.getDialogPages()
        val len = dialogPages.length.toInt()
        for (i in 0 until len) {
            if (getVm(dialogPages[i])?.`$dialogOptions`?.get("triggerParentHide") == true) {
                triggerParentHideDialogPageNum++
                if (triggerParentHideDialogPageNum > 1) {
                    return;
                }
            }
        }
        if (triggerParentHideDialogPageNum <= 1) {
            val systemDialogPages = getVm(currentPage)?.`$systemDialogPages`
            if (systemDialogPages != null) {
                val len1 = systemDialogPages.length.toInt()
                for (i in 0 until len1) {
                    if (getVm(systemDialogPages[i])?.`$dialogOptions`?.get("triggerParentHide") == true) {
                        triggerParentHideDialogPageNum++
                        if (triggerParentHideDialogPageNum > 1) {
                            return;
                        }
                    }
                }
            }
        }
        invokeHook(getVm(currentPage)!!.`$`, lifeCycle)
    }
}

fun onLoad(hook: (options: OnLoadOptions) -> Unit, target: ComponentInternalInstance? = currentInstance): Unit {
    injectHookWithArg(ON_LOAD, hook, target);
}

fun onPageShow(hook: () -> Unit, target: ComponentInternalInstance? = currentInstance): Unit {
    if (isUniApp(target)) {
        return;
    }
    onShow(hook, target);
}

fun onPageHide(hook: () -> Unit, target: ComponentInternalInstance? = currentInstance): Unit {
    if (isUniApp(target)) {
        return;
    }
    onHide(hook, target);
}

fun onReady(hook: () -> Unit, target: ComponentInternalInstance? = currentInstance): Unit {
    injectHook(ON_READY, hook, target);
}

fun onUnload(hook: () -> Unit, target: ComponentInternalInstance? = currentInstance): Unit {
    injectHook(ON_UNLOAD, hook, target);
}

fun onPullDownRefresh(hook: () -> Unit, target: ComponentInternalInstance? = currentInstance): Unit {
    injectHook(ON_PULL_DOWN_REFRESH, hook, target);
}

fun onPageScroll(hook: (options: OnPageScrollOptions) -> Unit, target: ComponentInternalInstance? = currentInstance): Unit {
    injectHookWithArg(ON_PAGE_SCROLL, hook, target);
}

fun onReachBottom(hook: () -> Unit, target: ComponentInternalInstance? = currentInstance): Unit {
    injectHook(ON_REACH_BOTTOM, hook, target);
}

fun onBackPress(hook: (options: OnBackPressOptions) -> Boolean, target: ComponentInternalInstance? = currentInstance): Unit {
    injectHookWithArg(ON_BACK_PRESS, hook, target);
}

fun onResize(hook: (options: OnResizeOptions) -> Unit, target: ComponentInternalInstance? = currentInstance): Unit {
    injectHookWithArg(ON_RESIZE, hook, target);
}

fun registerSystemRoute(route: String, component: CreateVueComponent): Unit {
    io.dcloud.uniapp.framework.runtime.registerSystemRoute(route, component);
}
