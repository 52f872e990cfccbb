package io.dcloud.uniapp.framework

import io.dcloud.uniapp.framework.extapi.NavigateBackOptions
import io.dcloud.uniapp.framework.extapi.OnLaunchOptions
import io.dcloud.uniapp.framework.extapi.OnShowOptions
import io.dcloud.uniapp.framework.extapi._navigateBack
import io.dcloud.uniapp.framework.extapi.setEnterOptionsSync
import io.dcloud.uniapp.framework.extapi.setLaunchOptionsSync
import io.dcloud.uniapp.framework.runtime.ANIMATION_DURATION
import io.dcloud.uniapp.framework.runtime.ANIMATION_TYPE
import io.dcloud.uniapp.framework.runtime.APP_LAUNCH
import io.dcloud.uniapp.framework.runtime.currentPage
import io.dcloud.uniapp.framework.runtime.getLastDialogPage
import io.dcloud.uniapp.framework.runtime.handleBeforeEntryPageRoutes
import io.dcloud.uniapp.framework.runtime.navigate
import io.dcloud.uniapp.runtime.UniAppErrorEvent
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.runtime.UniNativeApp
import io.dcloud.uniapp.runtime.UniPageManager
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.GenericComponentInstance
import io.dcloud.uniapp.vue.VueApp
import io.dcloud.uniapp.vue.VueAppComponent
import io.dcloud.uniapp.vue.render
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.minus
import io.dcloud.uts.slice

open class BaseApp(instance: ComponentInternalInstance): VueAppComponent(instance){
    init {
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
        val context = vueApp.context
        this.`$`.appContext = context
        `$init`(app, vueApp)
    }

