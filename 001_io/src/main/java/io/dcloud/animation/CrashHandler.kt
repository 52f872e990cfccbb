/*
 * Catches uncaught JVM exceptions, saves each stack trace as a log file under the external cache
 * directory, passes it with base info to NativeCrashManager and then kills the process. install
 * must run first to register this handler and native capture; scheduleUpload resends saved Java
 * logs and native crashes unless the static watch flag in uts.sdk.modules.DCloudUniCrash.IndexKt
 * is true. State sits in the companion: the install flag, the cached watch flag and one shared
 * date format.
 */
package io.dcloud.animation

import android.content.Context
import android.os.Process
import io.dcloud.uniapp.appframe.AppConfig
import io.dcloud.uniapp.util.DHFile
import io.dcloud.uniapp.util.LogUtils
import io.dcloud.uniapp.util.NativeCrashManager
import io.dcloud.uts.console
import io.dcloud.uts.setTimeout
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.URLEncoder
import java.nio.charset.Charset
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

abstract class CrashHandler {
    companion object CrashReporter {
        /**
         * Reads isStaticWatchCrash once by reflection and caches it; a missing class or field, or
         * any other Exception, yields false.
         */
        fun isWatchCrashEnabled(): Boolean {
            if (watchCrash == null) {
                watchCrash = try {
                    val isStaticWatchCrashClass =
                        Class.forName("uts.sdk.modules.DCloudUniCrash.IndexKt")
                    isStaticWatchCrashClass
                        .getDeclaredField("isStaticWatchCrash")
                        .apply {
                            isAccessible = true
                        }
                        .getBoolean(null)
                } catch (e: Exception) {
                    false
                }
            }
            return watchCrash!!
        }

        /**
         * Repeat calls return early; a native setup failure is ignored so the Java handler is
         * still set, replacing any previous default handler.
         */
        fun install(context: Context, config: AppConfig) {
            if (initialized) {
                return
            }
            try {
                // 安装原生异常捕捉服务
                NativeCrashManager.initNativeCrash(context)
            } catch (_: Throwable) {
            }
            Thread.setDefaultUncaughtExceptionHandler { t, e ->
                handleUncaught(context, t, e)
            }
            initialized = true
        }

        /**
         * Defers uploadPendingCrashes by 100 ms through setTimeout.
         */
        fun scheduleUpload(context: Context) {
            setTimeout({
                uploadPendingCrashes(context)
            }, 100)
        }

        /**
         * Keeps the process alive 3000 ms after reporting, then kills it; an Exception while
         * logging, reporting or sleeping is swallowed before the kill.
         */
        private fun handleUncaught(context: Context, t: Thread, e: Throwable) {
            try {
                console.errorV1(e)
                reportCrash(context, e)
                Thread.sleep(3000)
            } catch (e: Exception) {
            }
            Process.killProcess(Process.myPid())
        }

        private fun uploadPendingCrashes(context: Context) {
            if (isWatchCrashEnabled()) {
                return
            }
            // 线程同步直接上报之前的异常
            uploadCachedFiles(context)
            // 上传在本次启动之前的原生崩溃
            NativeCrashManager.uploadNativeUncaughtException(context)
        }

        /**
         * The payload is query-string text: base info, etype=1, then the URL-encoded trace as log.
         * writeCrashLog is evaluated as an argument, so the file is written before commitErrorLog
         * runs; the file argument may be null.
         */
        fun reportCrash(context: Context, e: Throwable) {
            val s = LogUtils.getStackTrace(e)
            val sb = StringBuffer()
            NativeCrashManager.commitBaseUncatchInfo(
                context,
                sb
            )
            sb.append("&etype=1")
            val enc: String = URLEncoder.encode(s, "utf-8")
            sb.append("&log=$enc")
            NativeCrashManager.commitErrorLog(sb.toString(), writeCrashLog(context, s))
        }

        /**
         * Resends each file in uni-crash/java, decoded as UTF-8, with the same payload layout as
         * reportCrash; files that read as null are skipped.
         */
        fun uploadCachedFiles(context: Context) {
            val crashDir = File(context.externalCacheDir, "uni-crash/java");
            if (crashDir.exists()) {
                val files = crashDir.listFiles();
                if (files != null) {
                    for (file in files) {
                        if (file.exists()) {
                            val content = DHFile.readAll(file);
                            if (content != null) {
                                val contentStr = content.toString(Charset.forName("UTF-8"))
                                val sb = StringBuffer()
                                NativeCrashManager.commitBaseUncatchInfo(context, sb)
                                sb.append("&etype=1")
                                sb.append("&log=" + URLEncoder.encode(contentStr, "utf-8"))
                                NativeCrashManager.commitErrorLog(sb.toString(), file)
                            }
                        }
                    }

                }
            }

        }

        /**
         * Names the file crash_<epoch millis>_<timeFormat text>.log; Kotlin's toByteArray encodes
         * UTF-8, matching the read in uploadCachedFiles. After an Exception tmpFile is still
         * returned, and it is null only if the failure came before the file was named.
         */
        fun writeCrashLog(context: Context, stackTraceMsg: String): File? {
            val sb = StringBuffer();
            var tmpCrashFileName = ""
            var outputStream: OutputStream? = null
            var tmpFile: File? = null

            var currentTimeMillis = System.currentTimeMillis();
            try {
                val fileDirectory = File(context.externalCacheDir, "uni-crash/java");
                if (!fileDirectory.exists()) {
                    fileDirectory.mkdirs();
                }
                tmpCrashFileName = ("crash_" + currentTimeMillis + "_"
                        + timeFormat.format(Date()) + ".log");
                var fileStoreDir = fileDirectory.absolutePath;
                tmpFile = File(fileStoreDir, tmpCrashFileName);
                outputStream = FileOutputStream(tmpFile);
                sb.append(stackTraceMsg);
                outputStream.write(sb.toString().toByteArray())
                outputStream.flush()
                outputStream.close();
                return tmpFile;
            } catch (e: Exception) {
                e.printStackTrace();
                try {
                    outputStream?.close()
                } catch (_: Exception) {
                }
            }
            return tmpFile;
        }

        /**
         * The pattern holds only numbers and dashes, so file names carry no locale words.
         */
        val timeFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.CHINESE);
        var initialized = false
        /**
         * Null until isWatchCrashEnabled first runs.
         */
        private var watchCrash: Boolean? = null
    }
}
