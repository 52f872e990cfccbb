/*
 * Wraps a raw UTSJSONObject so that field reads go through _tRG and field writes through _tRS,
 * while the data is held only in __v_raw. Field listing and key-path lookup call
 * trackReactiveIterate, but toMap and toJSONObject go straight to the raw object. Readonly
 * wrappers reject writes with a dev-only warning. Before storing, set unwraps values and forwards
 * them into existing refs.
 */
package io.dcloud.uniapp.vue

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import io.dcloud.uniapp.vue.shared.__DEV__
import io.dcloud.uts.Map
import io.dcloud.uts.UTSJSONObject
import com.google.gson.internal.LinkedTreeMap

open class UTSReactiveJSONObject : UTSJSONObject, IUTSReactive<UTSJSONObject> {
    override lateinit var __v_raw: UTSJSONObject
    override var __v_isReadonly: Boolean = false
    override var __v_isShallow: Boolean = false
    override var __v_skip: Boolean = false

    constructor(raw: UTSJSONObject, isReadonly: Boolean, shallow: Boolean, skip: Boolean) {
        this.__v_raw = raw
        this.__v_isReadonly = isReadonly
        this.__v_isShallow = shallow
        this.__v_skip = skip
    }

    override fun __v_clone(isReadonly: Boolean, shallow: Boolean, skip: Boolean): UTSReactiveJSONObject {
        return UTSReactiveJSONObject(this.__v_raw, isReadonly, shallow, skip)
    }

    /**
     * Forwards both read and write to the raw object, with no tracking call.
     */
    override var `__$arrayContent`: JSONArray?
        get() {
            return toRaw(this).`__$arrayContent`
        }
        set(value) {
            toRaw(this).`__$arrayContent` = value
        }

    override fun getDynamicJSONFields(): LinkedTreeMap<String, Any?> {
        val target = toRaw(this)
        trackReactiveIterate(target, this.__v_isReadonly)
        return target.getDynamicJSONFields()
    }

    override fun toMap(): Map<String, Any?> {
        return toRaw(this).toMap()
    }

    override fun toJSONObject(): JSON {
        return toRaw(this).toJSONObject()
    }

    override fun get(name: Any): Any? {
        val target = toRaw(this)
        // The raw value for name is read first and passed to _tRG with the readonly and shallow
        // flags, and _tRG's result is returned.
        return _tRG<UTSJSONObject, Any, Any?>(target, name, target.get(name), this.__v_isReadonly, this.__v_isShallow)
    }

    override fun set(name: Any, reassignedValue: Any?) {
        var value = reassignedValue
        if (this.__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Set", name)
            }

            return
        }

        val target = toRaw(this)
        var oldValue = target.get(name)
        // A readonly ref in the field cannot be replaced by a plain value, so the write is dropped
        // silently, with no warning and no _tRS call.
        if (isReadonly(oldValue) && isRef(oldValue) && !isRef(value)) {
            return
        }

        if (!this.__v_isShallow) {
            // Values that are already shallow or readonly are stored as given; other values are
            // unwrapped with toRaw, together with the old value, before use.
            if (!isShallow(value) && !isReadonly(value)) {
                oldValue = toRaw(oldValue)
                value = toRaw(value)
            }
            // When the old field holds a ref and the new value does not, the value is written into
            // that ref and the method returns early. The field keeps the same ref, and _tRS is not
            // called here.
            if (!io.dcloud.uniapp.vue.shared.isArray(target) && isRef(oldValue) && !isRef(value)) {
                @Suppress("UNCHECKED_CAST")
                ((oldValue as Ref<Any?>)).value = value
                return
            }
        }

        target.set(name, value)
        _tRS<UTSJSONObject, Any, Any?>(target, name, oldValue, value)
    }

    override fun resolveKeyPath(key: String): Any? {
        val target = toRaw(this)

        trackReactiveIterate(target, this.__v_isReadonly)
        // traverse receives this wrapper and the segments from resolveKeyPaths(key) before the
        // plain lookup on the raw object supplies the returned value.
        traverse(this, null, resolveKeyPaths(key))

        return target.resolveKeyPath(key)
    }

    override fun toJSON(): Any? {
        return super<IUTSReactive>.toJSON()
    }

    override fun toLog(): Any? {
        return super<IUTSReactive>.toLog()
    }

    override fun toLogV2Simple(): Any {
        return super<IUTSReactive>.toLogV2Simple()
    }
}
