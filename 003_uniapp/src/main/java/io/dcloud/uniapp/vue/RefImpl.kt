/*
 * Keeps a raw value for change checks and a reactive or direct value for reads. Reading tracks the
 * ref; writing updates both values and triggers only when hasChanged reports a difference.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.vue.shared.hasChanged

open class RefImpl<T>(value: T, override var __v_isShallow: Boolean) : Ref<T>, IUTSReactiveShallow {
    private var _value: T
    private var _rawValue: T
    override var dep: TrackedMarkers<ReactiveEffect<T>>? = null
    val __v_isRef = true
    override var value: T
        get() {
            trackRefValue(this as RefBase<T>)
            return _value
        }
        set(reassignedNewVal) {
            var newVal = reassignedNewVal
            // Shallow refs and shallow or readonly values are kept as given; others are compared
            // and stored through toRaw.
            val useDirectValue = __v_isShallow || isShallow(newVal) || isReadonly(newVal)
            newVal = if (useDirectValue) newVal else toRaw(newVal)
            if (hasChanged(newVal, _rawValue)) {
                _rawValue = newVal
                _value = if (useDirectValue) newVal else toReactive(newVal) as T
                triggerRefValue(this as RefBase<T>, newVal)
            }
        }
    init {
        _rawValue = if (__v_isShallow) value else toRaw(value)
        _value = if (__v_isShallow) value else toReactive(value) as T
    }
}
