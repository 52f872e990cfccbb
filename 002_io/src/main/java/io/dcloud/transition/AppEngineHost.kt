/*
 * Hosts one uni-app instance for the process and implements IAppDelegate, mostly by forwarding
 * queries and lifecycle calls to the current nativeApp and falling back to defaults when none is
 * loaded. launchEngine drives startup: it records timing and session data, starts the guarded
 * main-thread loop, loads the app's generated UniAppConfig by reflection, builds a UniAppInstance,
 * registers this host with UniAppManager and finally calls launchApp. launchApp runs the app's
 * generated main entry on the DOM queue. Failures from startup, the message loop and the entry
 * point all go through dispatchAppErrorEvent, which prefers the app's own onError listeners.
 * destroyApp and clear drop the app instance, and only clear also empties the appid.
 */
package io.dcloud.transition

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper

import io.dcloud.uniapp.R
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.AppConfig
import io.dcloud.uniapp.appframe.IAppDelegate
import io.dcloud.uniapp.appframe.IUniNativeApp
import io.dcloud.uniapp.appframe.IUniNativePage
import io.dcloud.uniapp.appframe.IUniNativePageManager
import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.appframe.UniAppResource
import io.dcloud.uniapp.appframe.UniAppThemeManager
import io.dcloud.uniapp.appframe.activity.AppLaunchActivity
import io.dcloud.uniapp.appframe.activity.UniActivityManager
import io.dcloud.uniapp.dom.IUniNativeDocument
import io.dcloud.uniapp.runtime.IUniNativeElement
import io.dcloud.uniapp.runtime.UniNativeApp
import io.dcloud.uniapp.runtime.UniNativePage
import io.dcloud.uniapp.util.APKConfig
import io.dcloud.uniapp.util.AppTimeTrace
import io.dcloud.uniapp.util.EventDataHelper
import io.dcloud.uniapp.util.LogUtils
import io.dcloud.uniapp.util.PermissionUtils
import io.dcloud.uniapp.util.ReflectionUtils
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uniapp.util.WindowInsetsManager
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UniCallbackWrapper
import io.dcloud.uts.console

import java.lang.reflect.Method

import org.json.JSONArray

/**
 * Built with the Application, whose context is handed to the session tracker, the UniAppInstance
 * and the crash upload rather than any Activity.
 */
class AppEngineHost(context: Application) : IAppDelegate {

    private val appContext: Application = context;
    private val engineTag = "UniAppEngineHost"
    /**
     * Null until launchEngine has loaded a valid config, and again after destroyApp or clear;
     * isActivate reports exactly this, and most delegate methods return defaults while it is null.
     */
    private var nativeApp: IUniNativeApp? = null
    private var sessionTracker = AppSessionTracker(appContext)
    /**
     * Set in launchEngine before the config lookup, so getAppid answers even when loading fails;
     * only clear resets it to empty.
     */
    private var appid = ""
    /**
     * Holds the URI string the app was opened with; onHide of an active app and destroyApp empty
     * it.
     */
    private var appScheme = ""
    /**
     * Kept between calls to showLoadErrorDialog, so repeated failures show the same dialog instead
     * of stacking new ones; it is nulled only when OK is tapped.
     */
    private var errorDialog: Dialog? = null

    /**
     * Plain storage for the delegate getter and setter; it starts at 0 and neither destroyApp nor
     * clear resets it.
     */
    private var navigationBarColor: Int = 0


    /**
     * Posts its work to the DOM queue, so it returns before app code starts. EasyCom registrations
     * run first, then the app's top-level main function, reached through its file class IndexKt in
     * the app's package and invoked with a null receiver because it compiles to a static method.
     * The after-init timestamp is recorded only when main returns normally; a missing class is
     * logged as such, and both failure paths report through dispatchAppErrorEvent.
     */
    fun launchApp(app: IUniNativeApp) {
        val appTimeTrace = AppTimeTrace.getAppTimeInfo(app.appid)
        appTimeTrace.uniFrameWorkInitStartTime = AppTimeTrace.getTimeMillis()
        val isDebug = APKConfig.DEBUG
        UniSDKEngine.queueManager.runOnDomQueue {
            initUTSEasyCom(app.context)
            // 通过反射调用应用的 IndexKt.main 入口
            val aoi = "${UniUtil.getUniAppPackage(app.appid)}.IndexKt"
            try {
                val clazz = Class.forName(aoi)
                val appMainFun = clazz.getMethod("main", UniNativeApp::class.java)
                appMainFun.isAccessible = true
                appMainFun.invoke(null, app)
                appTimeTrace.uniFrameWorkInitAfterTime = AppTimeTrace.getTimeMillis()
            }catch (e: ClassNotFoundException){
                logErrorMessage(isDebug, "Unable to load index Kotlin class")
                dispatchAppErrorEvent(e)
            } catch (e: Throwable) {
                e.printStackTrace()
                dispatchAppErrorEvent(e)
            }
        }
    }

