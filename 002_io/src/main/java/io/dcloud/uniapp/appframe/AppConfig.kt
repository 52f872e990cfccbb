package io.dcloud.uniapp.appframe

/**
 * The app's manifest settings. The app provides `<package>.UniAppConfig`, a subclass that sets
 * them; AppEngineHost creates it by reflection.
 */
open class AppConfig {
    open var name: String = ""
    open var versionName: String = ""
    open var versionCode: String = ""
    open var uniCompilerVersion: String = ""

    /** DOM work on the UI thread instead of the DOM queue. */
    open var singleThread: Boolean = true

    /** The default flex-direction: "column", "row", "row-reverse" or "column-reverse". */
    open var flexDirection: String = "column"

    /** The splash settings, e.g. "autoClose": "onShow" or "onReady". */
    open var splashScreen: Map<String, Any?>? = null

    /** Whether the app follows the OS dark mode. */
    open var darkmode: Boolean = false

    /** The theme used until the app sets one: "light", "dark" or "auto". */
    open var defaultAppTheme: String = "light"

    private var showSplashAd: Boolean = false

    /** Whether a splash ad is shown at start; the app's config or the splash ad feature turns it on. */
    open fun isShowSplashAd(): Boolean {
        return showSplashAd
    }

    fun setShowSplashAd(show: Boolean) {
        showSplashAd = show
    }
}
