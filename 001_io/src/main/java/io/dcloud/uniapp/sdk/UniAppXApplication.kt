/*
 * Forwards application callbacks from the host Application into the uni-app runtime. onCreate
 * stamps the APK start time before starting the SDK engine, while memory trims and configuration
 * changes go to AppLifecycleDispatcher as state events carrying their argument.
 */
package io.dcloud.uniapp.sdk

import android.app.Application
import android.content.res.Configuration
import io.dcloud.transition.AppLifecycleDispatcher
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.util.AppTimeTrace

/**
 * <b>描述：</b>转发application相关事件
 */
object UniAppXApplication {

    fun onCreate(application: Application) {
        // 记录 apk 启动时间，然后初始化 uniapp sdk
        AppTimeTrace.apkStartTime = AppTimeTrace.getTimeMillis()
        // The start time is set first, so it is already recorded when init runs.
        UniSDKEngine.init(application)
    }

    fun onTrimMemory(level: Int) {
        AppLifecycleDispatcher.dispatchStateChanged(AppLifecycleDispatcher.AppStateEvent.onTrimMemory, level)
    }

    fun onConfigurationChanged(newConfig: Configuration?) {
        AppLifecycleDispatcher.dispatchStateChanged(AppLifecycleDispatcher.AppStateEvent.onAppConfigChange, newConfig)
    }
}
