package io.dcloud.uniapp.runtime

/**
 * App-level event (onShow, onHide, onExit...).
 */
open class UniAppEvent(type: String) : UniEvent(type)

/**
 * onError: the uncaught error.
 */
class UniAppErrorEvent(type: String, var error: Throwable) : UniAppEvent(type)

/**
 * A key event sent to the app's key listeners (onBackButton): the Android key code.
 */
class UniKeyEvent(type: String, var keyCode: Number) : UniEvent(type)

/**
 * The system theme changed: "light" or "dark".
 */
class UniThemeChangeEvent(type: String, var theme: String) : UniAppEvent(type)
