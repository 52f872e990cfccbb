/*
 * Adds casting flags to a prop option map in place, based on where getTypeIndex finds "Boolean"
 * and "String" in the map's "type" entry.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.Map
import io.dcloud.uts.compareTo

open class NormalizePropsOptions: (Map<String, Any?>) -> Unit {
    override fun invoke(value: Map<String, Any?>) {
        val types = value.get("type")
        val booleanIndex = getTypeIndex("Boolean", types)
        val stringIndex = getTypeIndex("String", types)
        if (booleanIndex.compareTo(-1) > 0) {
            value.set("shouldCast", true)
        }
        // Set when String is absent or Boolean comes first; e.g. Boolean at 0 and String at 1
        // gives 0 < 1, so shouldCastTrue is set.
        if (stringIndex.compareTo(0) < 0 || booleanIndex.compareTo(stringIndex) < 0) {
            value.set("shouldCastTrue", true)
        }
    }
    companion object {
        val instance = NormalizePropsOptions()
    }
}
