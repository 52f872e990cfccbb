/*
 * Orders scheduler jobs by ascending id; when the ids are equal, a job with pre set sorts before
 * one without it.
 */
package io.dcloud.uniapp.vue

internal object SchedulerJobComparator : (SchedulerJob, SchedulerJob) -> Number {
    override fun invoke(a: SchedulerJob, b: SchedulerJob): Number {
        // For example, ids 3 and 5 give a negative result, which puts 3 first.
        val diff = getId(a).toDouble().compareTo(getId(b).toDouble())
        if (diff == 0) {
            if (a.pre && !b.pre) {
                return -1
            }
            if (b.pre && !a.pre) {
                return 1
            }
        }
        return diff
    }
}
