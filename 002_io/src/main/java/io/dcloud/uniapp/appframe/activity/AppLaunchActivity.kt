/*
 * Starts the app engine once and holds back drawing of the content view until the first page
 * reaches a chosen moment. onCreate exits early for a repeat launcher intent on a non-root task;
 * otherwise it sets up config, timing marks, the engine and the lifecycle callbacks.
 * onLoadAppReady reads the auto-close moment from the splash screen config and installs a pre-draw
 * listener. onPageReady or onPageShow then clear shouldKeepOnScreen, which lets drawing go ahead
 * and resets the window background to white.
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

abstract class AppLaunchActivity : UniPageActivity() {
    abstract fun getAppid(): String
    /**
     * While true, the pre-draw listener cancels every draw of the content view.
     */
    var shouldKeepOnScreen: Boolean = true
    var shouldAutoClose: Boolean = true
    /**
     * Only "onReady" and "onShow" are matched by the page hooks, so any other value, such as
     * "onAdReady", leaves the flag for other code to clear.
     */
    private var autoCloseType: String = "onShow"
    override fun isLaunch(): Boolean {
        return true
    }

    private fun resetWindowBackground() {
        this.getWindow().setBackgroundDrawableResource(android.R.color.white)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 非任务根且由桌面图标再次启动时直接结束
        if (!isTaskRoot) {
            val intent: Intent = getIntent()
            val action: String? = intent.getAction()
            // A MAIN plus LAUNCHER intent on a non-root activity means the task is already
            // running, so this activity finishes without animation and skips a second engine
            // launch.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action == Intent.ACTION_MAIN) {
                finish()
                this.overridePendingTransition(0, 0)
                return
            }
        }
        if (!activityRestart) {
            this.getWindow().getDecorView().setPadding(0, 0, 0, 0)
            APKConfig.initApkConfig(this)
            // The two timestamps bracket the engine launch and the setup that follows it.
            AppTimeTrace.getAppTimeInfo(getAppid()).appActivityInitStartTime = AppTimeTrace.getTimeMillis()
            host = UniSDKEngine.getAppHost()
            host?.launchEngine(this, getAppid())
            UniActivityLifecycle.registerActivityLifecycle(application)
            UniUtil.setImmersive(this.getWindow())
            AppTimeTrace.getAppTimeInfo(getAppid()).appActivityInitAfterTime = AppTimeTrace.getTimeMillis()
        }
    }

    override fun onPageReady(page: IUniNativePage) {
        if (shouldAutoClose && autoCloseType == "onReady") {
            val pageView = page.containerView
            // Posting to the page view delays clearing the flag until after the current message,
            // so the next draw pass is allowed.
            pageView?.post { shouldKeepOnScreen = false }
        }
        super.onPageReady(page)
    }

    override fun onPageShow(page: IUniNativePage) {
        if (shouldAutoClose && autoCloseType == "onShow") {
            val pageView = page.containerView
            pageView?.post { shouldKeepOnScreen = false }
        }
        super.onPageShow(page)
    }

    open fun onLoadAppReady(app: IUniNativeApp) {
        val splashScreen = app.appConfig.splashScreen
        if (splashScreen != null && splashScreen.containsKey("autoClose")) {
            // A key mapped to null becomes the string "null", which matches neither page hook.
            autoCloseType = splashScreen.get("autoClose").toString()
        }
        // The splash ad setting overrides any autoClose value read above.
        if (app.appConfig.isShowSplashAd()) {
            autoCloseType = "onAdReady"
        }
        val view = findViewById<View>(android.R.id.content)
        // 在允许关闭开屏前阻止内容绘制
        view!!.viewTreeObserver.addOnPreDrawListener(object :
            ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Returning false cancels this draw. Once the flag is false, the listener removes
                // itself so later draws are never intercepted.
                return if (shouldKeepOnScreen) {
                    false
                } else {
                    resetWindowBackground()
                    view.viewTreeObserver.removeOnPreDrawListener(this)
                    true
                }
            }
        })
    }
}
