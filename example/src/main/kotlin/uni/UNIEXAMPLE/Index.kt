/*
 * Sets up the example app for the engine. main first pushes two page routes onto the shared
 * __uniRoutes list. It then writes the entry path and the global style into __uniConfig, and only
 * after that mounts the app component that GenAppClass describes. UniAppConfig supplies the name,
 * the version values and the splash setting.
 */
package uni.UNIEXAMPLE

import io.dcloud.uniapp.appframe.AppConfig
import io.dcloud.uniapp.framework.BaseApp
import io.dcloud.uniapp.framework.UniApp
import io.dcloud.uniapp.framework.UniPageMeta
import io.dcloud.uniapp.framework.UniPageRoute
import io.dcloud.uniapp.framework.__uniConfig
import io.dcloud.uniapp.framework.__uniRoutes
import io.dcloud.uniapp.framework.extapi.OnLaunchOptions
import io.dcloud.uniapp.framework.onLaunch
import io.dcloud.uniapp.runtime.UniNativeApp
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueAppComponent
import io.dcloud.uniapp.vue.VueComponentOptions
import io.dcloud.uniapp.vue.createApp
import io.dcloud.uts.Map
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import io.dcloud.uts.console
import uni.UNIEXAMPLE.pages.GenPagesDetailDetailClass
import uni.UNIEXAMPLE.pages.GenPagesIndexIndexClass

/** The app's manifest settings, which AppEngineHost.launchEngine creates by reflection. */
class UniAppConfig : AppConfig() {
    override var name: String = "Example"
    override var versionName: String = "1.0.0"
    override var versionCode: String = "100"
    override var splashScreen: kotlin.collections.Map<String, Any?>? = mapOf("autoClose" to "onReady")
}

/** The app component: logs its launch. */
open class GenApp(__ins: ComponentInternalInstance) : BaseApp(__ins) {
    init {
        // Registered during construction against __ins, so the hook belongs to this app instance.
        onLaunch(fun(options: OnLaunchOptions) {
            console.log("App Launch", options.path)
        }, __ins)
    }
}

/**
 * Pairs GenApp with its options and a factory that builds it from a ComponentInternalInstance;
 * main hands this to createApp.
 */
val GenAppClass = CreateVueAppComponent(GenApp::class.java, fun(): VueComponentOptions {
    return VueComponentOptions(type = "app", name = "", inheritAttrs = true, props = Map(), propsNeedCastKeys = _uA(), emits = Map(), components = Map(), styles = Map())
}, fun(instance: ComponentInternalInstance): GenApp {
    return GenApp(instance)
})

/** The pages of the app, the first being its entry page. */
fun definePageRoutes() {
    // The entry route is pushed first and is the only one with isQuit = true. Its path matches
    // entryPagePath below, minus the leading slash.
    __uniRoutes.push(UniPageRoute(path = "pages/index/index", component = GenPagesIndexIndexClass, meta = UniPageMeta(isQuit = true), style = _uM<String, Any>("navigationBarTitleText" to "Example")))
    // The index page navigates here with ?from=index.
    __uniRoutes.push(UniPageRoute(path = "pages/detail/detail", component = GenPagesDetailDetailClass, meta = UniPageMeta(isQuit = false), style = _uM<String, Any>("navigationBarTitleText" to "Detail")))
}

fun defineAppConfig() {
    // Unlike the route paths, this one keeps its leading slash.
    __uniConfig.entryPagePath = "/pages/index/index"
    __uniConfig.globalStyle = _uM("navigationBarTextStyle" to "black", "navigationBarTitleText" to "Example", "navigationBarBackgroundColor" to "#F8F8F8", "backgroundColor" to "#F8F8F8")
}

/** What AppEngineHost.launchApp calls: defines the pages and the config, then mounts the app. */
fun main(app: UniNativeApp) {
    definePageRoutes()
    defineAppConfig()
    // Runs after both defines, so the routes and config are filled before the app is mounted onto
    // the native app with a new UniApp.
    createApp(GenAppClass).mount(app, UniApp())
}
