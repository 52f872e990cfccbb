/*
 * Runs one flush pass of the shared scheduler queue. It sorts the queue with comparator and calls
 * each active job in order. It then empties the queue, runs the post-flush callbacks and clears
 * the flushing state. It clears flushPending and sets flushing before any job runs.
 */
package io.dcloud.uniapp.vue

internal object FlushJobsTask : () -> Unit {
    override fun invoke() {
        flushPending = false
        flushing = true

        queue.sort(comparator)

        try {
            flushIndex = 0
            // The length is read again on each pass, so a job pushed during the loop still runs in
            // this pass.
            while (flushIndex < queue.length.toInt()) {
                val job = queue[flushIndex]
                if (job != null && job.active) {
                    job.invoke()
                }
                flushIndex++
            }
        } finally {
            // This runs even if a job throws, so the queue, index and flags are reset before the
            // exception goes on.
            flushIndex = 0
            queue.length = 0

            flushPostFlushCbs()

            flushing = false
            currentFlushPromise = null

            // Jobs queued while flushing get a new flush pass
            if (queue.length.toInt() > 0 || pendingPostFlushCbs.length.toInt() > 0) {
                runFlushJobs()
            }
        }
    }
}
