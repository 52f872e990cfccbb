/*
 * Holds the launch screen on the first frame until a page event clears shouldKeepOnScreen, then
 * sets a white window background and lets drawing go on. onCreate closes a launcher start that is
 * not the task root and, on first launch, sets up config, host and lifecycle. onLoadAppReady picks
 * autoCloseType and installs a pre-draw listener that blocks drawing while the flag is true.
 * onPageShow or onPageReady clear the flag when the type matches.
 */
package io.dcloud.uniapp.appframe.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.IUniNativeApp
import io.dcloud.uniapp.appframe.IUniNativePage
import io.dcloud.uniapp.util.APKConfig
import io.dcloud.uniapp.util.AppTimeTrace
import io.dcloud.uniapp.util.UniUtil

/**
 * 应用入口 Activity，负责启动画面的保持与自动关闭
 */
abstract class AppLaunchActivity : UniPageActivity() {

    /**
     * 为 true 时启动画面继续保留在屏幕上
     */
    public var shouldKeepOnScreen = true

    /**
     * When false, neither page hook clears shouldKeepOnScreen.
     */
    public var shouldAutoClose = true

    /**
     * A value of "onAdReady" matches neither page hook here.
     */
    private var autoCloseType = "onShow"

    private fun resetWindowBackground() {
        window.run {
            setBackgroundDrawableResource(android.R.color.white)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!isTaskRoot) { // 非任务根且由桌面图标启动时直接关闭
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && Intent.ACTION_MAIN == intent.action
            ) {
                finish()
                // Passing zero for both animations makes the closing instance vanish without a
                // transition.
                overridePendingTransition(0, 0)
                return
            }
        }

        if (!activityRestart) { //首次启动app
            window.decorView.setPadding(0, 0, 0, 0)
            APKConfig.initApkConfig(this) //读取配置文件
            // Paired with the stamp after setImmersive to time this first-launch setup.
            AppTimeTrace.getAppTimeInfo(getAppid()).appActivityInitStartTime =
                AppTimeTrace.getTimeMillis()
            host = UniSDKEngine.getAppHost()
            host?.initWithActivity(this, getAppid())
            val application = application
            UniActivityLifecycle.registerActivityLifecycle(application)
            val window = window
            UniUtil.setImmersive(window)
            AppTimeTrace.getAppTimeInfo(getAppid()).appActivityInitAfterTime =
                AppTimeTrace.getTimeMillis()
        }
    }

    override fun isLaunch(): Boolean {
        return true
    }

    abstract fun getAppid(): String

    override fun onPageReady(page: IUniNativePage) {
        if (shouldAutoClose && autoCloseType == "onReady") {
            // Posting defers clearing the flag to a later pass of the UI thread queue instead of
            // doing it inside this callback.
            page.getContainerView()?.post {
                shouldKeepOnScreen = false
            }
        }
        super.onPageReady(page)
    }


    override fun onPageShow(page: IUniNativePage) {
        if (shouldAutoClose && autoCloseType == "onShow") {
            page.getContainerView()?.post {
                shouldKeepOnScreen = false
            }
        }

        super.onPageShow(page)
    }

    open fun onLoadAppReady(app: IUniNativeApp) {
        val splashScreen = app.getAppConfig().splashScreen
        if (splashScreen != null && splashScreen.containsKey("autoClose")) {
            // The config value is used in its string form. For example, autoClose set to onReady
            // moves the close to onPageReady.
            autoCloseType = "${splashScreen["autoClose"]}"
        }
        // A splash ad overrides any configured autoClose value.
        if (app.getAppConfig().isShowSplashAd) {
            autoCloseType = "onAdReady"
        }
        // 保持首帧画面
        val content = findViewById<View>(android.R.id.content)
        val observer = content.viewTreeObserver
        observer.addOnPreDrawListener(object: ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Returning false cancels this frame's draw. Once the flag is false, the listener
                // removes itself so later frames skip this check.
                if (shouldKeepOnScreen) {
                    return false
                } else {
                    resetWindowBackground()
                    content.viewTreeObserver.removeOnPreDrawListener(this)
                    return true
                }
            }
        })
    }
}
