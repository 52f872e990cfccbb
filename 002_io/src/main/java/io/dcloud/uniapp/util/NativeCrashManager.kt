package io.dcloud.uniapp.util

import android.content.Context
import android.os.Build
import android.util.Log
import io.dcloud.uts.UTSAndroid
import java.io.File
import java.net.URLEncoder

/**
 * Crash reports. A report is a query-style string ("k=v&k=v") made of the base info below plus
 * the log; committed reports go to the log. Native crash dumps are expected as files in
 * externalCacheDir/uni-crash/native and are committed at the next start.
 */
object NativeCrashManager {
    private const val TAG = "UniCrash"

    private fun nativeDir(context: Context): File = File(context.externalCacheDir ?: context.cacheDir, "uni-crash/native")

    fun initNativeCrash(context: Context) {
        nativeDir(context).mkdirs()
    }

    /** Commits every native dump left by an earlier run, then removes it. */
    fun uploadNativeUncaughtException(context: Context) {
        val files = nativeDir(context).listFiles() ?: return
        for (file in files) {
            val bytes = DHFile.readAll(file) ?: continue
            val info = StringBuffer()
            commitBaseUncatchInfo(context, info)
            info.append("&etype=2&log=").append(URLEncoder.encode(String(bytes), "utf-8"))
            commitErrorLog(info.toString(), null)
            file.delete()
        }
    }

    /** Appends the app and device fields of a report. */
    fun commitBaseUncatchInfo(context: Context, sb: StringBuffer) {
        val appId = try { UTSAndroid.getAppId() } catch (e: Throwable) { "" }
        val version = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
        sb.append("p=a&appid=").append(URLEncoder.encode(appId, "utf-8"))
            .append("&pn=").append(context.packageName)
            .append("&pv=").append(URLEncoder.encode(version, "utf-8"))
            .append("&md=").append(URLEncoder.encode(Build.MODEL ?: "", "utf-8"))
            .append("&os=").append(Build.VERSION.SDK_INT)
    }

    /** Commits a report; [file] is the saved copy of the log, if any. */
    fun commitErrorLog(report: String, file: File?) {
        Log.e(TAG, if (file != null) "$report&file=${file.name}" else report)
    }

    /** Commits an activity report (already encoded). */
    fun commitCRCheck(context: Context, report: String) {
        val info = StringBuffer()
        commitBaseUncatchInfo(context, info)
        info.append("&etype=3&cr=").append(URLEncoder.encode(report, "utf-8"))
        commitErrorLog(info.toString(), null)
    }
}
