/*
 * Hosts one uni-app instance for the launch activity and implements IAppDelegate mostly by
 * forwarding queries and lifecycle calls to the held app instance. initAppEngine must run first.
 * It records the app id, starts the debug server and the message loop, and builds the generated
 * config class by reflection. It then creates the UniAppInstance, registers this host with
 * UniAppManager and calls startApp, which queues the generated main(UniNativeApp) on the DOM
 * queue. While no instance is held, getters return null, empty values or "light", and key and back
 * events report false. destroyApp and clear drop the instance.
 */
package io.dcloud.animation

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper

import io.dcloud.transition.AppStartup
import io.dcloud.transition.AppLifecycleDispatcher
import io.dcloud.transition.KeyboardAdjuster
import io.dcloud.transition.UniAppInstance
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
import io.dcloud.uniapp.util.APKConfig
import io.dcloud.uniapp.util.AppTimeTrace
import io.dcloud.uniapp.util.EventDataHelper
import io.dcloud.uniapp.util.LogUtils
import io.dcloud.uniapp.util.NativeCrashManager
import io.dcloud.uniapp.util.PermissionUtils
import io.dcloud.uniapp.util.ReflectionUtils
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uniapp.util.WindowInsetsManager
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UniCallbackWrapper
import io.dcloud.uts.console

import java.lang.reflect.Method

import org.json.JSONArray

internal class AppEngineHost(val application: Application) : IAppDelegate {
	private val logTag = "UniAppEngineHost"

	/**
	 * Started with the launch intent in initAppEngine, then started again without arguments from
	 * onShow and handleIntent.
	 */
	private var launchHelper = DebugBootstrap(application)

	private var appInstance: IUniNativeApp? = null

	/**
	 * Empty until setAppid runs; clear resets it to empty, but destroyApp keeps it after using it
	 * to unregister from UniAppManager.
	 */
	private var appId: String = ""

	/**
	 * Cleared by onHide and destroyApp, so a scheme set from a launch Uri lasts only until the app
	 * goes to the background.
	 */
	private var appScheme: String = ""

	/**
	 * Kept so repeated calls to showLoadErrorDialog reuse one dialog; it is set back to null when
	 * OK is pressed.
	 */
	private var errorDialog: Dialog? = null

	/**
	 * Only stored here and never applied by this class; it is 0 until setNavigationBarColor is
	 * called.
	 */
	private var navigationBarColor = 0

	/**
	 * Records the framework start time, then runs the generated entry point on the DOM queue
	 * rather than on the caller's thread.
	 */
	private fun startApp(container: IUniNativeApp) {
		val timeInfo = AppTimeTrace.getAppTimeInfo(container.appid)
		timeInfo.uniFrameWorkInitStartTime = AppTimeTrace.getTimeMillis()
		val debug = APKConfig.DEBUG
		UniSDKEngine.queueManager.runOnDomQueue {
			// Runs before main so that the initializers configured in BuildConfig have run before
			// any app code.
			initUTSEasyCom(container.context)
			// A uni-app package p resolves to the class name p.IndexKt, which holds the Kotlin
			// top-level main function.
			val indexKtClassPath = "${UniUtil.getUniAppPackage(container.appid)}.IndexKt"
			try {
				val mainKt = Class.forName(indexKtClassPath)
				val mainFun = mainKt.getMethod("main", UniNativeApp::class.java)
				mainFun.setAccessible(true)
				// The receiver is null because a Kotlin top-level function compiles to a static
				// method.
				mainFun.invoke(null, container)
				// The end time is recorded only when main returns normally; both failure paths
				// leave it unset.
				timeInfo.uniFrameWorkInitAfterTime = AppTimeTrace.getTimeMillis()
			} catch (e: ClassNotFoundException) {
				logErrorMessage(debug, "Unable to load index Kotlin class")
				dispatchAppErrorEvent(e)
			} catch (e: Throwable) {
				e.printStackTrace()
				dispatchAppErrorEvent(e)
			}
		}
	}

	/**
	 * Posts Looper.loop() onto MainThreadHandler, so the loop runs nested inside a message. If any
	 * message throws, the error is dispatched and the loop is posted again, so message processing
	 * continues and the exception does not end the thread.
	 */
	internal fun startMessageLoop() {
		MainThreadHandler.post {
            try {
                Looper.loop()
            }catch (e: Throwable) {
                e.printStackTrace()
				this.dispatchAppErrorEvent(e)
                startMessageLoop()
            }
        }
	}

