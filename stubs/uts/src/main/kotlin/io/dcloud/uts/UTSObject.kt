// Stands in for the runtime library's JS objects: IUTSObject, UTSObject (class instances with JS property
// access), UTSJSONObject (plain object), the JsonNotNull annotation and the object builder _uO.
package io.dcloud.uts

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.google.gson.internal.LinkedTreeMap
import io.dcloud.uts.android.ClassLogWrapper
import io.dcloud.uts.log.LogSelf
import io.dcloud.uts.log.LogSelfV2Simple
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import kotlin.text.split as ktSplit

interface IUTSObject {
    operator fun get(name: Any): Any?

    operator fun set(name: Any, value: Any?)
}

/** Marks a property that JSON parsing must not leave null. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
annotation class JsonNotNull

/** Declared Kotlin properties of a class below the runtime's own classes, read and written by name. */
internal object PropertyAccess {
    private fun ownClasses(obj: Any): List<Class<*>> {
        val result = ArrayList<Class<*>>()
        var c: Class<*>? = obj.javaClass
        while (c != null && c != Any::class.java && c != UTSObject::class.java && c != UTSJSONObject::class.java) {
            result.add(c)
            c = c.superclass
        }
        return result
    }

    private fun capitalized(name: String) = name.substring(0, 1).uppercase() + name.substring(1)

    private fun getter(obj: Any, name: String): Method? {
        for (c in ownClasses(obj)) for (m in c.declaredMethods) {
            if (m.parameterCount == 0 && !Modifier.isStatic(m.modifiers) &&
                (m.name == "get" + capitalized(name) || (name.startsWith("is") && m.name == name))) {
                m.isAccessible = true
                return m
            }
        }
        return null
    }

    private fun setter(obj: Any, name: String): Method? {
        val setName = "set" + capitalized(if (name.startsWith("is") && name.length > 2) name.substring(2) else name)
        for (c in ownClasses(obj)) for (m in c.declaredMethods) {
            if (m.parameterCount == 1 && !Modifier.isStatic(m.modifiers) && (m.name == setName || m.name == "set" + capitalized(name))) {
                m.isAccessible = true
                return m
            }
        }
        return null
    }

    private fun field(obj: Any, name: String): Field? {
        for (c in ownClasses(obj)) for (f in c.declaredFields) {
            if (f.name == name && !Modifier.isStatic(f.modifiers)) {
                f.isAccessible = true
                return f
            }
        }
        return null
    }

    fun has(obj: Any, name: String): Boolean = getter(obj, name) != null || field(obj, name) != null

    /** Returns NONE when the object declares no such property. */
    fun get(obj: Any, name: String): Any? {
        getter(obj, name)?.let { return it.invoke(obj) }
        field(obj, name)?.let { return it.get(obj) }
        return NONE
    }

    fun set(obj: Any, name: String, value: Any?): Boolean {
        setter(obj, name)?.let { it.invoke(obj, value); return true }
        field(obj, name)?.let { if (!Modifier.isFinal(it.modifiers)) { it.set(obj, value); return true } }
        return false
    }

    /** Names of the declared properties, in declaration order, the base class first. */
    fun names(obj: Any): List<String> {
        val result = ArrayList<String>()
        for (c in ownClasses(obj).reversed()) for (f in c.declaredFields) {
            if (Modifier.isStatic(f.modifiers) || f.isSynthetic) continue
            val name = f.name.removeSuffix("\$delegate")
            if (name.contains('$') || result.contains(name)) continue
            result.add(name)
        }
        return result
    }

    val NONE = Any()
}

open class UTSObject : IUTSObject, LogSelf, LogSelfV2Simple {
    internal val utsFields = LinkedTreeMap<String, Any?>()

    /** JS property read: a declared property by name, else a dynamic one. */
    override operator fun get(name: Any): Any? {
        val key = name.toString()
        val value = PropertyAccess.get(this, key)
        return if (value === PropertyAccess.NONE) utsFields[key] else value
    }

    /** JS property write: a declared property by name, else a dynamic one. */
    override operator fun set(name: Any, value: Any?) {
        val key = name.toString()
        if (!PropertyAccess.set(this, key, value)) utsFields[key] = value
    }

    /** The JSON-able map of the properties: declared ones, then dynamic ones. */
    open fun toJSON(): Any? {
        val map = Map<String, Any?>()
        for (name in PropertyAccess.names(this)) map[name] = get(name)
        map.putAll(utsFields)
        return map
    }

    override fun toLog(): Any? = this

