package io.dcloud.transition

import android.app.Application
import android.content.Intent
import io.dcloud.uniapp.util.SPUtil

/**
 * The current app session: which app launched, when and from what (the intent's data URI, or
 * "launcher"), and how often it came to the foreground. The launch count of each app is kept in
 * the preferences.
 */
class AppSessionTracker(private val application: Application) {
    var appId: String = ""
        private set
    var startTime: Long = 0L
        private set
    var source: String = ""
        private set
    var showCount: Int = 0
        private set
    var lastShowTime: Long = 0L
        private set

    /** Starts a session for [appId] launched by [intent]. */
    fun track(appId: String, intent: Intent?) {
        SPUtil.initialize(application)
        this.appId = appId
        startTime = System.currentTimeMillis()
        source = intent?.dataString ?: "launcher"
        showCount = 0
        val key = "${appId}__launch_count"
        val count = (SPUtil.get(key)?.toIntOrNull() ?: 0) + 1
        SPUtil.put(key, count.toString())
    }

    /** The app came to the foreground. */
    fun track() {
        showCount++
        lastShowTime = System.currentTimeMillis()
    }
}
