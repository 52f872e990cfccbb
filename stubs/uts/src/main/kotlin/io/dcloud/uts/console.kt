// Stands in for the runtime library's JS console: formats its arguments JS-style, joined by spaces, and writes
// them to the Android log and to standard output.
package io.dcloud.uts

import android.util.Log

object console {
    private const val TAG = "console"

    fun log(vararg args: Any?) = write(Log.INFO, format(args))

    fun warn(vararg args: Any?) = write(Log.WARN, format(args))

    fun error(vararg args: Any?) = write(Log.ERROR, format(args))

    /** Logs at error level; takes a Throwable, a String or an array of them. */
    fun errorV1(vararg args: Any?) = write(Log.ERROR, format(args))

    /** Logs the error together with its stack trace (the caller's when no Throwable is given). */
    fun errorV1WithStack(vararg args: Any?) {
        val error = flatten(args).firstOrNull { it is Throwable } as Throwable? ?: Throwable()
        write(Log.ERROR, format(args) + "\n" + Log.getStackTraceString(error))
    }

    private fun flatten(args: Array<out Any?>): List<Any?> = args.flatMap { if (it is Array<*>) flatten(it) else listOf(it) }

    internal fun format(args: Array<out Any?>): String = flatten(args).joinToString(" ") { formatOne(it) }

    private fun formatOne(value: Any?): String = when (value) {
        null -> "null"
        is String -> value
        is Number -> numberToString(value)
        is Throwable -> value.toString()
        is UTSArray<*>, is kotlin.collections.Map<*, *>, is UTSObject, is Set<*> ->
            try {
                JSON.stringify(value)
            } catch (e: Exception) {
                value.toString()
            }
        else -> value.toString()
    }

    private fun write(priority: Int, message: String) {
        Log.println(priority, TAG, message)
        println(message)
    }
}
