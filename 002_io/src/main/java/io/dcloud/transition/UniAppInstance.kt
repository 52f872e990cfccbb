/*
 * Implements the native app object for one app id and holds its config, application context, DOM
 * and page managers, resources, fonts and event helpers. Lifecycle callbacks (onShow, onHide,
 * onClosed, onBackPressed) become events dispatched through appEventHelper or keyEventHelper.
 * Listener registration sends each event name to the helper that owns it. The chosen app theme is
 * persisted per app id, while the OS theme is kept in memory and fires onThemeChange when it
 * changes. onClosed dispatches onExit and then destroys the managers and clears fonts and timing
 * data.
 */
package io.dcloud.transition

import android.app.Application
import android.text.TextUtils

import io.dcloud.animation.EventManager
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.AppConfig
import io.dcloud.uniapp.appframe.IUniNativeApp
import io.dcloud.uniapp.appframe.IUniNativePageManager
import io.dcloud.uniapp.appframe.NativeLoadFontFaceOptions
import io.dcloud.uniapp.appframe.UniAppResource
import io.dcloud.uniapp.appframe.UniPageManagerImpl
import io.dcloud.uniapp.appframe.activity.UniActivityManager
import io.dcloud.uniapp.interfaces.IDomManager
import io.dcloud.uniapp.runtime.UniKeyEvent
import io.dcloud.uniapp.util.AppTimeTrace
import io.dcloud.uniapp.util.EventDataHelper
import io.dcloud.uniapp.util.SPUtil
import io.dcloud.uniapp.util.TypeFaceUtil
import io.dcloud.uts.UniCallbackWrapper

