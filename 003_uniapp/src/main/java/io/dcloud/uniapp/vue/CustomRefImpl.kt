/*
 * Adapts a factory into a Ref by handing it track and trigger callbacks that are bound to this
 * ref.
 */
package io.dcloud.uniapp.vue

open class CustomRefImpl<T>(factory: CustomRefFactory<T>) : Ref<T> {
    override var dep: TrackedMarkers<ReactiveEffect<T>>? = null

    private var _get: () -> T;
    private var _set: (value: T) -> Unit;

    init {
        var ret1 = factory(
            fun() {
                trackRefValue(this)
            },
            fun() {
                triggerRefValue(this)
            });

        // After this point, every read and write of value goes only through these returned
        // functions.
        _get = ret1.get;
        _set = ret1.set;
    }

    override var value: T
        get() = _get();
        set(newValue) {
            _set(newValue);
        }
}
