/*
 * Caches a derived value. Reading value registers the reader as a dependent and reruns the effect
 * only when the ref is dirty or not cacheable. The callback handed to the effect marks the ref
 * dirty and notifies dependents once, until the next read clears the flag. Writes go to the
 * setter.
 */
package io.dcloud.uniapp.vue

import kotlin.properties.Delegates

open class ComputedRef<T>(
	getter: ComputedGetter<T>,
	setter: ComputedSetter<T>,
	isReadonly: Boolean = false
) : Ref<T>, IUTSReactiveReadonly {
	override var __v_isReadonly: Boolean by Delegates.notNull()
	open val __v_isRef = true
	private var _value: Any? = null
	open var _dirty = true
	open var _cacheable: Boolean by Delegates.notNull()
	open lateinit var effect: ReactiveEffect<T>
	override var dep: TrackedMarkers<ReactiveEffect<T>>? = null
	private val _setter: ComputedSetter<T>
	open override var value: T
		get() {
			// toRaw lets reads through a proxy share the raw instance's cache and flags.
			val self = toRaw(this) as ComputedRef<T>
			trackRefValue<ComputedRef<T>>(self)
			if (self._dirty || !self._cacheable) {
				self._dirty = false
				self._value = self.effect.run()
			}
			return self._value as T
		}
		set(newValue) {
			_setter(newValue)
		}

	init {
		this._setter = setter
		this.effect = ReactiveEffect(getter, fn@{
			if (!this._dirty) {
				this._dirty = true
				triggerRefValue<ComputedRef<T>>(this)
			}
		})
		this.effect.computed = this
		this._cacheable = true
		this.effect.active = this._cacheable
		this.__v_isReadonly = isReadonly
	}
}
