package io.dcloud.uniapp.vue.shared

/** An entry of the performance timeline (a mark or a measure). */
interface PerformanceEntry {
    var name: String
    var entryType: String
    var startTime: Number
    var duration: Number
    fun toJSON(): String
}

/** Display text of an interpolation, as io.dcloud.uniapp.vue._tD. */
fun _tD(value: Any?): String = io.dcloud.uniapp.vue._tD(value)
