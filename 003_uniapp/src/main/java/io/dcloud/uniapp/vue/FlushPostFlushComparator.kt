/*
 * Orders scheduler jobs by ascending getId. For ids 2 and 5 it returns -1, and for equal ids it
 * returns 0.
 */
package io.dcloud.uniapp.vue

internal object FlushPostFlushComparator : (SchedulerJob, SchedulerJob) -> Number {
    override fun invoke(first: SchedulerJob, second: SchedulerJob): Number =
        getId(first).toDouble().compareTo(getId(second).toDouble())
}
