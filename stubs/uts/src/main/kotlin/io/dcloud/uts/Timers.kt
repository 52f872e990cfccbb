// Stands in for the runtime library's JS timers: setTimeout/setInterval/clearInterval run their callbacks on
// the main Looper.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper
import io.dcloud.uts.baselib.UniPlatform
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
private val timers = ConcurrentHashMap<Int, Runnable>()
private val lastTimerId = AtomicInteger(0)

private fun delayOf(timeout: Number): Long = timeout.toDouble().let { if (it.isNaN() || it < 0) 0L else it.toLong() }

/** Runs a callback of the runtime; what it throws goes to the registered error adapter, if any. */
internal fun runReportingErrors(callback: () -> Unit) {
    try {
        callback()
    } catch (e: Throwable) {
        UniPlatform.errorAdapter?.onUTSError(e) ?: throw e
    }
}

/** Runs the callback once after the delay on the main Looper; returns the timer id. */
fun setTimeout(callback: () -> Unit, timeout: Number): Number {
    val id = lastTimerId.incrementAndGet()
    val task = Runnable {
        timers.remove(id)
        runReportingErrors(callback)
    }
    timers[id] = task
    mainHandler.postDelayed(task, delayOf(timeout))
    return id
}

/** Runs the callback every `timeout` ms on the main Looper until clearInterval; returns the timer id. */
fun setInterval(callback: () -> Unit, timeout: Number): Number {
    val id = lastTimerId.incrementAndGet()
    val task = object : Runnable {
        override fun run() {
            if (!timers.containsKey(id)) return
            mainHandler.postDelayed(this, delayOf(timeout))
            runReportingErrors(callback)
        }
    }
    timers[id] = task
    mainHandler.postDelayed(task, delayOf(timeout))
    return id
}

fun clearInterval(id: Number) {
    timers.remove(id.toInt())?.let { mainHandler.removeCallbacks(it) }
}
