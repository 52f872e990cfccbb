package io.dcloud.uniapp.example

import io.dcloud.uniapp.appframe.activity.AppLaunchActivity

/** The app's launch activity: the engine starts the app of this appid (package uni.UNIEXAMPLE). */
class LaunchActivity : AppLaunchActivity() {
    override fun getAppid(): String = "__UNI__EXAMPLE"
}
