/*
 * Builds a full-window splash-ad overlay that holds back app start-up until an ad is shown or a
 * timeout passes. Construction inflates the layout, posts a 2.5 s timeout and pauses page routing.
 * `load` keeps an `AppLaunchActivity` on screen and asks `DCSplashAd` to load with a size taken
 * from the cached `fs_in` config. When the ad loads, `show` runs on the main thread. It cancels
 * the timeout, installs this view as the activity overlay, goes full screen and hands the
 * container to the ad. Skip, close, video end and any error call `closeAol`, which restores
 * routing, auto-close, the window flags and the overlay. If the timeout fires first, routing
 * resumes and any later `show` is ignored.
 */
package io.dcloud.uniapp.splash

import android.app.Activity
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import io.dcloud.ads.core.entry.SplashConfig
import io.dcloud.ads.core.v2.splash.DCSplashAd
import io.dcloud.ads.core.v2.splash.DCSplashAdListener
import io.dcloud.ads.core.v2.splash.DCSplashAdLoadListener
import io.dcloud.openapi.core.util.MainHandlerUtil
import io.dcloud.uniapp.api.splash.R
import io.dcloud.uniapp.appframe.IUniNativeApp
import io.dcloud.uniapp.appframe.activity.AppLaunchActivity
import io.dcloud.uniapp.appframe.activity.IActivityOverlay
import io.dcloud.uniapp.util.SPUtil
import org.json.JSONArray
import org.json.JSONObject

open class AOLSplashView : LinearLayout, DCSplashAdLoadListener, DCSplashAdListener {

    protected val activity: Activity
    private val aolView: View
    private val icon: ImageView
    private val desc: TextView
    protected val container: RelativeLayout
    private val bottomBar: View
    private var splashAol: DCSplashAd? = null
    /**
     * True when the window already had `FLAG_FULLSCREEN` before `show`, so closing leaves that
     * flag alone.
     */
    private var isFullScreen = false
    private var isSplashAolShow = false
    /**
     * Set by the timeout runnable; once true, `show` returns immediately even if the ad finishes
     * loading later.
     */
    private var isDelayTimeout = false
    protected open var config: JSONObject? = null
    protected val app: IUniNativeApp
    protected open val isB2f: Boolean = false


