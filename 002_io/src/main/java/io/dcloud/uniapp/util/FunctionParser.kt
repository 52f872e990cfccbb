package io.dcloud.uniapp.util

import android.util.Property
import android.view.View

/**
 * Parses a list of CSS functions such as "translate(10px, 20%) rotate(45deg)": each function name
 * with its arguments goes to the mapper, and the property values of all functions are merged in
 * order (a later function overrides an earlier one on the same property; null values are dropped).
 */
class FunctionParser(private val source: String, private val mapper: Mapper) {

    interface Mapper {
        fun map(key: String, params: List<String>?): Map<Property<View, Float>, Float?>
    }

    fun parse(): Map<Property<View, Float>, Float> {
        val result = LinkedHashMap<Property<View, Float>, Float>()
        var pos = 0
        while (pos < source.length) {
            val open = source.indexOf('(', pos)
            if (open < 0) {
                if (source.substring(pos).isNotBlank()) throw IllegalArgumentException("bad function list: $source")
                break
            }
            val close = source.indexOf(')', open)
            if (close < 0) throw IllegalArgumentException("unclosed function: $source")
            val name = source.substring(pos, open).trim()
            if (name.isEmpty()) throw IllegalArgumentException("function without name: $source")
            val params = source.substring(open + 1, close).split(',', ' ').map { it.trim() }.filter { it.isNotEmpty() }
            for ((property, value) in mapper.map(name, params)) if (value != null) result[property] = value
            pos = close + 1
        }
        return result
    }
}
