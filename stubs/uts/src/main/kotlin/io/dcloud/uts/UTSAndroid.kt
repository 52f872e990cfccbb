// Stands in for the runtime library's Android platform facade: UTSAndroid hands its calls to the IUTSAndroid the
// app registers (the project's own implementation); plus the interfaces the project implements for it.
package io.dcloud.uts

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import kotlinx.coroutines.CoroutineDispatcher

interface IUTSAndroid {
    fun getAppContext(): Context?
    fun getUniActivity(): Activity?
    fun getTopPageActivity(): Activity?
    fun getTopPageView(): View?
    fun getResourcePath(resourceName: String): String
    fun convert2AbsFullPath(relativePath: String): String
    fun isUniMp(): Boolean
    fun quitApp()

    fun onAppTrimMemory(callback: (level: Number) -> Unit)
    fun offAppTrimMemory(callback: ((Number) -> Unit)?)
    fun onAppActivityDestroy(callback: () -> Unit)
    fun offAppActivityDestroy(callback: (() -> Unit)?)
    fun onAppConfigChange(callback: (config: UTSJSONObject) -> Unit)
    fun offAppConfigChange(callback: ((config: UTSJSONObject) -> Unit)?)
    fun onAppActivityPause(callback: () -> Unit)
    fun offAppActivityPause(callback: (() -> Unit)?)
    fun onAppActivityResume(callback: () -> Unit)
    fun offAppActivityResume(callback: (() -> Unit)?)
    fun onAppActivityStop(callback: () -> Unit)
    fun offAppActivityStop(callback: () -> Unit)
    fun onAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit)
    fun offAppActivityResult(callback: ((requestCode: Int, resultCode: Int, data: Intent?) -> Unit)?)
    fun onAppActivityBack(callback: () -> Unit)
    fun offAppActivityBack(callback: (() -> Unit)?)
    fun onAppActivityRequestPermissionsResult(callback: (requestCode: Int, permissions: UTSArray<String>, grantResults: UTSArray<Number>) -> Unit)
    fun offAppActivityRequestPermissionsResult(callback: ((requestCode: Int, permissions: UTSArray<String>, grantResults: UTSArray<Number>) -> Unit)?)

    fun onPermissionRequest(listener: (permissions: UTSArray<String>) -> Unit)
    fun onPermissionConfirm(listener: (permissions: UTSArray<String>) -> Unit)
    fun onPermissionComplete(listener: (permissions: UTSArray<String>) -> Unit)
    fun offPermissionRequest(listener: (permissions: UTSArray<String>) -> Unit)
    fun offPermissionConfirm(listener: (permissions: UTSArray<String>) -> Unit)
    fun offPermissionComplete(listener: (permissions: UTSArray<String>) -> Unit)
    fun execPermissionRequestListener(type: String, permissions: UTSArray<String>)

    fun getLanguageInfo(context: Context): UTSJSONObject
    fun getWebViewInfo(context: Context): UTSJSONObject
    fun getDeviceID(context: Context): String
    fun getOAID(): String
    fun getInnerVersion(): String
    fun getUniCompilerVersion(): String
    fun getUniRuntimeVersion(): String
    fun getAppId(): String
    fun getAppVersion(): UTSJSONObject

    /** Whether the caller runs on the main (UI) thread. */
    fun isUIThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()
    fun getAppName(): String
    fun getOsTheme(): String
    fun getAppTheme(): String
    fun getScreenInfo(): UTSJSONObject
    fun getStatusBarHeight(): Int
    fun isTitleNViewShow(): Boolean
    fun isTabBarShow(): Boolean
    fun getWindowHeight(): Int
    fun getSafeAreaInsets(): UTSJSONObject
    fun isUniAppX(): Boolean
    fun getDomCoroutineDispatcher(): CoroutineDispatcher

    fun registerActivityCallback(callback: IUniActivityCallback, pageRoute: String?)
    fun unRegisterActivityCallback(callback: IUniActivityCallback)

    fun onOsThemeChanged(callback: (option: UTSJSONObject) -> Unit): Number
    fun offOsThemeChanged(unRegisterId: Number)
    fun onAppThemeChanged(callback: (theme: UTSJSONObject) -> Unit): Number
    fun offAppThemeChanged(unRegisterId: Number)
    fun setAppTheme(theme: String)

    fun getAppScheme(): String
    fun convertToNativeColor(color: String, defaultColor: Int): Int
    fun convertToNativePx(value: String, defaultPx: Int): Int
    fun getNavigationMode(): String
}