    // 在主线程运行消息循环，出现异常时分发错误并重新进入循环
    fun startMessageLoop() {
        // Because this runs as a posted message, Looper.loop() nests inside the main looper, so an
        // exception from any later main-thread message unwinds to this catch instead of ending the
        // process; the recursive call then posts a new nested loop.
        MainThreadHandler.post {
            try {
                Looper.loop()
            } catch (e: Throwable) {
                e.printStackTrace()
                dispatchAppErrorEvent(e)
                startMessageLoop()
            }
        }
    }

    /**
     * Fallback of dispatchAppErrorEvent when the app has no onError listener; the stack trace is
     * printed in every build, the console copy only in debug builds.
     */
    fun printError(
        isDebug: Boolean,
        e: Throwable
    ) {
        // 如果当前是调试模式，调用console.errorV1打印错误日志
        if (isDebug) {
            console.errorV1(e)
        }
        // 打印错误栈信息
        e.printStackTrace()
    }

    fun logErrorMessage(isDebug: Boolean, message: String) {
        // 如果当前为调试模式
        if (isDebug) {
            // 使用控制台错误模式打印信息
            console.error(message)
        }
        // 使用 LogUtils.e 记录错误信息
        LogUtils.e(message)
    }

    /**
     * Release builds return without any UI. Tapping OK finishes the activity and discards the
     * dialog, and setCancelable(false) leaves that button as the only way to close it.
     */
    fun showLoadErrorDialog(activity: Activity) {
        if (!APKConfig.DEBUG) {
            return
        }
        if (errorDialog == null) {
            errorDialog = AlertDialog.Builder(activity)
                .setMessage(R.string.uniappx_app_load_error_tips)
                .setPositiveButton(android.R.string.ok) { dialog, which ->
                    activity.finish()
                    errorDialog?.dismiss()
                    errorDialog = null
                }.create()
            errorDialog?.setCancelable(false)
        }
        errorDialog?.show()

    }

    /**
     * Looks up the optional AOLFeature class by name and calls load(app, activity) on a fresh
     * instance; if the class or method is absent, or load throws, the exception is dropped and
     * launch continues.
     */
    fun loadAOLFeature(app: IUniNativeApp, activity: Activity) {
        try {
            val aolClz = Class.forName("io.dcloud.uniapp.splash.AOLFeature")
            val aolLoadMethod: Method = aolClz.getDeclaredMethod(
                "load",
                IUniNativeApp::class.java,
                Activity::class.java
            )
            aolLoadMethod.invoke(aolClz.newInstance(), app, activity)
        } catch (e: Exception) {

        }
    }

