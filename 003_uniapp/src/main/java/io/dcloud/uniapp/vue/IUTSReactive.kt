/*
 * Defines shared behavior for reactive wrappers around a raw value. It covers JSON output, plain
 * logging, and a structured log form that labels the wrapped value as a Proxy.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.android.ClassLogWrapper
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import io.dcloud.uts.json.IJsonStringify
import io.dcloud.uts.log.LogSelf
import io.dcloud.uts.log.LogSelfV2Simple

import java.util.Locale

interface IUTSReactive<T> : IJsonStringify, LogSelf, LogSelfV2Simple, IUTSReactiveSkip, IUTSReactiveReadonly, IUTSReactiveShallow{
    // 一般请勿直接访问 优先使用isReactive isReactiveReadonly 等方法进行判断
    open var __v_raw: T

    /**
     * Produces a wrapper that carries the requested readonly, shallow and skip flags.
     */
    open fun __v_clone(__v_isReadonly: Boolean = false, __v_isShallow: Boolean = false, __v_skip: Boolean = false): IUTSReactive<T>


    open fun toJSON(): Any? {
        // Calls traverse on the wrapper first, then returns the raw value rather than the wrapper.
        traverse(this);
        return this.__v_raw;
    }
    override fun toLog(): Any? {
        return this.__v_raw
    }
    override fun toLogV2Simple(): Any {
        val objMap: JsonElement = ClassLogWrapper.wrapClass(this.__v_raw, null,
            HashSet()
        );
        // show the wrapped value as Proxy(<name>) in the log output
        if (objMap is JsonObject) {
            // When the wrapped form already records a position, its name is rewritten, so a name
            // of Foo becomes Proxy(Foo).
            val jPos = objMap.get("__\$originalPosition")
            if (jPos is JsonObject) {
                val nameProp = jPos.get("name")
                val name = nameProp.getAsString()
                jPos.addProperty("name", "Proxy(" + name + ')')
            } else {
                // Otherwise, a new position entry is added only for the array, map and set
                // subtypes.
                val subType = objMap.get("subType")
                if (subType is JsonPrimitive) {
                    val st = subType.asString
                    if (listOf("array", "map", "set").contains(st)) {
                        val pos = JsonObject()
                        // Capitalizes the first letter, so a subtype of map yields Proxy(Map).
                        pos.addProperty("name", "Proxy(" + st.replaceFirstChar{ if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() } + ')')
                        objMap.add("__\$originalPosition", pos)
                    }
                }
            }
        }
        return objMap
    }
}
