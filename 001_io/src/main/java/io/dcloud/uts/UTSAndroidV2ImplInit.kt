/*
 * Bridges the UTS Android API to the current uni-app runtime. It reads the current app, its page
 * manager and resources from UniAppManager, and other data from UniSDKEngine and helper utilities.
 * The lifecycle and permission on/off pairs only add to or remove from shared lists and a map on
 * UTSAndroidV2Impl. Of those, only the permission listeners are ever invoked here, through
 * execPermissionRequestListener. Screen, status bar and window sizes are pixel values divided by
 * getScale, so they come out in density units. getWindowHeight combines getCurrentPage,
 * getStatusBarHeight, isTabBarShow and isTitleNViewShow to subtract bar heights from the usable
 * screen height.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import io.dcloud.transition.NavigationBarHelper
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.IUniNativePage
import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.appframe.UniAppThemeManager
import io.dcloud.uniapp.interfaces.ICallBack
import io.dcloud.uniapp.util.AppUtil
import io.dcloud.uniapp.util.LanguageUtil
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uniapp.util.ViewUtils
import io.dcloud.uts.baselib.UniPlatform
import kotlinx.coroutines.CoroutineDispatcher
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Keeps no mutable state of its own; every registration lands in collections owned by
 * UTSAndroidV2Impl, so all instances share them.
 */
internal class UTSAndroidV2ImplInit : IUTSAndroid {
    /**
     * Looks up the app by getAppId, then asks its page manager for the top page with typeAll
     * passed through. The result is null when no app matches, there is no page manager, or the top
     * page is not an IUniNativePage.
     */
    private fun getCurrentPage(typeAll: Boolean = true): IUniNativePage? {
        val app = UniAppManager.findApp(getAppId()) ?: return null
        return app.pageManager?.getTopPage(typeAll) as? IUniNativePage?
    }

    override fun getAppContext(): Context? {
        return UniPlatform.getPlatformAdapter()?.appContext()
    }

    override fun getUniActivity(): Activity? {
        return UniAppManager.currentApp.activityManager?.getTopActivity()
    }

    /**
     * Asks for the top page with false, unlike getCurrentPage's default. The return inside let
     * exits the whole function, so a non-native page yields null rather than falling through.
     */
    override fun getTopPageActivity(): Activity? {
        val app = UniAppManager.currentApp
        return app.pageManager?.getTopPage(false)?.let {
            if (it is IUniNativePage) {
                return it.pageActivity
            }
            return null
        }
    }

    /**
     * Same lookup as getTopPageActivity but with getTopPage(true), returning the page's Android
     * view instead of its activity.
     */
    override fun getTopPageView(): View? {
        val app = UniAppManager.currentApp
        return app.pageManager?.getTopPage(true)?.let {
            if (it is IUniNativePage) {
                return it.getAndroidView<View>()
            }
            return null
        }
    }

    /**
     * Joins app3wPath and resourceName as they are, with no separator added between them.
     */
    override fun getResourcePath(resourceName: String): String {
        return "${UniAppManager.currentApp.appResource?.app3wPath}${resourceName}"
    }

    /**
     * When the current app has no resource object, the relative path is returned unchanged instead
     * of failing.
     */
    override fun convert2AbsFullPath(relativePath: String): String {
        val app = UniAppManager.currentApp
        val appResource = app.appResource
        return appResource?.convertFullPath(relativePath) ?: relativePath
    }


    /**
     * Fixed to false in this implementation.
     */
    override fun isUniMp(): Boolean {
        return false
    }

    override fun quitApp() {
        UniAppManager.currentApp.quit()
    }

    /**
     * Registration only appends to the shared list; nothing in this class calls these callbacks.
     */
    override fun onAppTrimMemory(callback: (level: Number) -> Unit) {
        UTSAndroidV2Impl.onAppTrimMemoryFuncList
            .add(callback)
    }

    /**
     * Unlike most off methods here, a null callback is not treated as a request to clear all; it
     * is passed straight to remove.
     */
    override fun offAppTrimMemory(callback: ((level: Number) -> Unit)?) {
        UTSAndroidV2Impl.onAppTrimMemoryFuncList
            .remove(callback)
    }

    override fun onAppActivityDestroy(callback: () -> Unit) {
        UTSAndroidV2Impl.onDestroyFuncList
            .add(callback)
    }

    /**
     * A null callback clears every registered destroy callback, including those added by other
     * callers. Otherwise removal matches by equality, so the same function object that was
     * registered must be passed.
     */
    override fun offAppActivityDestroy(callback: (() -> Unit)?) {
        if (callback == null) {
            UTSAndroidV2Impl.onDestroyFuncList
                .clear()
            return
        }
        UTSAndroidV2Impl.onDestroyFuncList
            .remove(callback)
    }