    constructor(context: Activity, app: IUniNativeApp) : super(context) {
        this.activity = context
        this.app = app
        aolView = inflate(context, R.layout.uni_app_x_aol_layout, null)
        addView(
            aolView,
            LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
            )
        )
        icon = aolView.findViewById<View>(R.id.dc_uniappx_aol_icon) as ImageView
        desc = aolView.findViewById<TextView>(R.id.dc_uniappx_aol_desc)!!
        container = aolView.findViewById<RelativeLayout>(R.id.dc_uniappx_aol_container)!!
        bottomBar = aolView.findViewById<View>(R.id.dc_uniappx_aol_bottom_bar)!!
        // 挂起启动页业务逻辑
        doWaiting()
    }

    /**
     * Called from the constructor; subclasses can override it to skip the timeout or the route
     * pause.
     */
    protected open fun doWaiting() {
        MainHandlerUtil.getMainHandler().postDelayed(delayRunnable, 2500L)
        app.pageManager.pauseRoute()
    }

    /**
     * Stops the launch activity from closing itself while the ad loads; `stopWaitingSplash` undoes
     * both flags.
     */
    private fun waitingSplash() {
        if (activity is AppLaunchActivity) {
            activity.shouldAutoClose = false
            activity.shouldKeepOnScreen = true
        }
    }

    protected open fun stopWaitingSplash() {
        if (activity is AppLaunchActivity) {
            activity.shouldAutoClose = true
            activity.shouldKeepOnScreen = false
        }
    }

    protected open fun loadAd() {
        splashAol = DCSplashAd(activity)
        splashAol!!.load(getSplashConfig(), this)
    }

    /**
     * The config is parsed only once from shared preferences (key `fs_in`, store `uniad`, written
     * by `getConfig`). A missing or unparseable value leaves `config` null, which counts as not
     * full screen.
     */
    protected open fun getSplashConfig(): SplashConfig {
        if (config == null) {
            try {
                val json: String? = SPUtil.get("fs_in", "uniad")
                config = if (json != null) {
                    JSONObject(json)
                } else null
            } catch (e: Exception) {
            }
        }
        // 全屏广告使用屏幕高度，否则使用屏幕高度的 17/20
        val isFullScreenSplashAd = "1" == config?.optString("fs", "0")
        val height: Int = if (isFullScreenSplashAd) {
            getRealHeight(activity)
        } else {
            // Divides before multiplying, so the height rounds down to a multiple of 17; for
            // example, a real height of 2410 gives 2410 / 20 = 120, then 120 * 17 = 2040.
            getRealHeight(activity) / 20 * 17
        }
        if (isFullScreenSplashAd) {
            // A full-screen ad takes the whole height, so the app-info bottom bar is hidden.
            bottomBar.visibility = GONE
        }
        return SplashConfig.Builder().width(activity.resources.displayMetrics.widthPixels).height(height)
            .build()
    }

    /**
     * Uses the display's real metrics, which include system-bar areas, rather than the app-window
     * height.
     */
    private fun getRealHeight(context: Activity): Int {
        val windowManager = context.windowManager
        val display = windowManager.defaultDisplay
        val dm = DisplayMetrics()
        display.getRealMetrics(dm)
        return dm.heightPixels

    }

    fun load() {
        waitingSplash()
        loadAd()
    }

    private fun setAppInfo() {
        desc.text = activity.applicationInfo.loadLabel(activity.packageManager)
        icon.setImageDrawable(activity.applicationInfo.loadIcon(activity.packageManager))
    }

    private fun setFullScreen() {
        // 记录窗口原本是否已全屏，关闭时只清除自己添加的全屏标记
        val window = activity.window
        if ((window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            isFullScreen = true
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    /**
     * The flag is removed only if this view added it and the ad was actually shown.
     */
    private fun clearFullScreen() {
        if (!isFullScreen) {
            if (isSplashAolShow) {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }
    }

    /**
     * The ad-load callback posts this to the main handler. Cancelling `delayRunnable` first keeps
     * the timeout from resuming routing under a visible ad.
     */
    open fun show() {
        if (isDelayTimeout) return
        MainHandlerUtil.getMainHandler().removeCallbacks(delayRunnable)
        if (activity is IActivityOverlay) {
            activity.setOverlay(this)
        }
        setAppInfo()
        setFullScreen()
        isSplashAolShow = true
        showAd()
    }

    protected open fun showAd() {
        splashAol?.apply {
            setSplashAdListener(this@AOLSplashView)
            show(container)
            // The launch activity may close once the ad owns the container, because the overlay
            // now covers the screen.
            stopWaitingSplash()
        }
    }

    /**
     * The common end path for every close, skip and error callback. It cancels the timeout, lets
     * the launch activity close, resumes routing and, on overlay-capable activities, drops full
     * screen and removes the overlay.
     */
    private fun closeAol() {
        MainHandlerUtil.getMainHandler().removeCallbacks(delayRunnable)
        stopWaitingSplash()
        app.pageManager.resumeRoute()
        if (activity is IActivityOverlay) {
            clearFullScreen()
            activity.removeOverlay()
        }
    }

    override fun onError(i: Int, s: String?, jsonArray: JSONArray?) {
        closeAol()
    }

    override fun onSplashAdLoad() {
        MainHandlerUtil.getMainHandler().post {
            show()
        }
    }

    override fun redBag(
        view: View?,
        layoutParams: FrameLayout.LayoutParams?
    ) {
    }

    override fun onShow() {
    }

    override fun onClick() {
    }

    override fun onVideoPlayEnd() {
        closeAol()
    }

    override fun onSkip() {
        closeAol()
    }

    override fun onClose() {
        closeAol()
    }

    override fun onShowError(i: Int, s: String?) {
        closeAol()
    }

    /**
     * Stores the config only; it is read on the next `getSplashConfig` when `config` is still
     * null, normally on a later launch.
     */
    open fun getConfig(config: JSONObject) {
        val json = config.toString()
        SPUtil.put("fs_in", json, "uniad")
    }

    /**
     * Fires 2.5 s after construction unless `show` or `closeAol` removed it. If the ad is not yet
     * shown, it gives up waiting and lets the app continue routing.
     */
    private val delayRunnable = object : Runnable {
        override fun run() {
            if (!isSplashAolShow) {
                isDelayTimeout = true
                stopWaitingSplash()
                app.pageManager.resumeRoute()
            }
        }
    }
}