class UniAppInstance(context: Application, appid: String, appConfig: AppConfig, url: String?) :
    IUniNativeApp {

    override val appid = appid

    override val appConfig = appConfig

    private val url: String? = url

    override fun getAndroidApplication(): Application {
        return context
    }

    override val domManager: IDomManager = io.dcloud.animation.UniDomManager(this, appConfig.singleThread)

    override val pageManager: IUniNativePageManager = UniPageManagerImpl(this)

    override val context: Application = context

    override fun getAppTheme(): String {
        // The theme is read from the key appid + "__appTheme". When nothing is stored there, the
        // config's defaultAppTheme is returned.
        val SP = SPUtil.get(this.appid + "__appTheme")
        return SP ?: this.appConfig.defaultAppTheme
    }

    override fun setAppTheme(value: String) {
        // Only "auto", "dark" and "light" are saved; any other value is ignored without error.
        when (value) {
            "auto", "dark", "light" -> SPUtil.put(this.appid + "__appTheme", value)
        }
    }

    private var osTheme: String = ""

    override fun getOsTheme(): String {
        return this.osTheme
    }

    override fun setOsTheme(value: String) {
        // The first non-empty value is only recorded, so no onThemeChange fires on initial setup.
        // After that, an event fires only when the value differs: light then dark fires once, and
        // dark again fires nothing.
        if (TextUtils.isEmpty(this.osTheme)) {
            this.osTheme = value
            return
        }
        if (this.osTheme != value) {
            this.osTheme = value
            val uniThemeChangeEventData = EventDataHelper.getUniThemeChangeEventData(
                "onThemeChange",
                value
            )
            this.appEventHelper.dispatchEvent(uniThemeChangeEventData.type, uniThemeChangeEventData)
        }
    }

    override val appScheme: String
        get() {
            // This is read from the SDK's app host on every access and is an empty string when no
            // host is set.
            return UniSDKEngine.appHost?.appScheme ?: ""
        }

    /**
     * This is declared after context, so this.context is already assigned when UniAppResource is
     * built. Moving it above that declaration would pass an unset value.
     */
    override val appResource: UniAppResource = UniAppResource(this.context, this.appid, 1, appConfig)

    override val keyEventHelper: EventManager = EventManager(appid, appConfig.singleThread)
    override val appEventHelper: AppEventHelper = AppEventHelper(appid, appConfig.singleThread)


    override fun restartApp() {
    }

    override fun quit() {
        this.activityManager.finishAllActivity()
    }


    override fun addEventListener(event: String, function: Function<*>): UniCallbackWrapper {
        // Event names that keyEventHelper recognises are registered there; every other name
        // becomes an app event.
        if (this.keyEventHelper.belongToEvent(event)) {
            return this.keyEventHelper.addEventListener(event, function)
        }
        return this.appEventHelper.addEventListener(event, function)
    }

    override fun addAppEventListener(event: String, function: Function1<*, *>): UniCallbackWrapper {
        return this.appEventHelper.addEventListener(event, function)
    }

    /**
     * Both removeEventListener overloads search only appEventHelper. Listeners held by
     * keyEventHelper are removed through removeKeyEventListener.
     */
    override fun removeEventListener(callbackWrapper: UniCallbackWrapper) {
        this.appEventHelper.removeEventListener(callbackWrapper)
    }

    override fun removeEventListener(event: String, callbackWrapper: UniCallbackWrapper) {
        this.appEventHelper.removeEventListener(event, callbackWrapper)
    }

    override fun addKeyEventListener(keyEvent: String, function: (event: UniKeyEvent) -> Boolean) {
        this.keyEventHelper.addEventListener(keyEvent, function)
    }

    override fun removeKeyEventListener(keyEventCallbackWrapper: UniCallbackWrapper) {
        this.keyEventHelper.removeEventListener(
            keyEventCallbackWrapper
        )
    }

    override fun removeKeyEventListener(
        keyEvent: String,
        keyEventCallbackWrapper: UniCallbackWrapper
    ) {
        this.keyEventHelper.removeEventListener(keyEvent, keyEventCallbackWrapper)
    }

    override fun onClosed() {
        // onExit is dispatched before any teardown, so its listeners run while the managers still
        // exist.
        val appEventData = EventDataHelper.getAppEventData("onExit")
        this.appEventHelper.dispatchEvent(appEventData.type, appEventData)
        this.pageManager.destroy()
        this.domManager.onDestroy()
        this.keyEventHelper.destroy()
        this.activityManager.destroy()
        this.fonts.clear()
        AppTimeTrace.clearTimeInfo(this.appid)
    }

    override fun onHide() {
        val appEventData = EventDataHelper.getAppEventData("onHide")
        this.appEventHelper.dispatchEvent(appEventData.type, appEventData)
    }

    override fun onBackPressed(): Boolean {
        val keyEventData = EventDataHelper.getKeyEventData("onBackButton", 4)
        // The result of the key dispatch is returned to the caller unchanged.
        return this.keyEventHelper.dispatchEvent(keyEventData.type, keyEventData)
    }

    private var firstShow = true
    override fun onShow() {
        // The first call only clears firstShow, so onShow events are dispatched from the second
        // call on.
        if (!firstShow) {
            val appEventData = EventDataHelper.getAppEventData("onShow")
            this.appEventHelper.dispatchEvent(appEventData.type, appEventData)
        } else {
            firstShow = false
        }
    }

    override fun onEvent(event: String) {
        // The launch start time is set only while it is still 0, so repeated onLaunch events keep
        // the first timestamp.
        if (event == "onLaunch" && AppTimeTrace.getAppTimeInfo(this.appid!!).uniAppOnLaunchStartTime == 0L) {
            AppTimeTrace.getAppTimeInfo(this.appid!!).uniAppOnLaunchStartTime = AppTimeTrace.getTimeMillis()
        }
    }

    override fun getAppStartDuration(): Long {
        // This is the activity init time recorded for this app minus the APK start time.
        return AppTimeTrace.getAppTimeInfo(this.appid!!).appActivityInitStartTime - AppTimeTrace.apkStartTime
    }

    override fun loadFontFace(options: NativeLoadFontFaceOptions) {
        TypeFaceUtil.loadFontFaceImpl(options, this.fonts)
    }

    /**
     * The map is created on first access and filled by loadFontFace; onClosed clears it.
     */
    override val fonts by lazy { mutableMapOf<String, android.graphics.Typeface?>() }

    override fun getRedirectInfo(): Map<String, Any> {
        // The launch url, which may be null, is nested under "debug" as "url".
        return mapOf("debug" to mapOf("url" to url))
    }

    /**
     * Used by quit to finish all activities and by onClosed to destroy the manager. Both are
     * reached only from methods, after construction.
     */
    val activityManager: UniActivityManager = UniActivityManager(
        this.appid,
        appConfig.singleThread
    )
}
