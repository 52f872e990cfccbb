package io.dcloud.animation

import android.app.ActivityManager
import android.content.Context
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * What the app still has open when it quits: its tasks, each with the class of its base and top
 * activity and its activity count. The engine host commits it with the crash reports.
 */
internal object ActivityReport {
    /** A JSON object {"tasks": [...]}, or "{}" when the app has no task. */
    fun report(context: Context): String {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return "{}"
        val tasks = JSONArray()
        for (task in am.appTasks) {
            val info = try { task.taskInfo } catch (e: IllegalArgumentException) { continue }
            val item = JSONObject()
            item.put("base", info.baseActivity?.className ?: "")
            item.put("top", info.topActivity?.className ?: "")
            item.put("count", info.numActivities)
            tasks.put(item)
        }
        if (tasks.length() == 0) {
            return "{}"
        }
        return JSONObject().put("tasks", tasks).toString()
    }

    /** The report as Base64 of its UTF-8 bytes, on one line. */
    fun encryptToBase64(report: String): String {
        return Base64.encodeToString(report.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }
}
