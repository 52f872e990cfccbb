/*
 * Caches the result of a getter behind a ReactiveEffect. When a dependency changes, the effect's
 * scheduler marks the value dirty and notifies subscribers. Reading `value` recomputes only while
 * the value is dirty, and writes go to the setter.
 */
package io.dcloud.uniapp.vue

public open class ComputedRef<T>(
    getter: () -> T,
    setter: (newValue: T) -> Unit,
    isReadonly: Boolean = false
) : Ref<T>, IUTSReactiveReadonly {
    override var dep: TrackedMarkers<ReactiveEffect<T>>? = null
    private var _value: T? = null
    val effect: ReactiveEffect<T>
    open val __v_isRef: Boolean = true
    override var __v_isReadonly: Boolean = false
    open var _dirty: Boolean = true
    open var _cacheable: Boolean = false
    private val _setter: (newValue: T) -> Unit = setter
    init {
        // The `!_dirty` check makes repeated dependency changes between two reads trigger
        // subscribers only once.
        effect = ReactiveEffect(getter, {
            // 依赖变化时标记为脏并通知订阅者
            if (!this._dirty) {
                this._dirty = true
                triggerRefValue(this)
            }
        })
        this.effect.computed = this
        this._cacheable = true
        this.effect.active = this._cacheable
        this.__v_isReadonly = isReadonly
    }
    override var value: T
        get() {
            // Tracking and caching act on the object that toRaw returns.
            val self = toRaw(this)
            trackRefValue(self)
            // `_cacheable` is true after init, so only the first read or a read after the
            // scheduler sets `_dirty` runs the getter. Other reads return the cached `_value`.
            if (self._dirty || !self._cacheable) {
                self._dirty = false
                self._value = self.effect.run()
            }
            @Suppress("UNCHECKED_CAST")
            return self._value as T
        }
        set(newValue) {
            this._setter(newValue)
        }
}
