/*
 * Installs a process-wide crash handler and uploads crash reports. When a Java exception goes
 * uncaught, the handler logs it and writes the stack trace to a timestamped file under the
 * external cache folder "uni-crash/java". It then submits a report through NativeCrashManager,
 * waits, and kills the process. Reports are built by appending base info and then
 * "&etype=1&log=<url-encoded log>" to a StringBuffer. Later, scheduleUpload resubmits every cached
 * file and the native crashes, unless a flag read by reflection says to skip this.
 */
package io.dcloud.transition

import android.content.Context
import io.dcloud.uniapp.appframe.AppConfig
import io.dcloud.uniapp.util.DHFile
import io.dcloud.uniapp.util.LogUtils
import io.dcloud.uniapp.util.NativeCrashManager
import io.dcloud.uts.console
import io.dcloud.uts.setTimeout
import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal abstract class CrashHandler{
    companion object {
        /**
         * The pattern uses only digits and hyphens, with no spaces or colons, so the formatted
         * time can go straight into a file name.
         */
        private val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.CHINESE)
        /**
         * Set once install succeeds, so later calls to install do nothing.
         */
        private var installed = false

        fun install(applicationContext:Context,appConfig: AppConfig) {
            if (!installed) {
                try {
                    // Failures in native crash setup are swallowed so that the Java handler below
                    // is still installed.
                    NativeCrashManager.initNativeCrash(applicationContext)
                } catch (e: Throwable) {
                    //ignore
                }

                // Replaces any existing default handler without chaining to it, so every uncaught
                // exception ends in handleUncaughtException and killProcess.
                Thread.setDefaultUncaughtExceptionHandler { thread, _throwable ->
                    handleUncaughtException(
                        applicationContext,
                        thread,
                        _throwable
                    )
                }
                installed = true;
            }
        }
        fun scheduleUpload(applicationContext:Context) {
            // Defers the upload by 100 ms; when the reflected flag is true, neither the cached
            // Java files nor the native crashes are uploaded.
            setTimeout({
                if (!isStaticWatchCrashEnabled()) {
                    commitCachedCrashFiles(applicationContext)
                    NativeCrashManager.uploadNativeUncaughtException(applicationContext)
                }
            }, 100)
        }

        private var staticWatchCrash: Boolean? = null

        /**
         * Reads a static boolean field by reflection and caches it, so the reflection runs only on
         * the first call. If the class or field is missing, the Exception is caught and false is
         * cached.
         */
        fun isStaticWatchCrashEnabled(): Boolean {
            if (staticWatchCrash == null) {
                try {
                    val clazz = Class.forName("uts.sdk.modules.DCloudUniCrash.IndexKt")
                    val prop = clazz.getDeclaredField("isStaticWatchCrash")
                    prop.isAccessible = true
                    staticWatchCrash = prop.getBoolean(null)
                } catch (e: Exception) {
                    staticWatchCrash = false
                }
            }
            // Both branches above assign the field, so it is non-null here.
            return staticWatchCrash!!
        }

        /**
         * Any Exception while logging, committing or sleeping is ignored, so the process is still
         * killed, but only after the 3000 ms pause.
         */
        private fun handleUncaughtException(applicationContext:Context,thread: Thread, e: Throwable) {
            try {
                console.errorV1(arrayOf(e))
                commitCrashLog(applicationContext,e)
                Thread.sleep(3000)
            } catch (e: Exception) {
                //ignore
            }
            android.os.Process.killProcess(android.os.Process.myPid())
        }

        private fun commitCachedCrashFiles(applicationContext: Context) {
            // 上报之前保存的crash log文件
            val folder = File(
                applicationContext.externalCacheDir,
                "uni-crash/java"
            )
            // A missing folder or a null listing means nothing was cached, so the method returns
            // without submitting anything.
            if (!folder.exists()) {
                return
            }
            val files = folder.listFiles() ?: return
            for (crashFile in files) {
                if (crashFile.exists()) {
                    // Files that read back as null are skipped. Each other file is submitted with
                    // a fresh base-info buffer and passed along with its report.
                    val logBytes = DHFile.readAll(crashFile)
                    if (logBytes != null) {
                        val infoStr = StringBuffer()
                        NativeCrashManager.commitBaseUncatchInfo(applicationContext,infoStr)
                        infoStr.append("&etype=1")
                        infoStr.append("&log=" + URLEncoder.encode(String(logBytes), "utf-8"))
                        NativeCrashManager.commitErrorLog(infoStr.toString(), crashFile)
                    }
                }
            }
        }
        private fun commitCrashLog(applicationContext: Context,e: Throwable) {
            val errorInfo = LogUtils.getStackTrace(e)
            val infoStr = StringBuffer()
            NativeCrashManager.commitBaseUncatchInfo(applicationContext,infoStr)
            infoStr.append("&etype=1")
            infoStr.append("&log=" + URLEncoder.encode(errorInfo, "utf-8"))
            // The file may be null if building its path failed; the report is still committed with
            // a null file.
            val crashFile: File? = writeCrashLog(applicationContext,errorInfo)
            NativeCrashManager.commitErrorLog(infoStr.toString(), crashFile)
        }

        /**
         * The path is built in one try block and the write happens in a second. If the path fails,
         * null is returned. If only the write fails, the File object is still returned even though
         * it may be empty or absent.
         */
        private fun writeCrashLog(applicationContext: Context,logInfo: String): File? {
            var outputStream: FileOutputStream? = null
            val sb = StringBuffer()
            var file: File? = null
            try {
                val folder = File(
                    applicationContext.externalCacheDir,
                    "uni-crash/java"
                )
                if (!folder.exists()) {
                    folder.mkdirs()
                }
                /**
                 * 文件名采用时间戳+时间
                 */
                val timestamp = System.currentTimeMillis()
                // The name combines epoch milliseconds with the formatted time, as
                // crash_<millis>_<time>.log, so two crashes in the same second still get distinct
                // names.
                val time = dateFormat.format(Date())
                val fileName =
                    "crash_" + timestamp + "_" + time + ".log"
                file = File(folder.absolutePath, fileName)
            } catch (e: Exception) {
                e.printStackTrace()
                return file
            }
            try {
                outputStream = FileOutputStream(file)
                // Kotlin's toByteArray defaults to UTF-8, which matches the "utf-8" used to
                // URL-encode the same text in the report.
                outputStream.write(sb.append(logInfo).toString().toByteArray())
                outputStream.flush()
            } catch (e2: Exception) {
                e2.printStackTrace()
            } finally {
                try {
                    outputStream?.close()
                } catch (e3: Exception) {
                    //ignore
                }
            }
            return file
        }
    }

}
