package io.dcloud.uniapp.framework

import io.dcloud.uniapp.extapi.clearExtApi
import io.dcloud.uniapp.framework.extapi.NavigateBackOptions
import io.dcloud.uniapp.framework.extapi.OnLaunchOptions
import io.dcloud.uniapp.framework.extapi.OnShowOptions
import io.dcloud.uniapp.framework.extapi._navigateBack
import io.dcloud.uniapp.framework.extapi.setEnterOptionsSync
import io.dcloud.uniapp.framework.extapi.setLaunchOptionsSync
import io.dcloud.uniapp.framework.runtime.ANIMATION_DURATION
import io.dcloud.uniapp.framework.runtime.ANIMATION_TYPE
import io.dcloud.uniapp.framework.runtime.APP_LAUNCH
import io.dcloud.uniapp.framework.runtime.getCurrentPage
import io.dcloud.uniapp.framework.runtime.handleBeforeEntryPageRoutes
import io.dcloud.uniapp.framework.runtime.navigate
import io.dcloud.uniapp.runtime.UniAppErrorEvent
import io.dcloud.uniapp.runtime.UniDialogPage
import io.dcloud.uniapp.runtime.UniNativeApp
import io.dcloud.uniapp.runtime.UniPage
import io.dcloud.uniapp.runtime.UniPageManager
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.ERROR_CODES_NATIVE_APP
import io.dcloud.uniapp.vue.VueApp
import io.dcloud.uniapp.vue.VueAppComponent
import io.dcloud.uniapp.vue.VueComponent
import io.dcloud.uniapp.vue.clearVueRuntimeCore
import io.dcloud.uniapp.vue.handleError
import io.dcloud.uniapp.vue.render
import io.dcloud.uniapp.vue.shared.ON_ERROR
import io.dcloud.uniapp.vue.shared.ON_EXIT
import io.dcloud.uniapp.vue.shared.ON_HIDE
import io.dcloud.uniapp.vue.shared.ON_LAUNCH
import io.dcloud.uniapp.vue.shared.ON_SHOW
import io.dcloud.uniapp.vue.shared.invokeHook
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.minus
import io.dcloud.uts.parseInt
import io.dcloud.uts.slice

