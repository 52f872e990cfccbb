// Stands in for the runtime library's log-tree builder: the JSON tree the console shows for a value.
package io.dcloud.uts.android

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSObject
import io.dcloud.uts.toString_number_nullable

object ClassLogWrapper {
    /**
     * The log tree of a value: {"type", "subType" ("array", "map", "set", "null"), "className", "value"} and,
     * for a value that knows its source, "__$originalPosition": {"name", "file", "line", "column"}.
     * A value already on the path from the root (in `visited`) is shown as "[Circular]".
     */
    fun wrapClass(obj: Any?, parent: Any?, visited: HashSet<Any>): JsonElement {
        val node = JsonObject()
        node.addProperty("type", if (obj == null) "object" else UTSAndroid.`typeof`(obj))
        when (obj) {
            null -> {
                node.addProperty("subType", "null")
                node.addProperty("value", "null")
                return node
            }
            is String, is Number, is Boolean, is Char -> {
                node.addProperty("value", obj.toString_number_nullable())
                return node
            }
            is Function<*> -> {
                node.addProperty("value", "function")
                return node
            }
        }
        obj!!
        node.addProperty("className", obj.javaClass.simpleName)
        if (obj is IUTSSourceMap) obj.`__$getOriginalPosition`()?.let {
            val pos = JsonObject()
            pos.addProperty("name", it.name)
            pos.addProperty("file", it.file)
            pos.addProperty("line", it.line)
            pos.addProperty("column", it.column)
            node.add("__\$originalPosition", pos)
        }
        if (visited.any { it === obj }) {
            node.addProperty("value", "[Circular]")
            return node
        }
        visited.add(obj)
        when (obj) {
            is kotlin.collections.Map<*, *> -> {
                node.addProperty("subType", "map")
                val entries = JsonArray()
                for ((k, v) in obj) {
                    val entry = JsonObject()
                    entry.add("key", wrapClass(k, obj, visited))
                    entry.add("value", wrapClass(v, obj, visited))
                    entries.add(entry)
                }
                node.add("value", entries)
            }
            is kotlin.collections.Set<*> -> {
                node.addProperty("subType", "set")
                node.add("value", JsonArray().also { a -> for (v in obj) a.add(wrapClass(v, obj, visited)) })
            }
            is Collection<*> -> {
                node.addProperty("subType", "array")
                node.add("value", JsonArray().also { a -> for (v in obj) a.add(wrapClass(v, obj, visited)) })
            }
            is UTSObject -> {
                val props = JsonObject()
                (obj.toJSON() as? kotlin.collections.Map<*, *>)?.forEach { (k, v) -> props.add(k.toString(), wrapClass(v, obj, visited)) }
                node.add("value", props)
            }
            else -> node.add("value", JsonPrimitive(obj.toString()))
        }
        visited.remove(obj)
        return node
    }
}
