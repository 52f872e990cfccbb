package io.dcloud.uniapp.dom.node.canvas

import android.graphics.DashPathEffect
import android.graphics.PathEffect

/**
 * The current line dash of a DrawableResource: the intervals from setLineDash and the offset from
 * lineDashOffset, both in px.
 */
class DashPath {
    private var intervals: FloatArray = FloatArray(0)
    private var offset: Float = 0f

    fun setIntervals(intervals: FloatArray) {
        this.intervals = intervals
    }

    fun setOffset(offset: Float) {
        this.offset = offset
    }

    /**
     * The effect for the paint, or null for a solid line (no intervals set, or an empty list).
     */
    fun getDashPath(): PathEffect? {
        if (intervals.size < 2) {
            return null
        }
        return DashPathEffect(intervals, offset)
    }
}
