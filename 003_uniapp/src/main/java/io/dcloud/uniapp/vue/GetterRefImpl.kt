/*
 * A read-only ref whose value calls the getter on each read and ignores every assignment.
 */
package io.dcloud.uniapp.vue

open class GetterRefImpl<T>(private var _getter: () -> T) : Ref<T>,
    IUTSReactiveReadonly {
    override var dep: TrackedMarkers<ReactiveEffect<T>>? = null

    override var value: T
        get() = _getter()
        set(value) {}

    override var __v_isReadonly = true

}
