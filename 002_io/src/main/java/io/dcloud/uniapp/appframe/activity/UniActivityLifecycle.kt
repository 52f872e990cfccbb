/*
 * Tracks whether the app is in the foreground by counting started UniPageActivity instances, and
 * forwards show and hide changes to the current app. It also mirrors every created and destroyed
 * activity into the app's activity manager. appStack makes onAppShow and onAppHide act only on a
 * real change of state. A UniLaunchProxyActivity counts as hiding the app: creating it forces a
 * hide and sets isProxyStart, which mutes the counting hooks until its destruction forces a show.
 */
package io.dcloud.uniapp.appframe.activity

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.dcloud.uniapp.UniLaunchProxyActivity
import io.dcloud.uniapp.appframe.UniAppManager

object UniActivityLifecycle : Application.ActivityLifecycleCallbacks {
    var isBackground = false
    /**
     * Number of started minus stopped UniPageActivity instances; 1 marks the first start and 0
     * marks the last stop.
     */
    private var activityReferences = 0
    /**
     * Set by the last stop. On a rotation, stop sets it true and the count drops to 0 without a
     * hide; the restart then brings the count to 1 without a show.
     */
    private var isActivityChangingConfigurations = false
    private var isProxyStart = false
    private var appStack: String = "hide"
    val TAG = "UniActivityLifecycle"

    private fun onAppShow() {
        if (appStack != "show") {
            isBackground = false
            UniAppManager.getCurrentApp().onShow()
            appStack = "show"
        }
    }

    private fun onAppHide(){
        if (appStack != "hide") {
            isBackground = true
            UniAppManager.getCurrentApp().onHide()
            appStack = "hide"
        }
    }

    fun registerActivityLifecycle(application: Application){
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (activity is UniLaunchProxyActivity) {
            isProxyStart = true
            onAppHide()
        }
        UniAppManager.getCurrentApp().getActivityManager()?.pushActivity(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (isProxyStart && activity is UniLaunchProxyActivity) {
            isProxyStart = false
            onAppShow()
        }
        UniAppManager.getCurrentApp().getActivityManager()?.popActivity(activity)
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
        val currentApp = UniAppManager.getCurrentApp()
        // Activities resumed before the app has a manager are not recorded as top.
        val activityManager = currentApp.getActivityManager() ?: return
        activityManager.setTopActivity(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStarted(activity: Activity) {
        if (activity is UniPageActivity) {
            if (++activityReferences == 1 && !isActivityChangingConfigurations && !isProxyStart) {
                onAppShow()
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (activity is UniPageActivity) {
            isActivityChangingConfigurations = activity.isChangingConfigurations
            --activityReferences
            if (activityReferences == 0 && !isActivityChangingConfigurations && !isProxyStart) {
                onAppHide()
            }
        }
    }

}