    override fun toLogV2Simple(): Any = ClassLogWrapper.wrapClass(this, null, HashSet())
}

/** A JS plain object; its keys live in a Gson LinkedTreeMap (insertion ordered). */
open class UTSJSONObject : UTSObject {
    constructor() : super()

    constructor(map: kotlin.collections.Map<String, Any?>) : super() {
        utsFields.putAll(map)
    }

    /** The content when the JSON root was an array. */
    open var `__$arrayContent`: JSONArray? = null

    open fun getDynamicJSONFields(): LinkedTreeMap<String, Any?> = utsFields

    fun hasOwnProperty(key: String): Boolean = getDynamicJSONFields().containsKey(key) || PropertyAccess.has(this, key)

    /** JS for..in over the keys (`for (key in obj)`), their count, and the `in` check. */
    operator fun iterator(): Iterator<String> = toMap().keys.iterator()

    fun count(): Int = toMap().size

    operator fun contains(key: String): Boolean = hasOwnProperty(key)

    /** Value at a key path: "a.b.c" walks nested objects, "a[0]" indexes arrays; a key holding dots wins. */
    open fun resolveKeyPath(key: String): Any? {
        if (hasOwnProperty(key)) return get(key)
        var current: Any? = this
        for (part in key.replace("]", "").replace('[', '.').ktSplit('.')) {
            if (part.isEmpty()) continue
            current = when (current) {
                is UTSJSONObject -> current[part]
                is IUTSObject -> current[part]
                is List<*> -> part.toIntOrNull()?.let { current.getOrNull(it) }
                is kotlin.collections.Map<*, *> -> current[part]
                else -> return null
            }
        }
        return current
    }

    fun getString(key: String): String? = resolveKeyPath(key) as? String

    fun getString(key: String, def: String): String = getString(key) ?: def

    fun getNumber(key: String): Number? = resolveKeyPath(key) as? Number

    fun getJSON(key: String): UTSJSONObject? = when (val value = resolveKeyPath(key)) {
        is UTSJSONObject -> value
        is kotlin.collections.Map<*, *> -> UTSJSONObject(value.entries.associate { it.key.toString() to it.value })
        else -> null
    }

    fun getArray(key: String): UTSArray<Any>? = when (val value = resolveKeyPath(key)) {
        is UTSArray<*> -> @Suppress("UNCHECKED_CAST") (value as UTSArray<Any>)
        is List<*> -> @Suppress("UNCHECKED_CAST") UTSArray.fromNative(value as List<Any>)
        else -> null
    }

    /** A copy into a Map, nested objects converted too. */
    open fun toMap(): Map<String, Any?> {
        val map = Map<String, Any?>()
        for (name in PropertyAccess.names(this)) map[name] = get(name)
        for ((k, v) in getDynamicJSONFields()) map[k] = if (v is UTSJSONObject) v.toMap() else v
        return map
    }

    /** The map used for logging. */
    open fun toLogMap(): Map<String, Any?> = toMap()

    /** Conversion to fastjson: the array content, else a JSONObject with nested values converted. */
    open fun toJSONObject(): com.alibaba.fastjson.JSON {
        `__$arrayContent`?.let { return it }
        return toFastjson(toMap()) as JSONObject
    }

    /** Copies all fastjson entries in, nested objects becoming UTSJSONObject and arrays UTSArray. */
    fun fillJSON(json: JSONObject) {
        for ((k, v) in json) set(k, fromFastjson(v))
    }

    fun toJSONString(): String = JSON.stringify(this)

    override fun toJSON(): Any? = `__$arrayContent`?.let { fromFastjson(it) } ?: super.toJSON()

    companion object {
        internal fun toFastjson(value: Any?): Any? = when (value) {
            is UTSJSONObject -> value.toJSONObject()
            is kotlin.collections.Map<*, *> -> JSONObject(true).also { o -> for ((k, v) in value) o[k.toString()] = toFastjson(v) }
            is Collection<*> -> JSONArray().also { a -> for (v in value) a.add(toFastjson(v)) }
            is UTSObject -> toFastjson(value.toJSON())
            else -> value
        }

        internal fun fromFastjson(value: Any?): Any? = when (value) {
            is JSONObject -> UTSJSONObject().also { it.fillJSON(value) }
            is JSONArray -> UTSArray<Any?>().also { a -> for (v in value) a.add(fromFastjson(v)) }
            is Number -> normalize(value)
            else -> value
        }
    }
}

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject {
    val obj = UTSJSONObject()
    for ((k, v) in pairs) obj[k] = v
    return obj
}
