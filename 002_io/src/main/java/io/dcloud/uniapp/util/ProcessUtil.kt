package io.dcloud.uniapp.util

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import java.io.File

object ProcessUtil {
    /** The name of the process this code runs in, or null when it can't be read. */
    fun getCurrentProcessName(context: Context): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return Application.getProcessName()
        val pid = Process.myPid()
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        am?.runningAppProcesses?.firstOrNull { it.pid == pid }?.let { return it.processName }
        return try {
            File("/proc/$pid/cmdline").readText().trim { it <= ' ' }.ifEmpty { null }
        } catch (e: Exception) {
            null
        }
    }
}
