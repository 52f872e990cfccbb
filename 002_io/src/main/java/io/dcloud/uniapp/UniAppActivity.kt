package io.dcloud.uniapp

import io.dcloud.uniapp.appframe.activity.AppLaunchActivity
import io.dcloud.uniapp.appframe.open.LaunchProxyActivity
import io.dcloud.uniapp.util.APKConfig

/**
 * The library's own launch activity: it starts the app named by the manifest meta-data
 * DCLOUD_UNI_APPID (APKConfig.DEFAULT_APPID). A restart and a launch by link open it.
 */
open class UniAppActivity : AppLaunchActivity() {
    override fun getAppid(): String {
        return APKConfig.DEFAULT_APPID
    }
}

/**
 * The activity a link opens (see LaunchProxyActivity); UniActivityLifecycle hides the app while
 * it runs.
 */
open class UniLaunchProxyActivity : LaunchProxyActivity()
