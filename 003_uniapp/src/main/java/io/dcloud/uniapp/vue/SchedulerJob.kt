/*
 * Mutable job record: invoke, optional id and flags, with active true and the others false.
 */
package io.dcloud.uniapp.vue

open class SchedulerJob(invoke: () -> Unit, id: Double? = null) {
    var id: Double? = id
    var pre = false
    var active = true
    var computed = false
    var allowRecurse: Boolean = false
    var ownerInstance: ComponentInternalInstance? = null
    var invoke: () -> Unit = invoke
}
