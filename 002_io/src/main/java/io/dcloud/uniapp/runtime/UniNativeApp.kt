package io.dcloud.uniapp.runtime

import android.app.Application
import io.dcloud.uniapp.appframe.NativeLoadFontFaceOptions
import io.dcloud.uts.UniCallbackWrapper

/**
 * The native app handed to the app's main(): its page manager, app and key event listeners,
 * themes and fonts.
 */
interface UniNativeApp {
    val appid: String
    val pageManager: UniPageManager

    fun getAndroidApplication(): Application

    /**
     * "auto", "light" or "dark".
     */
    fun getAppTheme(): String
    fun setAppTheme(value: String)
    fun getOsTheme(): String
    fun setOsTheme(value: String)

    /**
     * App events (onShow, onHide, onExit, onError...) and key events (onBackButton) share this
     * entry; the returned wrapper removes the listener. A listener that names no parameter type
     * takes the event as a UniEvent; one that names its event's class (UniAppErrorEvent) takes it
     * as that.
     */
    fun addEventListener(event: String, function: (event: UniEvent) -> Unit): UniCallbackWrapper =
        addEventListener(event, function as Function<*>)
    fun addEventListener(event: String, function: Function<*>): UniCallbackWrapper
    fun removeEventListener(event: String, callbackWrapper: UniCallbackWrapper)
    fun addKeyEventListener(keyEvent: String, function: (event: UniKeyEvent) -> Boolean)

    /**
     * Told of an app lifecycle step the framework ran (onLaunch...).
     */
    fun onEvent(event: String)
    fun getAppStartDuration(): Long
    fun loadFontFace(options: NativeLoadFontFaceOptions)
    fun getRedirectInfo(): Map<String, Any>
    fun quit()
}
