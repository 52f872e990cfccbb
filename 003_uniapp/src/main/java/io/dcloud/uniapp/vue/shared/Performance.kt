/*
 * Keeps named timestamps from System.nanoTime in marks, and measure turns two of them into a
 * stored PerformanceMeasure holding their difference. Both marks must already exist, or measure
 * logs a warning and returns null. Measures are keyed by their name, so measuring again under the
 * same name replaces the earlier entry. The getEntries methods only search stored measures, never
 * marks.
 */
package io.dcloud.uniapp.vue.shared

import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.console
import io.dcloud.uts.minus

open class Performance {
    private var marks: Map<String, Number> = Map()
    private var measures: Map<String, PerformanceMeasure> = Map()
    open fun mark(markName: String) {
        // Marking an existing name again overwrites its timestamp, and the values are nanoseconds.
        this.marks.set(markName, System.nanoTime())
    }

    open fun measure(measureName: String, startMark: String, endMark: String): PerformanceMeasure? {
        if (!this.marks.has(startMark)) {
            console.warn("Start mark '$startMark' not found.")
            return null
        }
        if (!this.marks.has(endMark)) {
            console.warn("End mark '$endMark' not found.")
            return null
        }
        val startTime = this.marks.get(startMark)!!
        val endTime = this.marks.get(endMark)!!
        // The duration is negative when endMark was recorded after startMark was re-marked; for
        // example, start 9000 and end 4000 give -5000.
        val duration = endTime - startTime
        val measure = PerformanceMeasure(measureName, startTime, duration)
        this.measures.set(measureName, measure)
        return measure
    }

    open fun clearMarks(markName: String? = null) {
        if (markName === null) {
            this.marks.clear()
        } else {
            this.marks.delete(markName)
        }
    }

    open fun clearMeasures(measureName: String? = null) {
        if (measureName === null) {
            this.measures.clear()
        } else {
            this.measures.delete(measureName)
        }
    }

    open fun getEntriesByName(name: String): UTSArray<PerformanceEntry> {
        val entries: UTSArray<PerformanceEntry> = _uA()
        // The filter compares each stored entry's own name field, not the map key it is stored
        // under.
        this.measures.forEach { value, _ ->
            if (name == value.name) {
                entries.push(value)
            }
        }
        return entries
    }

    open fun getEntriesByType(type: String): UTSArray<PerformanceEntry> {
        val entries: UTSArray<PerformanceEntry> = _uA()
        this.measures.forEach { value, _ ->
            if (type == value.entryType) {
                entries.push(value)
            }
        }
        return entries
    }

    open fun now(): Number {
        // This uses the same clock as mark, so its value can be compared directly with stored mark
        // times.
        return System.nanoTime()
    }

    open fun clear() {
        this.marks.clear()
        this.measures.clear()
    }
}
