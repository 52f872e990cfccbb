package io.dcloud.uniapp.vue

import io.dcloud.uts.Map
import io.dcloud.uts.compareTo

/**
 * Example: type [Boolean, String] sets both flags, while [String, Boolean] sets only shouldCast.
 */
internal object PropCastFlagsSetter : (Map<String, Any?>) -> Unit {
    override fun invoke(prop: Map<String, Any?>) {
        val type = prop["type"]
        val booleanIndex = getTypeIndex("Boolean", type)
        val stringIndex = getTypeIndex("String", type)
        if (booleanIndex > -1) {
            prop.set("shouldCast", true)
        }
        // cast to true when there is no String type or Boolean comes before it
        if (stringIndex < 0 || booleanIndex < stringIndex) {
            prop.set("shouldCastTrue", true)
        }
    }
}