	/**
	 * The console copy is written only in debug builds; the stack trace is always printed.
	 */
	private fun logError(debug: Boolean, err: Throwable) {
		if (debug) {
			console.errorV1(err)
		}
		err.printStackTrace()
	}

	private fun logErrorMessage(debug: Boolean, message: String) {
		if (debug) {
			console.error(message)
		}
		LogUtils.e(message)
	}

	/**
	 * Shows nothing in release builds. The dialog cannot be cancelled, so its OK button is the
	 * only way to close it, and that button also finishes the activity.
	 */
	private fun showLoadErrorDialog(activity: Activity) {
		if (APKConfig.DEBUG) {
			if (errorDialog == null) {
				errorDialog = AlertDialog.Builder(activity).setMessage(R.string.uniappx_app_load_error_tips)
					.setPositiveButton(android.R.string.ok) { _: DialogInterface?, _: Int ->
						activity.finish()
						errorDialog?.dismiss()
						errorDialog = null
					}.create()
				errorDialog?.setCancelable(false)
			}
			errorDialog?.show()
		}
	}

	/**
	 * 加载 AOLFeature 模块（如果存在）
	 * 通过反射加载
	 */
	private fun loadAOLFeature(container: IUniNativeApp, activity: Activity) {
		// Any exception, including a missing class, is swallowed, so the feature is optional. The
		// class needs a no-arg constructor and a declared load(IUniNativeApp, Activity).
		try {
			val aolFeatureClass = Class.forName("io.dcloud.uniapp.splash.AOLFeature")
			val loadMethod = aolFeatureClass.getDeclaredMethod(
				"load",
				IUniNativeApp::class.java,
				Activity::class.java
			)
			val instance = aolFeatureClass.newInstance()
			loadMethod.invoke(instance, container, activity)
		} catch (e: Exception) {
			// 忽略异常
		}
	}

    /**
     * Reads the static string field UTSEasyCom from the app's BuildConfig as a JSON array of
     * {"class","method"} objects. For each object it creates the class with its no-arg constructor
     * and calls the named no-arg method, for example {"class":"a.B","method":"init"} runs
     * a.B().init(). A failing entry is logged and the loop goes on; a missing field is logged only
     * at info level.
     */
    private fun initUTSEasyCom(context: Context) {
        try {
            val cls = Class.forName("${context.packageName}.BuildConfig")
            val field = cls.getField("UTSEasyCom")
            val configs = JSONArray((field.get(null)?.toString()))
            for (index in 0 until configs.length()) {
                try {
                    val config = configs.getJSONObject(index)
                    val className = config.getString("class")
                    val methodName = config.getString("method")
                    val cls = Class.forName(className)
                    val method: Method = cls.getDeclaredMethod(methodName)
                    val instance = cls.newInstance()
                    method.invoke(instance)
                } catch (e: Exception) {
                    LogUtils.e("initUTSEasyCom error: ${e.message}")
                }
            }
        } catch (e: NoSuchFieldException) {
            LogUtils.i("initUTSEasyCom NoSuchFieldException: ${e.message}")
        } catch (e: Exception) {
            e.printStackTrace()
        }
	}

	override fun getAppid(): String {
		return appId
	}

	internal fun setAppid(value: String) {
		appId = value
	}

	override fun getAppConfig(): AppConfig? {
		return appInstance?.appConfig
	}

	override fun getAppScheme(): String {
		return appScheme
	}

	override fun setAppScheme(value: String) {
		appScheme = value
	}