    /**
     * Reads the static UTSEasyCom field of the host package's BuildConfig as a JSON array of
     * objects with class and method names. For each entry it creates the class through its
     * no-argument constructor and invokes the named no-argument method on it. A missing field is
     * only logged at info level; any other exception ends the loop, so later entries are skipped.
     */
    fun initUTSEasyCom(context: Context) {
        try {
            val cls = Class.forName("${context.getPackageName()}.BuildConfig")
            val utsEasyCom = cls.getField("UTSEasyCom")

            val easyComList = utsEasyCom.get(null)?.toString()
            val jsonArray = JSONArray(easyComList)

            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                val className = jsonObject.getString("class")
                val methodName = jsonObject.getString("method")
                Class.forName(className).apply {
                    val method = this.getDeclaredMethod(methodName)
                    method.invoke(this.newInstance())
                }
            }
        } catch (e: NoSuchFieldException) {
            LogUtils.i("initUTSEasyCom NoSuchFieldException: " + e.message)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs on the same DOM queue that launchApp uses for the app entry; nothing happens when no
     * app is loaded.
     */
    fun closePageById(pageId: String, pageUrl: String) {
        UniSDKEngine.queueManager.runOnDomQueue {
            nativeApp?.pageManager?.onPageClose(pageId, pageUrl)
        }
    }

    override fun getAppid(): String {
        return appid
    }

    override fun getAppConfig(): AppConfig? {
        return nativeApp?.appConfig
    }

    override fun getAppScheme(): String {
        return appScheme
    }

    override fun setAppScheme(scheme: String) {
        appScheme = scheme
    }

    /**
     * When nativeApp is null, the onError check yields false, so the cause is printed via
     * printError.
     */
    override fun dispatchAppErrorEvent(cause: Throwable) {
        val isDebug = APKConfig.DEBUG
        if (nativeApp?.appEventHelper?.containsEvent("onError")?:false) {
            nativeApp?.appEventHelper?.dispatchError(cause)
        } else {
            printError(isDebug, cause);
        }
    }

    /**
     * The global resume state is dispatched before the app's own onShow, and the session is
     * tracked after it on every show.
     */
    override fun onShow() {
        AppLifecycleDispatcher.dispatchStateChanged(AppLifecycleDispatcher.AppStateEvent.onAppResume)
        nativeApp?.onShow()
        sessionTracker.track()
    }

    /**
     * Does nothing when no app is loaded, so a host that never launched dispatches no pause and
     * keeps its scheme.
     */
    override fun onHide() {
        if (nativeApp != null) {
            AppLifecycleDispatcher.dispatchStateChanged(AppLifecycleDispatcher.AppStateEvent.onAppPause)
            nativeApp?.onHide()
            appScheme = ""
        }

    }

    /**
     * Unlike clear, this notifies destroy listeners and the app, and removes the host from
     * UniAppManager under the appid, which is kept. Theme state, the keyboard adjuster and the
     * privacy listener are also reset.
     */
    fun destroyApp() {
        AppLifecycleDispatcher.dispatchStateChanged(AppLifecycleDispatcher.AppStateEvent.onAppDestroy)
        nativeApp?.onClosed()
        nativeApp = null
        appScheme = ""
        UniAppManager.remove(getAppid())
        UniAppThemeManager.clear()
        KeyboardAdjuster.instance?.resetInternal()
        UTSAndroid.unRegisterPrivacyAgreeAllListener()
    }

    override fun getAppName(): String {
        return nativeApp?.appConfig?.name ?: ""
    }

    override fun getOsTheme(): String {
        return nativeApp?.getOsTheme() ?: "light"
    }

    override fun getAppTheme(): String {
        return nativeApp?.getAppTheme() ?: "light"
    }

    override fun setAppTheme(value: String) {
        nativeApp?.setAppTheme(value)
    }

    override fun getPageManager(): IUniNativePageManager? {
        return nativeApp?.pageManager
    }

    override fun getAppResource(): UniAppResource? {
        return nativeApp?.appResource
    }

    override fun getAppContext(): Context? {
        return nativeApp?.context
    }

    /**
     * Only a UniAppInstance has an activity manager; any other IUniNativeApp, or no app at all,
     * yields null.
     */
    override fun getActivityManager(): UniActivityManager? {
        return (nativeApp as? UniAppInstance)?.activityManager
    }

    /**
     * Returns a new empty map when no app is loaded.
     */
    override fun getFonts(): Map<*, *> {
        return nativeApp?.fonts ?: mutableMapOf<String, String>()
    }

    override fun getNavigationBarColor(): Int {
        return navigationBarColor
    }

    override fun setNavigationBarColor(color: Int) {
        navigationBarColor = color
    }

    override fun findPageAllById(pageId: String): IUniNativePage? {
        return nativeApp?.pageManager?.findPageById(pageId) as? IUniNativePage
    }

    /**
     * Returns null when the page is not found; the page's document is cast with as, which throws
     * ClassCastException if it is not an IUniNativeDocument.
     */
    override fun findNodeAllById(pageId: String, nodeId: String): IUniNativeElement? {
        val page: UniNativePage? = nativeApp?.pageManager?.findPageById(pageId)
        if (page != null) {
            val document = page.document as IUniNativeDocument
            return document.getNativeElementById(nodeId)
        }
        return null
    }

    override fun addEventListener(event: String, callback: (Any) -> Unit): UniCallbackWrapper? {
        return nativeApp?.addEventListener(event, callback)
    }

    /**
     * The back-press state is dispatched even without an app; false means the press was not
     * consumed or no app is loaded.
     */
    override fun onBackPressed(): Boolean {
        AppLifecycleDispatcher.dispatchStateChanged(AppLifecycleDispatcher.AppStateEvent.onAppBackPressed)
        return nativeApp?.onBackPressed() ?: false

    }

    /**
     * Lighter than destroyApp: it drops the app and empties appid, with no lifecycle events and no
     * removal from UniAppManager.
     */
    override fun clear() {
        nativeApp = null
        setAppid("")
    }

    override fun quit() {
        nativeApp?.quit()
    }

    fun onAppIntentReady(intent: Intent?, activity: Activity) {
        sessionTracker.track()
    }

    fun dispatchPermissionResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        PermissionUtils.onRequestPermissionsResult(
            activity,
            requestCode,
            permissions,
            grantResults
        )
    }

