/*
 * Stores per-edge or per-corner floats for margin, padding or border in one FloatArray indexed by
 * enum ordinal. Any Edge or CORNER constant can be used as a key. A constant named ALL or EDGE_ALL
 * fills every slot on write and reads back as 0f. Clones get their own copy of the array.
 */
package io.dcloud.uniapp.dom.flexbox

import android.text.TextUtils
import androidx.annotation.RestrictTo
import java.util.Arrays

/**
 * 用于 StyleSpan 中存储如 Margin、padding、border 的值，不允许设置百分比，不允许使用 auto
 */
class FlexStyleShorthand(val type:TYPE) :Cloneable {
    enum class TYPE{
        MARGIN, PADDING, BORDER
    }
    enum class CORNER{
        BORDER_TOP_LEFT, BORDER_TOP_RIGHT,
        BORDER_BOTTOM_RIGHT, BORDER_BOTTOM_LEFT, ALL
    }
    /**
     * An Edge and a CORNER with the same ordinal read and write the same slot. For example,
     * CORNER.BORDER_TOP_LEFT shares slot 0 with the Edge whose ordinal is 0.
     */
    private var values: FloatArray

    operator fun get(edge: Enum<*>): Float {
        return getInternal(edge)
    }

    operator fun get(edge: CORNER): Float {
        return getInternal(edge)
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    operator fun set(edge: Enum<*>, value: Float) {
        setInternal(edge, value)
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    operator fun set(edge: CORNER, value: Float) {
        setInternal(edge, value)
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    fun replace(values: FloatArray) {
        this.values = values
    }

    private fun setInternal(edge: Enum<*>, value: Float) {
        // Matching is by enum name, so an "ALL" constant of any enum fills the array. Example:
        // set(ALL, 4f), then get(CORNER.BORDER_TOP_RIGHT), returns 4f.
        if (edge.name == "EDGE_ALL" || edge.name == "ALL") {
            Arrays.fill(values, value)
        } else {
            values[edge.ordinal] = value
        }
    }

    private fun getInternal(edge: Enum<*>): Float {
        // Reading ALL does not summarise the slots; it always yields 0f.
        return if (edge.name == "EDGE_ALL" || edge.name == "ALL") {
            0f
        } else values[edge.ordinal]
    }

    init {
        // large enough to be indexed by either an Edge or a CORNER ordinal
        values = FloatArray(FlexNodeStyle.Edge.values().size.coerceAtLeast(CORNER.values().size))
    }

    
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    override fun toString(): String {
        return if (TextUtils.isEmpty(values.toString())) {
            ""
        } else Arrays.toString(values)
    }

    
    public override fun clone(): Any {
        // Object.clone is shallow, so the clone is given its own copy of the values array.
        val clone = super.clone() as FlexStyleShorthand
        clone.values = values.copyOf()
        return clone
    }
}