	/**
	 * Times the whole engine setup and looks for the generated config class named with the suffix
	 * .UniAppConfig under the app package.
	 */
	internal fun initAppEngine(instance: AppLaunchActivity, appid: String) {
		AppTimeTrace.getAppTimeInfo(appid).appEngineInitStartTime = System.currentTimeMillis()
		launchHelper.startDebugServer(appid, instance.intent)
		AppStartup.setup(instance.application)
		setAppid(appid)
		UniSDKEngine.initUTSHooksClassArray(instance.application)
		// 启动消息循环
		startMessageLoop()
		// 初始化应用信息
		val configPath = "${UniUtil.getUniAppPackage(appid)}.${"UniAppConfig"}"
		val instanceConfig = ReflectionUtils.newInstance(configPath)
		// If no AppConfig is found, this host is still registered with UniAppManager but holds no
		// instance, and the debug-only error dialog is shown.
		if (instanceConfig != null && instanceConfig is AppConfig) {
			val config = instanceConfig
			CrashHandler.install(instance.application, config)
			// 设置线程执行路线
            UniSDKEngine.queueManager.setSingleThread(config.singleThread)
			// 初始化Dex动态加载相关
			val loadDexInfo = instance.intent.getStringExtra("load_dex_direct_info")
            // Extras are removed after they are read, so later readers of this intent do not see
            // them.
            instance.intent.removeExtra("load_dex_direct_info")
			// The string extra is parsed as a boolean and defaults to false.
			APKConfig.AUTO_TEST = UniUtil.getBoolean(instance.intent.getStringExtra("autoTest"), false)
            if (APKConfig.AUTO_TEST) {
                AutoTestTask().start()
            }
			instance.intent.removeExtra("autoTest") // 删除Extra中的参数
			appInstance = UniAppInstance(application, appid, config, loadDexInfo)
			appInstance!!.setOsTheme(instance.getPageTheme())
			// getActivityManager depends on appInstance, so the instance is assigned before the
			// launch activity is pushed and set as the top activity.
			UniAppManager.insetApp(this)
			getActivityManager()?.pushActivity(instance)	// 将Launch添加到堆管理里面
			getActivityManager()?.setTopActivity(instance)
            // 加载 AOLFeature（如果已集成）
            loadAOLFeature(appInstance!!, instance)
			// The activity gets the instance before main is queued on the DOM queue.
			instance.onLoadAppReady(appInstance!!)
			UniAppThemeManager.init()
            WindowInsetsManager.init(instance)
			startApp(appInstance!!)
			CrashHandler.scheduleUpload(application)
		} else {
			UniAppManager.insetApp(this)
			LogUtils.e(logTag, "Failed to initialize the resource to find the application")
			showLoadErrorDialog(instance)
		}
		AppTimeTrace.getAppTimeInfo(appid).appEngineInitAfterTime = System.currentTimeMillis()
	}

	/**
	 * If the app has registered an onError listener, the error goes only to that listener;
	 * otherwise, or when no instance exists, it is logged.
	 */
	override fun dispatchAppErrorEvent(err: Throwable) {
		val debug = APKConfig.DEBUG
		if (appInstance?.appEventHelper?.containsEvent("onError") == true) {
			appInstance?.appEventHelper?.dispatchError(err)
		} else {
			logError(debug, err)
		}
	}

	/**
	 * The destroy state event is dispatched while the instance is still held, and the instance is
	 * closed before it is dropped and unregistered by app id.
	 */
	internal fun destroyApp() {
		AppLifecycleDispatcher.dispatchStateChanged(AppLifecycleDispatcher.AppStateEvent.onAppDestroy)
		appInstance?.onClosed()
		appInstance = null
        setAppScheme("")
		UniAppManager.remove(getAppid())
		UniAppThemeManager.clear()
        KeyboardAdjuster.instance!!.resetInternal()
        UTSAndroid.unRegisterPrivacyAgreeAllListener()
	}

	/**
	 * Each time the app comes to the foreground, this restarts the debug server and checks the SDK
	 * version.
	 */
	override fun onShow() {
		AppLifecycleDispatcher.dispatchStateChanged(AppLifecycleDispatcher.AppStateEvent.onAppResume)
		appInstance?.onShow()
		launchHelper.startDebugServer()
		launchHelper.checkSdkVersion(getAppid())
	}

	/**
	 * The pause event and the scheme reset happen only while an instance exists.
	 */
	override fun onHide() {
		if (appInstance != null) {
			AppLifecycleDispatcher.dispatchStateChanged(AppLifecycleDispatcher.AppStateEvent.onAppPause)
			appInstance?.onHide()
            setAppScheme("")
		}
	}

	override fun getAppName(): String {
		return appInstance?.appConfig?.name ?: ""
	}

	override fun getOsTheme(): String {
		return appInstance?.getOsTheme() ?: "light"
	}

