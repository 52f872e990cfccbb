/*
 * Wraps android.util.Log with overloads that fall back to the DCloud_LOG tag when none is given,
 * and only emits debug output when APKConfig.DEBUG is set. It also turns a throwable and its cause
 * chain into one string.
 */
package io.dcloud.uniapp.util

import android.util.Log
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter

object LogUtils {
    private const val LOGTAG = "DCloud_LOG"
    private const val MSC_TAG = "DCloud_"
    private const val EXCEPTION_TAG = "DCloud_Exception"

    fun d(pTag: String?, pMsg: String?) {
        if (APKConfig.DEBUG) {
            // The !! makes a null message throw NullPointerException, but only when debug logging
            // is on.
            Log.d(pTag, pMsg!!)
        }
    }

    fun d(pTag: String?, vararg msg: Any?) {
        val buffer = StringBuffer()
        for (s in msg) {
            // Each argument is followed by a semicolon, so d("T", "a", 1) logs "a;1;", and a null
            // argument appears as "null".
            buffer.append(s).append(";")
        }
        d(pTag, buffer.toString())
    }

    fun d(pMsg: String?) {
        d(LOGTAG, pMsg)
    }

    fun i(pTag: String?, pMsg: String?) {
        // A null message is dropped instead of being passed to Log.i.
        pMsg?.let { Log.i(pTag, it) }
    }

    fun i(pMsg: String?) {
        i(LOGTAG, pMsg)
    }

    fun w(pMsg: String?, pTr: Throwable?) {
        // The trace goes to standard error and is also attached to the Log.w entry.
        pTr?.printStackTrace()
        Log.w(EXCEPTION_TAG, pMsg, pTr)
    }

    fun w(tag: String?, pMsg: String) {
        Log.w(tag, pMsg)
    }

    fun w(pTr: Throwable?) {
        w("", pTr)
    }

    fun e(pTag: String?, pMsg: String?) {
        pMsg?.let { Log.e(pTag, it) }
    }

    fun e(pMsg: String?) {
        e(LOGTAG, pMsg)
    }

    fun getStackTrace(e: Throwable): String {
        var sw: StringWriter? = null
        var pw: PrintWriter? = null
        try {
            sw = StringWriter()
            pw = PrintWriter(sw)
            e.printStackTrace(pw)
            var cause: Throwable? = e.cause
            // Each cause's trace is appended after the top-level trace, walking the chain until a
            // throwable has no cause.
            while (cause != null) {
                cause.printStackTrace(pw)
                cause = cause.cause
            }
            pw.flush()
            sw.flush()
        } finally {
            try {
                sw?.close()
            } catch (e1: IOException) {
                e1.printStackTrace()
            }
            pw?.close()
        }
        return sw.toString()
    }
}
