/*
 * Exposes one key of an object as a Ref: reads fall back to the default when the entry is null,
 * and dep comes from the raw object's entry.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.IUTSObject

open class ObjectRefImpl<T>(private val _object:IUTSObject,private val _key:String,private val _defaultValue:T? = null):Ref<T> {
    override var dep: TrackedMarkers<ReactiveEffect<T>>?
        get() {
            return getDepFromReactive(toRaw(_object),_key)
        }
        set(value){

        }
    override var value: T
        get() = (_object.get(_key) ?: _defaultValue)as T
        set(newVal) {
            _object[_key] = newVal
        }
}
