@file:Suppress("UNCHECKED_CAST")

package io.dcloud.uniapp.vue

import android.os.Handler
import android.os.Looper
import io.dcloud.uniapp.vue.shared.callFunction
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uA

// ---- queue state, read and reset by FlushJobsTask ----

var queue: UTSArray<SchedulerJob> = UTSArray()
var flushIndex = 0
var flushing = false
var flushPending = false
var pendingPostFlushCbs: UTSArray<SchedulerJob> = UTSArray()
private var activePostFlushCbs: UTSArray<SchedulerJob>? = null
private var postFlushIndex = 0

/** The promise of the flush that is scheduled or running; resolved when that flush has finished. */
var currentFlushPromise: UTSPromise<Unit>? = null
private val flushResolvers = UTSArray<() -> Unit>()
/** Callbacks waiting for the next flush to finish (nextTick). */
private val afterFlushCallbacks = UTSArray<() -> Unit>()

val comparator: (a: SchedulerJob, b: SchedulerJob) -> Number = SchedulerJobComparator

/** A job without an id sorts after every job with one. */
val getId: (job: SchedulerJob) -> Double = GetIdFunction

private fun schedulerHandler(): Handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())

private val flushRunner = Runnable {
    FlushJobsTask()
    // another pass may have been scheduled by the flush itself; the callbacks wait for the last one
    if (!flushPending && !flushing) {
        val resolvers = flushResolvers.slice()
        flushResolvers.length = 0
        for (resolve in resolvers) resolve()
        val callbacks = afterFlushCallbacks.slice()
        afterFlushCallbacks.length = 0
        for (cb in callbacks) cb()
    }
}

/** Schedules a flush of the queues on the current thread's looper, once until it runs. */
fun runFlushJobs() {
    if (!flushing && !flushPending) {
        flushPending = true
        currentFlushPromise = UTSPromise { resolve -> flushResolvers.push({ resolve(Unit) }) }
        schedulerHandler().post(flushRunner)
    }
}

private fun queueIncludes(job: SchedulerJob, fromIndex: Int): Boolean {
    for (i in fromIndex until queue.size) {
        if (queue[i] === job) return true
    }
    return false
}

/** Index before the first job with a larger id, searched from the running job on. */
private fun findInsertionIndex(id: Double): Int {
    var start = flushIndex + 1
    var end = queue.size
    while (start < end) {
        val middle = (start + end) ushr 1
        if (getId(queue[middle]) < id) start = middle + 1 else end = middle
    }
    return start
}

/**
 * Adds job to the queue unless it is already waiting there (a running job that allows recursion may
 * queue itself again), kept in id order, and schedules a flush.
 */
fun queueJob(job: SchedulerJob) {
    val from = if (flushing && job.allowRecurse) flushIndex + 1 else flushIndex
    if (queue.size == 0 || !queueIncludes(job, from)) {
        val id = job.id
        if (id == null || !flushing) {
            queue.push(job)
        } else {
            queue.splice(findInsertionIndex(id), 0, job)
        }
        runFlushJobs()
    }
}

fun invalidateJob(job: SchedulerJob) {
    val i = queue.indexOf(job)
    if (i > flushIndex) {
        queue.splice(i, 1)
    }
}

private fun toJob(cb: Any): SchedulerJob = if (cb is SchedulerJob) cb else SchedulerJob({ callFunction(cb, _uA()) })

/** Queues a callback (a job, a function or an array of them) to run after the queued jobs. */
fun queuePostFlushCb(cb: Any) {
    if (cb is UTSArray<*>) {
        for (item in cb) {
            if (item != null) pendingPostFlushCbs.push(toJob(item))
        }
    } else {
        val job = toJob(cb)
        val active = activePostFlushCbs
        if (active == null || !active.slice(if (job.allowRecurse) postFlushIndex + 1 else postFlushIndex).includes(job)) {
            pendingPostFlushCbs.push(job)
        }
    }
    runFlushJobs()
}

fun queuePostRenderEffect(fn: Any) {
    queuePostFlushCb(fn)
}

/** Runs the pending post-flush callbacks once each, in id order. */
fun flushPostFlushCbs() {
    if (pendingPostFlushCbs.size == 0) {
        return
    }
    val deduped = UTSArray<SchedulerJob>()
    for (job in pendingPostFlushCbs) {
        if (!deduped.any { it === job }) deduped.push(job)
    }
    pendingPostFlushCbs.length = 0
    // a flush started inside a post-flush callback joins the running one
    val active = activePostFlushCbs
    if (active != null) {
        for (job in deduped) active.push(job)
        return
    }
    deduped.sort(FlushPostFlushComparator)
    activePostFlushCbs = deduped
    try {
        postFlushIndex = 0
        while (postFlushIndex < deduped.size) {
            val job = deduped[postFlushIndex]
            if (job.active) {
                job.invoke()
            }
            postFlushIndex++
        }
    } finally {
        activePostFlushCbs = null
        postFlushIndex = 0
    }
}

/**
 * Resolves after the pending flush (or on the next turn of the looper when none is pending) and,
 * given an instance, after its native render; fn runs just before.
 */
fun nextTick(fn: (() -> Unit)? = null, instance: ComponentInternalInstance? = null): UTSPromise<Unit> {
    return UTSPromise { resolve ->
        val done: () -> Unit = {
            NextTickWaiter(instance).invoke { _ ->
                try {
                    fn?.invoke()
                } finally {
                    resolve(Unit)
                }
            }
        }
        if (flushPending || flushing) {
            afterFlushCallbacks.push(done)
        } else {
            schedulerHandler().post(done)
        }
    }
}

internal fun clearScheduler() {
    queue.length = 0
    pendingPostFlushCbs.length = 0
    afterFlushCallbacks.length = 0
    flushResolvers.length = 0
    flushIndex = 0
    flushing = false
    flushPending = false
    currentFlushPromise = null
}