    /**
     * Appends to the shared config-change list; removal follows the same null-clears-all rule as
     * the activity callbacks.
     */
    override fun onAppConfigChange(callback: (config: UTSJSONObject) -> Unit) {
        UTSAndroidV2Impl.onAppConfigFuncList.add(callback)
    }

    override fun offAppConfigChange(callback: ((config: UTSJSONObject) -> Unit)?) {
        if (callback == null) {
            UTSAndroidV2Impl.onAppConfigFuncList.clear()
            return
        }
        UTSAndroidV2Impl.onAppConfigFuncList.remove(callback)
    }

    override fun onAppActivityPause(callback: () -> Unit) {
        UTSAndroidV2Impl.onPauseFuncList
            .add(callback)
    }

    override fun offAppActivityPause(callback: (() -> Unit)?) {
        if (callback == null) {
            UTSAndroidV2Impl.onPauseFuncList
                .clear()
            return
        }
        UTSAndroidV2Impl.onPauseFuncList
            .remove(callback)
    }

    override fun onAppActivityResume(callback: () -> Unit) {
        UTSAndroidV2Impl.onResumeFuncList
            .add(callback)
    }

    override fun offAppActivityResume(callback: (() -> Unit)?) {
        if (callback == null) {
            UTSAndroidV2Impl.onResumeFuncList
                .clear()
            return
        }
        UTSAndroidV2Impl.onResumeFuncList
            .remove(callback)
    }

    override fun onAppActivityStop(callback: () -> Unit) {
        UTSAndroidV2Impl.onStopFuncList
            .add(callback)
    }

    /**
     * The parameter is non-null, so there is no clear-all path for stop callbacks.
     */
    override fun offAppActivityStop(callback: () -> Unit) {
        UTSAndroidV2Impl.onStopFuncList
            .remove(callback)
    }