    open fun `$init`(app: UniNativeApp, vueApp: VueApp) {
        initEntryPagePath(app)

        app.addEventListener(io.dcloud.uniapp.vue.shared.ON_SHOW, fun(_){
            
            var onShowOptions:OnShowOptions = OnShowOptions(if(
                __uniConfig.entryPagePath.startsWith("/")
            ){ __uniConfig.entryPagePath.slice(1) }else{ __uniConfig.entryPagePath }, UTSAndroid.getAppLaunchOptions().getString("appScheme"), null, _uO())
            // 触发app onShow事件
            io.dcloud.uniapp.framework.extapi.setEnterOptionsSync(onShowOptions)
            io.dcloud.uniapp.vue.shared.invokeHook(`$`, io.dcloud.uniapp.vue.shared.ON_SHOW, onShowOptions)
            // 触发当前page的onShow生命周期
            currentPage?.let {
                io.dcloud.uniapp.vue.shared.invokeHook(it.`$`, io.dcloud.uniapp.vue.shared.ON_SHOW)
                // 触发dialog page的onShow生命周期
                val dialogPages = it.getDialogPages()
                if (dialogPages.length > 0) {
                    dialogPages[dialogPages.length - 1].`$vm`!!.let {
                        io.dcloud.uniapp.vue.shared.invokeHook(it.`$`, io.dcloud.uniapp.vue.shared.ON_SHOW)
                    }
                }
            }
        })

        app.addEventListener(io.dcloud.uniapp.vue.shared.ON_HIDE, fun(_){
            io.dcloud.uniapp.vue.shared.invokeHook(`$`, io.dcloud.uniapp.vue.shared.ON_HIDE)
            // 触发当前page的onHide生命周期
            currentPage?.let {
                io.dcloud.uniapp.vue.shared.invokeHook(it.`$`, io.dcloud.uniapp.vue.shared.ON_HIDE)
                // 触发dialog page的onHide生命周期
                val dialogPages = it.getDialogPages()
                if (dialogPages.length > 0) {
                    dialogPages[dialogPages.length - 1].`$vm`!!.let {
                        io.dcloud.uniapp.vue.shared.invokeHook(it.`$`, io.dcloud.uniapp.vue.shared.ON_HIDE)
                    }
                }
            }
        })
        app.addEventListener(io.dcloud.uniapp.vue.shared.ON_EXIT, fun(_){
            val page = currentPage!!.`$nativePage`!!

            val document = page.document
            render(document, null, document as UniElement)
            clearPageId()
            clearPages()
            clearTabBarStatus()
            clearRoutes()
            io.dcloud.uniapp.vue.shared.invokeHook(`$`, io.dcloud.uniapp.vue.shared.ON_EXIT)
            io.dcloud.uniapp.vue.clearVueRuntimeCore()
            io.dcloud.uniapp.extapi.clearExtApi()
            clearApp()
        })
        app.addKeyEventListener(ON_BACK_BUTTON, fun(_): Boolean {
            // 获取当前dialog page,有dialog时优先触发dialog的back
            val currentPage = currentPage
            if (currentPage != null && (currentPage.`$systemDialogPages`.length > 0 || currentPage.getDialogPages().length > 0)) {
                val goBackDialogPage = getLastDialogPage(currentPage.`$page`)
                if (goBackDialogPage != null) {
                    handleDialogPageBack(goBackDialogPage)
                }
            } else {
                val navigateBackOptions: NavigateBackOptions = NavigateBackOptions(delta = 1)
                _navigateBack("backbutton", navigateBackOptions, null)
            }
            return true
        })
        app.addEventListener(io.dcloud.uniapp.vue.shared.ON_ERROR, fun(options: UniAppErrorEvent) {
            io.dcloud.uniapp.vue.handleError(
                options.error,
                `$` as GenericComponentInstance,
                io.dcloud.uniapp.vue.ERROR_CODES_NATIVE_APP,
                true,
                true,
            )
        });
        val onLaunchOptions:OnLaunchOptions = OnLaunchOptions(
            if (__uniConfig.entryPagePath.startsWith(
                    "/"
                )
            ) {
                __uniConfig.entryPagePath.slice(1)
            } else {
                __uniConfig.entryPagePath
            },
            UTSAndroid.getAppLaunchOptions().getString("appScheme"),
            null,
            _uO()
        )
        setLaunchOptionsSync(onLaunchOptions)
        app.onEvent(io.dcloud.uniapp.vue.shared.ON_LAUNCH)
        io.dcloud.uniapp.vue.shared.invokeHook(`$`, io.dcloud.uniapp.vue.shared.ON_LAUNCH, onLaunchOptions)
        val onShowOptions:OnShowOptions = OnShowOptions(
            if (__uniConfig.entryPagePath.startsWith("/")) {
                __uniConfig.entryPagePath.slice(1)
            } else {
                __uniConfig.entryPagePath
            },
            UTSAndroid.getAppLaunchOptions().getString("appScheme"),
            null,
            _uO()
        )
        // 触发app onShow事件
        setEnterOptionsSync(onShowOptions)
        io.dcloud.uniapp.vue.shared.invokeHook(`$`, io.dcloud.uniapp.vue.shared.ON_SHOW, onShowOptions)
        `$`.appContext.config.errorHandler = fun(err:Any?, _, _) {
            io.dcloud.uniapp.vue.shared.invokeHook(`$`, io.dcloud.uniapp.vue.shared.ON_ERROR, err)
        }
        // 通过vueApp.type.options.styles查询字体配置项,用来加载字体文件
        vueApp.type.options.styles.let { styles ->
            loadFontFaceByStyles(styles, true)
        }
        
        val supportTabBar = initTabBar()
        if (!supportTabBar) {
            val path = __uniConfig.entryPagePath
            // 首页不使用打开动画
            val bindMap = Map<String, Any>(_uA(_uA(ANIMATION_TYPE, "none"), _uA(ANIMATION_DURATION, 0)))

            navigate(path, bindMap, APP_LAUNCH, {
                handleBeforeEntryPageRoutes()
            });
        }
        useTheme();
    }


}
