/*
 * Backs a delegated property with the map entry named after the property, reading and writing
 * through a Ref when the entry holds one.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.Map
import kotlin.reflect.KProperty

open class InjectDelegate(open var data: Map<String, Any?>) {
    open operator fun <T> getValue( thisRef: Any?, property: KProperty<*>): T {
        val rawValue = data.get(property.name)
        if(isRef(rawValue)) {
            return (rawValue as Ref<T>).value
        }
        return rawValue as T
    }

    open operator fun <T> setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val rawValue = data.get(property.name)
        if(isRef(rawValue)) {
            (rawValue as Ref<T>).value = value
        } else {
            // A missing or non-Ref entry is replaced outright by the plain value.
            data[property.name] = value
        }
    }
}
