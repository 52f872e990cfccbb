/*
 * Records named timestamps from Date.now() and turns pairs of them into PerformanceMeasure entries
 * that can later be looked up by name or entry type. Marks and measures are kept in two separate
 * maps keyed by name, so reusing a name overwrites the earlier value. Both marks must be recorded
 * before measure is called, or measure warns and returns null. The clear methods drop either one
 * name or everything.
 */
package io.dcloud.uniapp.vue.shared

import io.dcloud.uts.Date
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.console
import io.dcloud.uts.minus

open class Performance {
    private var marks: Map<String, Number> = Map()
    private var measures: Map<String, PerformanceMeasure> = Map()
    
    // 记录标记
    open fun mark(markName: String) {
        marks.set(markName, Date.now())
    }
    
    // 创建测量
    open fun measure(
        measureName: String,
        startMark: String,
        endMark: String
    ): PerformanceMeasure? {
        if (!marks.has(startMark)) {
            console.warn("Start mark '$startMark' not found.")
            return null
        }
        
        if (!marks.has(endMark)) {
            console.warn("End mark '$endMark' not found.")
            return null
        }
        
        // Both marks are known to exist after the checks above, so the casts only narrow the map's
        // nullable result. For example, a start mark at 100 and an end mark at 250 give a duration
        // of 150.
        val startTime = marks.get(startMark) as Number
        val endTime = marks.get(endMark) as Number
        // The end mark is not required to come later, so recording the two marks in the reverse
        // order gives a negative duration.
        val duration = endTime - startTime
        
        val measure = PerformanceMeasure(
            measureName,
            startTime,
            duration
        )
        
        measures.set(measureName, measure)
        return measure
    }
    
    // 清除标记
    open fun clearMarks(markName: String? = null) {
        if (markName == null) {
            marks.clear()
        } else {
            marks.delete(markName)
        }
    }
    
    // 清除测量
    open fun clearMeasures(measureName: String? = null) {
        if (measureName == null) {
            measures.clear()
        } else {
            measures.delete(measureName)
        }
    }
    
    // 清除所有标记和测量
    open fun clear() {
        marks.clear()
        measures.clear()
    }
    
     // 获取指定名称的条目
    open fun getEntriesByName(name: String): UTSArray<PerformanceEntry> {
        val entries = UTSArray<PerformanceEntry>()
        // Map.forEach passes the value first, so measure here is the stored PerformanceMeasure.
        // Only measures are searched here, never marks.
        measures.forEach { measure, _ ->
            if (name == measure.name) {
                entries.push(measure)
            }
        }
        return entries
    }
    
    // 获取指定类型的条目
    open fun getEntriesByType(type: String): UTSArray<PerformanceEntry> {
        val entries = UTSArray<PerformanceEntry>()
        measures.forEach { measure, _ ->
            if (type == measure.entryType) {
                entries.push(measure)
            }
        }
        return entries
    }
    
    // 获取当前时间(性能计时器)
    open fun now(): Number {
        return Date.now()
    }
}
