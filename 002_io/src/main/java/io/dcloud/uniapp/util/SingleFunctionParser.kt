package io.dcloud.uniapp.util

/**
 * Parses one CSS function such as "cubic-bezier(0.1, 0.7, 1.0, 0.1)" and maps each argument.
 * parse gives null when the source is another function, and throws (RuntimeException) when it is
 * malformed or the mapper rejects an argument.
 */
class SingleFunctionParser<T>(private val source: String, private val mapper: FlatMapper<T>) {

    interface FlatMapper<T> {
        fun map(text: String?): T
    }

    fun parse(functionName: String): List<T>? {
        val s = source.trim()
        val open = s.indexOf('(')
        if (open < 0 || s.substring(0, open).trim() != functionName) return null
        if (!s.endsWith(")")) throw IllegalArgumentException("unclosed function: $source")
        return s.substring(open + 1, s.length - 1).split(',').map { mapper.map(it.trim()) }
    }
}
