// Stands in for the runtime library's JS JSON object: stringify and parse into UTSJSONObject/UTSArray.
package io.dcloud.uts

import com.alibaba.fastjson.parser.Feature
import io.dcloud.uts.json.IJsonStringify

object JSON {
    /** JS JSON.stringify: toJSON() first, numbers as JS prints them, non-finite numbers as null. */
    fun stringify(value: Any?): String {
        val sb = StringBuilder()
        write(value, sb, ArrayList())
        return sb.toString()
    }

    /** JS JSON.parse: objects become UTSJSONObject, arrays UTSArray, numbers normalised. */
    fun parse(text: String): Any? = UTSJSONObject.fromFastjson(com.alibaba.fastjson.JSON.parse(text, Feature.OrderedField))

    /** The parsed object, or null when the text is no JSON object. */
    fun parseObject(text: String): UTSJSONObject? = try {
        parse(text) as? UTSJSONObject
    } catch (e: Exception) {
        null
    }

    private fun toJSONOf(value: Any): Any? = when (value) {
        is UTSObject -> value.toJSON()
        is UTSArray<*> -> value.toJSON()
        is Map<*, *> -> value.toJSON()
        is Set<*> -> value.toJSON()
        is IJsonStringify -> try {
            // toJSON is called without the key argument that JS JSON.stringify passes.
            value.javaClass.getMethod("toJSON").invoke(value)
        } catch (e: NoSuchMethodException) {
            value
        }
        else -> value
    }

    private fun write(input: Any?, sb: StringBuilder, stack: ArrayList<Any>) {
        var value = input
        if (value != null) {
            val json = toJSONOf(value)
            if (json !== value) value = json
        }
        when (value) {
            null, is Function<*> -> sb.append("null")
            is String, is Char -> quote(value.toString(), sb)
            is Boolean -> sb.append(value)
            is Number -> {
                val d = value.toDouble()
                sb.append(if (d.isNaN() || d.isInfinite()) "null" else numberToString(value))
            }
            else -> {
                // A cycle throws IllegalStateException here, whereas JS JSON.stringify throws a
                // TypeError with this message.
                if (stack.any { it === value }) throw IllegalStateException("Converting circular structure to JSON")
                stack.add(value)
                when (value) {
                    is kotlin.collections.Map<*, *> -> writeObject(value.entries.map { it.key.toString() to it.value }, sb, stack)
                    is Iterable<*> -> writeArray(value.toList(), sb, stack)
                    is Array<*> -> writeArray(value.toList(), sb, stack)
                    is IntArray -> writeArray(value.toList(), sb, stack)
                    is DoubleArray -> writeArray(value.toList(), sb, stack)
                    is FloatArray -> writeArray(value.toList(), sb, stack)
                    else -> writeObject(PropertyAccess.names(value).map { it to PropertyAccess.get(value, it) }, sb, stack)
                }
                stack.removeAt(stack.size - 1)
            }
        }
    }

    private fun writeObject(entries: List<Pair<String, Any?>>, sb: StringBuilder, stack: ArrayList<Any>) {
        sb.append('{')
        var first = true
        for ((k, v) in entries) {
            if (v is Function<*>) continue
            if (!first) sb.append(',')
            first = false
            quote(k, sb)
            sb.append(':')
            write(v, sb, stack)
        }
        sb.append('}')
    }

    private fun writeArray(items: List<Any?>, sb: StringBuilder, stack: ArrayList<Any>) {
        sb.append('[')
        for ((i, v) in items.withIndex()) {
            if (i > 0) sb.append(',')
            write(v, sb, stack)
        }
        sb.append(']')
    }

    private fun quote(s: String, sb: StringBuilder) {
        sb.append('"')
        for (c in s) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                '\b' -> sb.append("\\b")
                '\u000c' -> sb.append("\\f")
                else -> if (c < ' ') sb.append(String.format("\\u%04x", c.code)) else sb.append(c)
            }
        }
        sb.append('"')
    }
}