open class BaseApp : VueAppComponent {
    constructor(instance: ComponentInternalInstance): super(instance) {
        `$baseApp` = this
    }
    open val `$nativeApp`: UniNativeApp?
        get() {
            return `$app`
        }
    open fun getPageManager(): UniPageManager {
        return `$pageManager`!!
    }
    override fun mount(app: UniNativeApp, vueApp: VueApp, uniApp: UniApp) {
        `$app` = app
        `$uniApp` = uniApp
        `$pageManager` = app.pageManager
        initComponents(vueApp)
        initExtApiComponents(vueApp)
        this.`$`.appContext = vueApp.context
        `$init`(app, vueApp)
    }
    open fun `$init`(app: UniNativeApp, vueApp: VueApp) {
        initEntryPagePath(app)
        app.addEventListener(ON_SHOW, { _: Any ->
            val onShowOptions = OnShowOptions(if (__uniConfig.entryPagePath.startsWith("/")) __uniConfig.entryPagePath.slice(1) else __uniConfig.entryPagePath, UTSAndroid.getAppLaunchOptions().getString("appScheme"))
            setEnterOptionsSync(onShowOptions)
            invokeHook(this.`$`, ON_SHOW, onShowOptions)
            val page = getCurrentPage()
            if (page != null) {
                invokeHook(page.`$`, ON_SHOW)
                val dialogPages = page.dialogPages
                if (dialogPages.length > 0) {
                    val dialog = (dialogPages.get(dialogPages.length - 1) as UniPage).`$vm`!!
                    invokeHook(dialog.`$`, ON_SHOW)
                }
            }
        })
        app.addEventListener(ON_HIDE, { _: Any ->
            invokeHook(this.`$`, ON_HIDE)
            val page = getCurrentPage()
            if (page != null) {
                invokeHook(page.`$`, ON_HIDE)
                val dialogPages = page.dialogPages
                if (dialogPages.length > 0) {
                    val dialog = (dialogPages.get(dialogPages.length - 1) as UniPage).`$vm`!!
                    invokeHook(dialog.`$`, ON_HIDE)
                }
            }
        })
        app.addEventListener(ON_EXIT, { _: Any ->
            val currentPage = getCurrentPage()!!
            val document = currentPage.`$nativePage`!!.document
            render(document, null, document)
            clearPageId()
            clearPages()
            clearTabBarStatus()
            clearRoutes()
            invokeHook(this.`$`, ON_EXIT)
            clearVueRuntimeCore()
            clearExtApi()
            clearApp()
        })
        app.addKeyEventListener(ON_BACK_BUTTON, { _: Any ->
            val currentPage = getCurrentPage()
            if (currentPage != null && (currentPage.`$systemDialogPages`.length > 0 || currentPage.dialogPages.length > 0)) {
                val systemDialogPages = currentPage.`$systemDialogPages`
                val dialogPages = currentPage.dialogPages
                if (systemDialogPages.length == 0) {
                    handleDialogPageBack(dialogPages.get(dialogPages.length - 1) as UniDialogPage)
                } else if (dialogPages.length == 0) {
                    handleDialogPageBack(systemDialogPages.get(systemDialogPages.length - 1) as UniDialogPage)
                } else {
                    val lastDialogPage = dialogPages.get(dialogPages.length - 1) as UniDialogPage
                    val lastSystemDialogPage = systemDialogPages.get(systemDialogPages.length - 1) as UniDialogPage
                    // close whichever of the two dialog pages has the higher page id
                    val d = (lastDialogPage as UniPage).vm!!
                    val d_id = parseInt(d.`$nativePage`!!.pageId)
                    val s = (lastSystemDialogPage as UniPage).vm!!
                    val s_id = parseInt(s.`$nativePage`!!.pageId)
                    if (d_id > s_id) {
                        handleDialogPageBack(lastDialogPage)
                    } else {
                        handleDialogPageBack(lastSystemDialogPage)
                    }
                }
            } else {
                _navigateBack("backbutton", NavigateBackOptions(1), null)
            }
            true
        })
        app.addEventListener(ON_ERROR, { options: UniAppErrorEvent ->
            handleError(options.error, this.`$`, ERROR_CODES_NATIVE_APP, true, true)
        })
        val onLaunchOptions = OnLaunchOptions(if (__uniConfig.entryPagePath.startsWith("/")) __uniConfig.entryPagePath.slice(1) else __uniConfig.entryPagePath, UTSAndroid.getAppLaunchOptions().getString("appScheme"))
        setLaunchOptionsSync(onLaunchOptions)
        app.onEvent(ON_LAUNCH)
        invokeHook(this.`$`, ON_LAUNCH, onLaunchOptions)
        val onShowOptions = OnShowOptions(if (__uniConfig.entryPagePath.startsWith("/")) __uniConfig.entryPagePath.slice(1) else __uniConfig.entryPagePath, UTSAndroid.getAppLaunchOptions().getString("appScheme"))
        setEnterOptionsSync(onShowOptions)
        invokeHook(this.`$`, ON_SHOW, onShowOptions)
        this.`$`.appContext.config.errorHandler =  fun(err: Any?, instance: VueComponent?, info: String){
            invokeHook(this.`$`, ON_ERROR, err)
        }
        loadFontFaceByStyles(vueApp.type.options.styles, true)
        if (!initTabBar()) {
            navigate(__uniConfig.entryPagePath, Map(_uA(_uA(ANIMATION_TYPE, "none"), _uA(ANIMATION_DURATION, 0))), APP_LAUNCH, fun(){
                handleBeforeEntryPageRoutes()
            })
        }
        useTheme()
    }
}
