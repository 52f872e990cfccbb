package io.dcloud.transition

import android.app.Application
import io.dcloud.uniapp.util.APKConfig
import io.dcloud.uniapp.util.SPUtil

/** What the app engine needs before an app launches: the preference store and the manifest config. */
object AppStartup {
    fun setup(application: Application) {
        SPUtil.initialize(application)
        APKConfig.initApkConfig(application)
    }
}
