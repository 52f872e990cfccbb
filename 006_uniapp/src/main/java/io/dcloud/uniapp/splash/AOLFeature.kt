/*
 * Starts the splash-ad feature for an app activity and arranges ads for returning from the
 * background. `load` returns early unless privacy consent is given or when the APK is a base
 * build. Otherwise it initialises `DCloudAdManager` with the app id and an ad id read from the
 * host's `BuildConfig`. It then creates and loads an `AOLSplashView` for the activity and keeps it
 * in `splashMaps` keyed by that activity. It also registers an `AppStatusListener` that loads an
 * `AOLB2FSplash` when the app pauses and shows it when the app resumes.
 */
package io.dcloud.uniapp.splash

import android.app.Activity
import android.widget.LinearLayout
import io.dcloud.ads.core.DCloudAdManager
import io.dcloud.uniapp.appframe.IUniNativeApp
import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.transition.AppLifecycleDispatcher
import io.dcloud.uniapp.util.APKConfig
import io.dcloud.uniapp.util.AppUtil

class AOLFeature {

    /**
     * Holds the launch splash created for each activity passed to `load`; a second `load` for the
     * same activity replaces the earlier entry.
     */
    private val splashMaps: HashMap<Activity, AOLSplashView> = HashMap<Activity, AOLSplashView>()

    fun load(
        app: IUniNativeApp, activity: Activity
    ) {
        if (!AppUtil.isPrivacyAgree()) return
        // The ad id comes from a static `DCLOUDUnionId` field on the app's generated
        // `BuildConfig`, looked up by reflection. If the class or field is absent, or the value is
        // not a String, the exception is swallowed and `adid` stays empty.
        var adid = ""
        try {
            val pkName = activity.getPackageName() + ".BuildConfig"
            val clazz = Class.forName(pkName)
            val field = clazz.getField("DCLOUDUnionId")
            val id = field.get(null)
            if (id is String) {
                adid = id
            }
        } catch (e: Exception) {
        }
        var appid = app.appid
        // Base builds leave here before any ad SDK initialisation, view creation or listener
        // registration.
        if (APKConfig.isBase(activity)) {
            appid = "__UNI__uniappx"
            return
        }


        DCloudAdManager.init(
            app.context, DCloudAdManager.InitConfig().setAppId(appid).setAdId(adid)
        )
        app.appConfig.setShowSplashAd(true)
        val splash = AOLSplashView(activity, app)
        splash.load()
        splashMaps.put(activity, splash)
        // Each call to `load` registers a fresh listener, so calling it twice adds two listeners.
        AppLifecycleDispatcher.addListener(
            AppStatusListener(app)
        )
    }

    private class AppStatusListener(val app: IUniNativeApp) :
        AppLifecycleDispatcher.AppStateListener {
        /**
         * Set on pause and cleared on the next resume, so only a resume that follows a pause shows
         * the background-return ad.
         */
        private var isOnBack = false
        private var splash: AOLB2FSplash? = null
        override fun onStateChanged(
            state: AppLifecycleDispatcher.AppStateEvent,
            vararg params: Any?
        ) {
            when (state) {
                AppLifecycleDispatcher.AppStateEvent.onAppResume -> if (isOnBack) {
                    isOnBack = false
                    val activityManager = UniAppManager.getCurrentApp().getActivityManager()
                    if (activityManager != null) {
                        val activity = activityManager.getTopActivity()
                        // Shows the preloaded ad only if it was built for the activity that is on
                        // top now; if another activity came forward meanwhile, nothing is shown.
                        if (activity != null && splash != null && (splash as LinearLayout).getContext() == activity) {
                            splash!!.show()
                        }
                    }
                }
                AppLifecycleDispatcher.AppStateEvent.onAppPause -> {
                    val ama = UniAppManager.getCurrentApp().getActivityManager()
                    if (ama != null) {
                        val topActivity = ama.getTopActivity()
                        if (topActivity != null && AppUtil.isPrivacyAgree()) {
                            isOnBack = true
                            // Every pause replaces any earlier background splash with a new one
                            // loaded against the current top activity, ready for the next resume.
                            splash = AOLB2FSplash(topActivity, app)
                            splash!!.load()
                        }
                    }
                }
                AppLifecycleDispatcher.AppStateEvent.onAppDestroy -> AppLifecycleDispatcher.removeListener(this)
                else -> {}
            }
        }
    }
}
