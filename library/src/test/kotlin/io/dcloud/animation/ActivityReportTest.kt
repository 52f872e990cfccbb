/*
 * Checks ActivityReport.report against Robolectric's ActivityManager. With no app tasks the report
 * is "{}"; with one shadow task it lists that task under "tasks" with its base and top activity
 * class names and its activity count. The output of encryptToBase64 is read back with a plain
 * Base64 decode and then parsed as JSON.
 */
package io.dcloud.animation

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppTask

@RunWith(RobolectricTestRunner::class)
class ActivityReportTest {

    @Test
    fun quitReportNamesTheOpenTasks() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("{}", ActivityReport.report(context))

        val task = ShadowAppTask.newInstance()
        val info = ActivityManager.RecentTaskInfo()
        info.baseActivity = ComponentName(context, "app.Launch")
        info.topActivity = ComponentName(context, "app.Page")
        info.numActivities = 2
        // setTaskInfo attaches the hand-built info to the shadow task, and setAppTasks makes this
        // the only task the manager returns.
        shadowOf(task).setTaskInfo(info)
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setAppTasks(listOf(task))

        val encoded = ActivityReport.encryptToBase64(ActivityReport.report(context))
        val tasks = JSONObject(String(Base64.decode(encoded, Base64.NO_WRAP))).getJSONArray("tasks")
        assertEquals(1, tasks.length())
        assertEquals("app.Launch", tasks.getJSONObject(0).getString("base"))
        assertEquals("app.Page", tasks.getJSONObject(0).getString("top"))
        assertEquals(2, tasks.getJSONObject(0).getInt("count"))
    }
}