/** Tag of the activity-callback objects given to registerActivityCallback. */
interface IUniActivityCallback

/** An app-start hook, loaded by class name and called with the Application. */
interface UTSAndroidHookProxy {
    fun onCreate(application: Application)
}

object UTSAndroid {
    private var impl: IUTSAndroid? = null
    private val launchOptions = UTSJSONObject()
    private var privacyAgree: Boolean? = null
    private val privacyAgreeListeners = ArrayList<(Boolean) -> Unit>()
    internal val providers = LinkedHashMap<String, LinkedHashMap<String, String>>()

    private const val PRIVACY_PREFS = "uts_privacy"
    private const val PRIVACY_KEY = "privacy_agree"

    private fun impl(): IUTSAndroid = impl ?: throw IllegalStateException("UTSAndroid: no IUTSAndroid registered (setUtsAndroid)")

    fun setUtsAndroid(impl: IUTSAndroid) {
        this.impl = impl
    }

    fun getAppContext(): Context? = impl?.getAppContext()

    fun getStatusBarHeight(): Int = impl().getStatusBarHeight()

    fun getAppTheme(): String = impl().getAppTheme()

    fun getOsTheme(): String = impl().getOsTheme()

    fun onAppThemeChanged(callback: (UTSJSONObject) -> Unit): Number = impl().onAppThemeChanged(callback)

    fun offAppThemeChanged(id: Number) = impl().offAppThemeChanged(id)

    fun getAppId(): String = impl().getAppId()

    fun getDeviceID(context: Context): String = impl().getDeviceID(context)

    /** The options the app was launched with ("appScheme": the link that opened or last showed it, from the IUTSAndroid); never null. */
    fun getAppLaunchOptions(): UTSJSONObject = launchOptions.apply { set("appScheme", impl?.getAppScheme()) }

    /** The persisted privacy-consent flag. */
    fun isPrivacyAgree(): Boolean {
        privacyAgree?.let { return it }
        val prefs = getAppContext()?.getSharedPreferences(PRIVACY_PREFS, Context.MODE_PRIVATE) ?: return false
        return prefs.getBoolean(PRIVACY_KEY, false).also { privacyAgree = it }
    }

    /** Persists the privacy-consent flag and tells the listeners when it changes. */
    fun setPrivacyAgree(agree: Boolean) {
        val changed = isPrivacyAgree() != agree
        privacyAgree = agree
        getAppContext()?.getSharedPreferences(PRIVACY_PREFS, Context.MODE_PRIVATE)?.edit()?.putBoolean(PRIVACY_KEY, agree)?.apply()
        if (changed) for (listener in ArrayList(privacyAgreeListeners)) listener(agree)
    }

    fun unRegisterPrivacyAgreeAllListener() {
        privacyAgreeListeners.clear()
    }

    fun exit() = impl().quitApp()

    /** JS typeof. */
    fun `typeof`(value: Any?): String = when (value) {
        null -> "object"
        is Number -> "number"
        is String, is Char -> "string"
        is Boolean -> "boolean"
        is Function<*> -> "function"
        Unit -> "undefined"
        else -> "object"
    }
}

/** Records a provider class for a service (e.g. "oauth" / "weixin") in the runtime's registry. */
fun UTSAndroid.registerProvider(service: String, name: String, className: String) {
    synchronized(providers) {
        providers.getOrPut(service) { LinkedHashMap() }[name] = className
    }
}
