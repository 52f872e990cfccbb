/*
 * Reads and writes per-edge integers in a SparseIntArray keyed by FlexEdge ordinal. ALL acts as
 * the fallback when reading and as a broadcast when writing.
 */
package io.dcloud.animation

import android.util.SparseIntArray
import io.dcloud.uniapp.dom.flexbox.FlexEdge

object FlexEdgeStore {
    @JvmStatic
    fun getEdgeOrDefault(map: SparseIntArray?, edge: Int, value: Int): Int {
        return if (map != null) {
            // Lookup order is the specific edge, then ALL, then the given default. For example, if
            // only ALL=8 is stored, reading TOP returns 8.
            return map.get(edge, map.get(FlexEdge.ALL.ordinal, value))
        } else {
            value
        }
    }

    @JvmStatic
    fun setEdgeValue(array: SparseIntArray, edge: Int, value: Int) {
        // Writing ALL also overwrites the four sides, so earlier per-side values are lost. Writing
        // one side leaves ALL untouched.
        if (edge == FlexEdge.ALL.ordinal) {
            array.put(FlexEdge.ALL.ordinal, value)
            array.put(FlexEdge.TOP.ordinal, value)
            array.put(FlexEdge.LEFT.ordinal, value)
            array.put(FlexEdge.RIGHT.ordinal, value)
            array.put(FlexEdge.BOTTOM.ordinal, value)
        } else {
            array.put(edge, value)
        }
    }
}