    /**
     * The == true comparison turns a null result, from a missing app or key helper, into false,
     * meaning the key was not handled; onKeyUp and onKeyLongPress work the same way.
     */
    override fun onKeyDown(keyCode: Int): Boolean {
        val event =
            EventDataHelper.getKeyEventData("onKeyDown", keyCode)
        return nativeApp?.keyEventHelper?.dispatchEvent(event.type, event) == true
    }

    override fun onKeyUp(keyCode: Int): Boolean {
        val event =
            EventDataHelper.getKeyEventData("onKeyUp", keyCode)
        return nativeApp?.keyEventHelper?.dispatchEvent(event.type, event) == true
    }

    fun setAppid(id: String) {
        appid = id
    }

    override fun isActivate(): Boolean {
        return nativeApp != null;
    }

    override fun onKeyLongPress(keyCode: Int): Boolean {
        val event =
            EventDataHelper.getKeyEventData("onKeyLongPress", keyCode)
        return nativeApp?.keyEventHelper?.dispatchEvent(event.type, event) == true
    }

    /**
     * Entry point from AppLaunchActivity, and the order matters. appid is set before the config
     * lookup, so the host is registered under it even on failure, and the message loop starts
     * before any app code runs. If UniAppConfig cannot be instantiated as an AppConfig, the host
     * is registered with no app, a debug-only dialog is shown and the method returns. Otherwise
     * nativeApp must be assigned before getActivityManager, which reads it, and launchApp comes
     * last, so main runs only after the activity, theme and insets are set up.
     */
    fun launchEngine(activity: AppLaunchActivity, appId: String) {
        val appTimeTrace = AppTimeTrace.getAppTimeInfo(appId)
        appTimeTrace.appEngineInitStartTime = System.currentTimeMillis()
        sessionTracker.track(appId, (activity as Activity).intent)
        AppStartup.setup((activity as Activity).application)
        this.setAppid(appId);
        UniSDKEngine.initUTSHooksClassArray((activity as Activity).application)
        startMessageLoop()
        val appConfigClz = "${UniUtil.getUniAppPackage(appId)}.UniAppConfig"
        val config = ReflectionUtils.newInstance(appConfigClz)
        if (config == null || config !is AppConfig) {
            UniAppManager.insetApp(this)
            LogUtils.e(engineTag, "Failed to initialize the resource to find the application");
            showLoadErrorDialog(activity)
            appTimeTrace.appEngineInitAfterTime = System.currentTimeMillis()
            return
        } else {
            CrashHandler.install((activity as Activity).application, config);
            // The config's singleThread setting fixes the queue mode before launchApp posts any
            // work to the DOM queue.
            UniSDKEngine.queueManager.setSingleThread(config.singleThread)
        }

        // Both launch extras are removed once read, so later readers of the same intent will not
        // find them; autoTest is parsed from a string and defaults to false.
        val loadDexDirectInfo =
            (activity as Activity).intent.getStringExtra("load_dex_direct_info")
        (activity as Activity).intent.removeExtra("load_dex_direct_info")
        val autoTestFlag =
            UniUtil.getBoolean(
                (activity as Activity).intent.getStringExtra("autoTest"),
                false
            )
        APKConfig.AUTO_TEST = autoTestFlag
        (activity as Activity).intent.removeExtra("autoTest")

        val app =
            UniAppInstance(
                appContext,
                appid,
                config,
                loadDexDirectInfo
            )
        nativeApp = app

        app.setOsTheme(activity.getPageTheme())

        UniAppManager.insetApp(this)

        getActivityManager()?.pushActivity(activity)
        getActivityManager()?.setTopActivity(activity)

        loadAOLFeature(nativeApp!!, activity)

        activity.onLoadAppReady(nativeApp!!)

        UniAppThemeManager.init()
        WindowInsetsManager.init(activity)
        launchApp(nativeApp!!)

        CrashHandler.scheduleUpload(
            appContext);

        appTimeTrace.appEngineInitAfterTime = System.currentTimeMillis()
    }

    /**
     * A null uri leaves the current scheme unchanged rather than clearing it.
     */
    fun setAppSchemeFromUri(uri: Uri?) {
        uri?.let { setAppScheme(it.toString()) }
    }
}