    /**
     * Callbacks receive the raw request code, result code and possibly null Intent.
     */
    override fun onAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        UTSAndroidV2Impl.onActivityResultFuncList
            .add(callback)
    }

    override fun offAppActivityResult(callback: ((requestCode: Int, resultCode: Int, data: Intent?) -> Unit)?) {
        if (callback == null) {
            UTSAndroidV2Impl.onActivityResultFuncList
                .clear()
            return
        }
        UTSAndroidV2Impl.onActivityResultFuncList
            .remove(callback)
    }

    override fun onAppActivityBack(callback: () -> Unit) {
        UTSAndroidV2Impl.onBackFuncList
            .add(callback)
    }

    override fun offAppActivityBack(callback: (() -> Unit)?) {
        if (callback == null) {
            UTSAndroidV2Impl.onBackFuncList
                .clear()
            return
        }
        UTSAndroidV2Impl.onBackFuncList
            .remove(callback)
    }

    /**
     * Grant results are carried as a UTSArray of Number, matching the callback's declared
     * signature.
     */
    override fun onAppActivityRequestPermissionsResult(callback: (requestCode: Int, permissions: UTSArray<String>, grantResult: UTSArray<Number>) -> Unit) {
        UTSAndroidV2Impl.onActivityPermissionResultFuncList
            .add(callback)
    }

    override fun offAppActivityRequestPermissionsResult(callback: ((requestCode: Int, permissions: UTSArray<String>, grantResult: UTSArray<Number>) -> Unit)?) {
        if (callback == null) {
            UTSAndroidV2Impl.onActivityPermissionResultFuncList
                .clear()
            return
        }
        UTSAndroidV2Impl.onActivityPermissionResultFuncList
            .remove(callback)
    }

    /**
     * Each of the three permission phases has its own list. The off variants below remove one
     * listener and offer no clear-all.
     */
    override fun onPermissionRequest(listener: (permissions: UTSArray<String>) -> Unit) {
        UTSAndroidV2Impl.permissionRequestFunc
            .add(listener)
    }

    override fun onPermissionConfirm(listener: (permissions: UTSArray<String>) -> Unit) {
        UTSAndroidV2Impl.permissionConfirmFunc
            .add(listener)
    }

    override fun onPermissionComplete(listener: (permissions: UTSArray<String>) -> Unit) {
        UTSAndroidV2Impl.permissionRequestFinishedFunc
            .add(listener)
    }

    override fun offPermissionRequest(listener: (permissions: UTSArray<String>) -> Unit) {
        UTSAndroidV2Impl.permissionRequestFunc
            .remove(listener)
    }

    override fun offPermissionConfirm(listener: (permissions: UTSArray<String>) -> Unit) {
        UTSAndroidV2Impl.permissionConfirmFunc
            .remove(listener)
    }

    override fun offPermissionComplete(listener: (permissions: UTSArray<String>) -> Unit) {
        UTSAndroidV2Impl.permissionRequestFinishedFunc
            .remove(listener)
    }


    /**
     * The type strings execPermissionRequestListener matches against to pick which listener list
     * to run.
     */
    private val TYPE_REQUEST = "request"
    private val TYPE_CONFIRM = "confirm"
    private val TYPE_COMPLETE = "complete"
    /**
     * Invokes every listener in the chosen list, in list order, on the calling thread. A type
     * other than the three constants matches no branch and does nothing.
     */
    override fun execPermissionRequestListener(
        type: String,
        permissions: UTSArray<String>
    ) {
        when (type) {
            TYPE_REQUEST -> {
                UTSAndroidV2Impl.permissionRequestFunc
                    .forEach {
                        it.invoke(permissions)
                    }
            }

            TYPE_CONFIRM -> {
                UTSAndroidV2Impl.permissionConfirmFunc
                    .forEach {
                        it.invoke(permissions)
                    }
            }

            TYPE_COMPLETE -> {
                UTSAndroidV2Impl.permissionRequestFinishedFunc
                    .forEach {
                        it.invoke(permissions)
                    }
            }
        }
    }

    /**
     * Refreshes the device default language from getAppContext() before reading it, so osLanguage
     * reflects the locale at call time.
     */
    override fun getLanguageInfo(context: Context): UTSJSONObject {
        LanguageUtil.updateDeviceDefLocalLanguage(getAppContext())
        val langInfo = UTSJSONObject()
        langInfo.set("appLanguage", LanguageUtil.getDeviceAppLanguage())
        langInfo.set("osLanguage", LanguageUtil.getDeviceDefLocalLanguage())
        return langInfo
    }

    /**
     * Only the user agent is filled; version and kernel are always empty strings.
     */
    override fun getWebViewInfo(context: Context): UTSJSONObject {
        val webviewInfo = UTSJSONObject()
        webviewInfo.set("ua", UniSDKEngine.getDefaultUerAgent())
        webviewInfo.set("version", "")
        webviewInfo.set("kernel", "")
        return webviewInfo
    }


    /**
     * Delegates entirely to AppUtil using the supplied context.
     */
    override fun getDeviceID(context: Context): String {
        return AppUtil.getDeviceId(context)
    }

    /**
     * Returns an empty string in every case.
     */
    override fun getOAID(): String {
        return ""
    }

    /**
     * A fixed string, unlike getUniCompilerVersion, which reads from the app resource.
     */
    override fun getInnerVersion(): String {
        return "15006"
    }

    override fun getUniCompilerVersion(): String {
        // Falls back to an empty string when the app has no resource or no compiler version.
        return UniAppManager.currentApp.appResource?.uniCompilerVersion ?: ""
    }

    override fun getUniRuntimeVersion(): String {
        return "5.24"
    }

    /**
     * Returns an empty string before the current app is initialized, so callers such as
     * getCurrentPage never touch currentApp too early.
     */
    override fun getAppId(): String {
        return if (UniAppManager.isCurrentAppInitialized) {
            UniAppManager.currentApp.appid
        } else {
            ""
        }
    }

    /**
     * Reads currentApp without the initialization check used by getAppId. Code and name are stored
     * as null when there is no app resource.
     */
    override fun getAppVersion(): UTSJSONObject {
        val appVersion = UTSJSONObject()
        val appResource = UniAppManager.currentApp.appResource
        appVersion.set("code", appResource?.versionCode)
        appVersion.set("name", UniAppManager.currentApp.appResource?.versionName)
        return appVersion
    }

    /**
     * True only when the calling thread is the main looper's thread.
     */
    override fun isUIThread(): Boolean {
        return Looper.getMainLooper().thread == Thread.currentThread()
    }


    override fun getAppName(): String {
        return UniAppManager.currentApp.appName
    }

    /**
     * Defaults to "light" when there is no app host or it reports no theme.
     */
    override fun getOsTheme(): String {
        return UniSDKEngine.getAppHost()?.osTheme ?: "light"
    }

    override fun getAppTheme(): String {
        return UniSDKEngine.getAppHost()?.appTheme ?: "light"
    }

    /**
     * Real screen pixels are divided by density and rounded up. For example, 1080 px at density
     * 2.75 gives ceil(392.7) = 393. With no Uni activity, both values are 0.
     */
    override fun getScreenInfo(): UTSJSONObject {
        val activity = getUniActivity()
        val density = getScale()
        val screenWidth = activity?.let {
            ceil((ViewUtils.getRealScreenWidth(it) / density))
        }?.toInt() ?: 0
        val screenHeight = activity?.let {
            ceil((ViewUtils.getRealScreenHeight(it) / density))
        }?.toInt() ?: 0
        return UTSJSONObject().apply {
            set("screenWidth", screenWidth)
            set("screenHeight", screenHeight)
        }
    }

    override fun getStatusBarHeight(): Int {
        // Requires a live Uni activity; the !! throws when none is available. initialize must run
        // before getStatusBarHeightPx is read.
        val activity = getUniActivity()!!
        NavigationBarHelper.initialize(activity)
        // Rounds to the nearest unit rather than up. For example, a 72 px status bar at density 3
        // gives 24.
        return (NavigationBarHelper.getStatusBarHeightPx() / getScale()).roundToInt()
    }

    /**
     * True only when the top page, looked up with typeAll true, is native and has a navigation
     * bar.
     */
    override fun isTitleNViewShow(): Boolean {
        return getCurrentPage()?.navigationBar != null
    }

    /**
     * False when there is no current native page or it has no tabs node.
     */
    override fun isTabBarShow(): Boolean {
        getCurrentPage()?.tabsNode?.let {
            return it.isTabBarVisible
        }
        return false
    }

    /**
     * Uses density from the real display metrics, so the user's font scale does not affect the
     * pixel-to-unit conversions in this class.
     */
    fun getScale(): Float {

        // The activity's window manager supplies the real metrics. Without an activity or window
        // manager, getRealMetrics is never called and the density of a fresh DisplayMetrics is
        // returned.
        val wm: WindowManager? = getUniActivity()?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager?
        val metrics = DisplayMetrics()
        wm?.defaultDisplay?.getRealMetrics(metrics)
        return metrics.density
    }

    override fun getWindowHeight(): Int {
        // Prefers the top page's own activity and falls back to the Uni activity; with neither,
        // the window height is 0.
        val activity: Activity = getTopPageActivity() ?: getUniActivity() ?: return 0
        val density = getScale()
        val isNavigationBarExist = ViewUtils.isNavigationBarExist(activity)
        val navigationBarHeight = ViewUtils.getNavigationBarHeight(activity, isNavigationBarExist)
        // Heights here are in density units and rounded up. For example, a 2400 px screen
        // with a 120 px navigation bar at density 3 gives ceil((2400 - 120) / 3) = 760. In
        // full screen the content view's own height is used, so the navigation bar is never
        // subtracted.
        var windowHeight: Int = if (NavigationBarHelper.isMultiWindowMode(activity)) {
            // In multi-window mode, the content view's measured height is used, so the result
            // follows the window's actual size rather than the screen's.
            val contentView = activity.findViewById<ViewGroup>(android.R.id.content)
            (ceil(contentView!!.height / density)).toInt()
        } else if (isTabBarShow()) {
            (ceil((ViewUtils.getRealScreenHeight(activity) - navigationBarHeight) / density)).toInt()
        } else {
            val currentPage = getCurrentPage()
            if (currentPage != null) {
                // A translucent three-button bar or the "gesture_indicator" mode keeps the full
                // real screen height, leaving the navigation bar height unsubtracted.
                if (currentPage.androidThreeButtonNavigationTranslucent || currentPage.navigationMode == "gesture_indicator") {
                    (ceil(ViewUtils.getRealScreenHeight(activity) / density)).toInt()
                } else {
                    (ceil((ViewUtils.getRealScreenHeight(activity) - navigationBarHeight) / density)).toInt()
                }
            } else {
                (ceil((ViewUtils.getRealScreenHeight(activity) - navigationBarHeight) / density)).toInt()
            }
        }

        // Already in density units. It needs a Uni activity even when the height above came from
        // the top page activity.
        val statusBarHeight = getStatusBarHeight()
        // Non-null assertions are reached only after isTabBarShow has confirmed that a page with a
        // tabs node exists. The bar height is truncated by toInt.
        val tabHeight = if (isTabBarShow()) getCurrentPage()!!.tabsNode!!.tabBarHeight.toInt() else 0
        // 当前选中的 tab 页面是否带有导航栏
        val getTabBarGoneTitle = object : ICallBack {
            override fun onCallBack(pType: Int, pArgs: Any?): Any? {
                // Resolves the selected tab's current item id through the page manager. A missing
                // id, a non-native page or a page without a navigation bar all yield false.
                this@UTSAndroidV2ImplInit.getCurrentPage()!!.tabsNode!!.currentItemId?.let { childId -> (UniAppManager.currentApp.pageManager!!.findPageById(childId) as? IUniNativePage)?.navigationBar?.let { return true } }
                return false
            }
        }
        // Each visible title bar counts as 44 units plus the status bar. For example, with tab bar
        // and title both shown, a selected tab with its own bar and a status bar of 24, the title
        // height is 44 + 24 + 44 = 112. A window of 760 with a tab height of 50 then gives 760 -
        // 112 - 50 = 598.
        val titleHeight = if (isTabBarShow()) {
            if (isTitleNViewShow()) {  // 两个都显示时
                44 + statusBarHeight + (if (getTabBarGoneTitle.onCallBack(0, null) as Boolean) 44 else 0)
            } else {  // 仅显示 TabBar 时
                if (getTabBarGoneTitle.onCallBack(0, null) as Boolean) 44 + statusBarHeight else 0
            }
        } else {
            if (isTitleNViewShow()) { // 仅显示 TitleNView 时
                44 + statusBarHeight
            } else {
                0
            }
        }
        // min returns windowHeight only when titleHeight plus tabHeight is negative; otherwise it
        // returns the plain difference.
        return min((windowHeight - titleHeight - tabHeight), windowHeight)
    }

    override fun getSafeAreaInsets(): UTSJSONObject {
        val safeAreaInsets = UTSJSONObject()
        //android 始终提供为 0
        safeAreaInsets.set("left", 0)
        safeAreaInsets.set("right", 0)
        safeAreaInsets.set("bottom", 0)
        // The top inset is the status bar height in density units, so it has the same
        // live-activity requirement as getStatusBarHeight.
        safeAreaInsets.set("top", getStatusBarHeight())
        return safeAreaInsets
    }

    override fun isUniAppX(): Boolean = true
    override fun getDomCoroutineDispatcher(): CoroutineDispatcher {
        // Hands out the DOM dispatcher owned by the SDK engine's queue manager, so work scheduled
        // on it joins that queue.
        return UniSDKEngine.getQueueManager().getDomCoroutineDispatcher()
    }

    override fun registerActivityCallback(callback: IUniActivityCallback, pageRoute: String?) {
        // Keyed by callback, so registering the same callback again replaces its page route. A
        // null route is stored as null.
        UTSAndroidV2Impl.doActivityCallbackMap[callback] = pageRoute
    }

    /**
     * Removes the callback's entry if present; pages routes for other callbacks are untouched.
     */
    override fun unRegisterActivityCallback(callback: IUniActivityCallback) {
        if (UTSAndroidV2Impl.doActivityCallbackMap
                .containsKey(callback)
        ) {
            UTSAndroidV2Impl.doActivityCallbackMap.remove(callback)
        }
    }

    override fun onOsThemeChanged(callback: (option: UTSJSONObject) -> Unit): Number {
        // The returned number identifies this registration and is what offOsThemeChanged expects.
        return UniAppThemeManager.onOsThemeChanged(callback)
    }

    override fun offOsThemeChanged(unRegisterId: Number) {
        return UniAppThemeManager.offOsThemeChanged(unRegisterId)
    }

    /**
     * The same registration-id scheme as the OS theme listeners, handled by UniAppThemeManager.
     */
    override fun onAppThemeChanged(callback: (theme: UTSJSONObject) -> Unit): Number {
        return UniAppThemeManager.onAppThemeChanged(callback)
    }

    override fun offAppThemeChanged(unRegisterId: Number) {
        return UniAppThemeManager.offAppThemeChanged(unRegisterId)
    }

    override fun setAppTheme(theme: String) {
        return UniAppThemeManager.setAppTheme(theme)
    }

    override fun getAppScheme(): String {
        return UniAppManager.currentApp.appScheme
    }

    override fun convertToNativeColor(color: String, defaultColor: Int): Int {
        // Parses the color string through ResourceUtils, which is handed defaultColor as the
        // fallback value.
        return ResourceUtils.getColor(color, defaultColor)
    }

    override fun convertToNativePx(value: String, defaultPx: Int): Int {
        // The default is passed as a Float and the converted result is truncated to Int.
        return UniUtil.value2px(value, defaultPx.toFloat()).toInt()
    }

    override fun getNavigationMode(): String {
        // Gives "unknown" when there is no current native page or it reports no mode.
        return getCurrentPage()?.navigationMode ?: "unknown"
    }
}