	override fun getAppTheme(): String {
		return appInstance?.getAppTheme() ?: "light"
	}

	override fun setAppTheme(value: String) {
		appInstance?.setAppTheme(value)
	}

	override fun getPageManager(): IUniNativePageManager? {
		return appInstance?.pageManager
	}

	override fun getAppResource(): UniAppResource? {
		return appInstance?.appResource
	}

	override fun getAppContext(): Context? {
		return appInstance?.context
	}

	/**
	 * Returns null unless the held instance is a UniAppInstance, so the calls that use the ?.
	 * operator on it in initAppEngine are skipped in that case.
	 */
	override fun getActivityManager(): UniActivityManager? {
		return (appInstance as? UniAppInstance)?.activityManager
	}

	/**
	 * When no instance exists, a new empty map is returned on every call.
	 */
	override fun getFonts(): Map<*, *> {
		return appInstance?.fonts ?: mutableMapOf<String, Any>()
	}

	override fun getNavigationBarColor(): Int {
		return navigationBarColor
	}

	override fun setNavigationBarColor(color: Int) {
		navigationBarColor = color
	}

	override fun findPageAllById(pageId: String): IUniNativePage? {
		return appInstance?.pageManager?.findPageById(pageId) as IUniNativePage?
	}

	/**
	 * Returns null if the page is not found; otherwise the page's document is cast to
	 * IUniNativeDocument before the lookup.
	 */
	override fun findNodeAllById(pageId: String, nodeId: String): IUniNativeElement? {
		return appInstance?.pageManager?.findPageById(pageId)?.let {
			(it.document as IUniNativeDocument).getNativeElementById(nodeId)
		}
	}

	override fun addEventListener(event: String, callback: (Any?) -> Unit): UniCallbackWrapper? {
		return appInstance?.addEventListener(event, callback)
	}

	override fun onBackPressed(): Boolean {
		AppLifecycleDispatcher.dispatchStateChanged(AppLifecycleDispatcher.AppStateEvent.onAppBackPressed)
		return appInstance?.onBackPressed() == true
	}

	override fun clear() {
		appInstance = null
		setAppid("")
	}

	/**
	 * Sends the activity report, Base64-encoded, to NativeCrashManager only when it is neither
	 * empty nor "{}", then quits the instance. Nothing happens when no instance is held.
	 */
	override fun quit() {
		appInstance?.also {
			val activityReport = ActivityReport.report(it.context)
			if (activityReport != "" && activityReport != "{}") {
				NativeCrashManager.commitCRCheck(application, ActivityReport.encryptToBase64(activityReport))
			}
			it.quit()
		}
	}

	internal fun handleIntent(intent: Intent?, activity: Activity) {
		launchHelper.startDebugServer()
	}

	internal fun onPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		PermissionUtils.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
	}

	/**
	 * Wraps the key code in event data and returns false when no instance or no key event helper
	 * exists.
	 */
	override fun onKeyDown(keyCode: Int): Boolean {
		var event = EventDataHelper.getKeyEventData("onKeyDown", keyCode)
		return appInstance?.keyEventHelper?.dispatchEvent(event.type, event) ?: false
	}

	override fun onKeyUp(keyCode: Int): Boolean {
		var event = EventDataHelper.getKeyEventData("onKeyUp", keyCode)
		return appInstance?.keyEventHelper?.dispatchEvent(event.type, event) ?: false
	}

	override fun isActivate(): Boolean {
		return appInstance != null
	}

	override fun onKeyLongPress(keyCode: Int): Boolean {
		var event = EventDataHelper.getKeyEventData("onKeyLongPress", keyCode)
		return appInstance?.keyEventHelper?.dispatchEvent(event.type, event) ?: false
	}

    /**
     * Queued on the DOM queue so the page close runs in order with other DOM work.
     */
    fun closePageAsync(pageId: String, pageUrl: String) {
        UniSDKEngine.queueManager.runOnDomQueue {
            appInstance?.pageManager?.onPageClose(pageId, pageUrl)
        }
    }

    /**
     * A null Uri leaves the current scheme unchanged.
     */
    fun setAppSchemeFromUri(uri: Uri?) {
        uri?.also {
            setAppScheme(it.toString())
        }
    }
}
