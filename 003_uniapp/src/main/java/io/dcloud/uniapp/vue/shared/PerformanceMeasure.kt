/*
 * Holds one measure's name, start time and duration, with entryType set to "measure" on creation.
 * toJSON writes these four fields into a JSON-shaped string by concatenation.
 */
package io.dcloud.uniapp.vue.shared

open class PerformanceMeasure(name: String, startTime: Number, duration: Number) :
    PerformanceEntry {
    override var name: String = name

    override var entryType: String = "measure"

    override var startTime: Number = startTime

    override var duration: Number = duration

    /**
     * Numbers are written in their toString form, and name is placed between quotes exactly as it
     * is.
     */
    override fun toJSON(): String {
        return "{" +
                "\"name\": \"$name\", " +
                "\"entryType\": \"${entryType}\", " +
                "\"startTime\": $startTime, " +
                "\"duration\": $duration" +
                "}"
    }
}
