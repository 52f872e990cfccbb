/*
 * Gives a job's id, or infinity when the id is null. Jobs without an id therefore compare after
 * every finite id.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.infinity

internal object GetIdFunction : (SchedulerJob) -> Double {
    override fun invoke(job: SchedulerJob): Double {
        return if (job.id == null) {
            infinity.toDouble()
        } else {
            job.id!!
        }
    }
}
