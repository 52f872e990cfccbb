/*
 * Base for reactive objects whose properties go through get and set. When the concrete class also
 * implements IUTSReactive, reads pass the raw object's value through _tRG. Writes store into
 * toRaw(this) and report the old and new values to _tRS. Readonly instances refuse writes.
 * Subclasses build new instances with given flags through __v_create.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.vue.shared.__DEV__
import io.dcloud.uts.UTSObject

abstract class UTSReactiveObject : UTSObject(), IUTSReactiveReadonly, IUTSReactiveShallow {
	override var __v_isReadonly = false

	override var __v_isShallow = false

	abstract fun __v_create(__v_isReadonly: Boolean, __v_isShallow: Boolean, __v_skip: Boolean): UTSReactiveObject

	/**
	 * Lets callers check a write up front; it warns in dev builds and answers false when readonly.
	 */
	open fun __v_canSet(key: String): Boolean {
		if (__v_isReadonly) {
			if (__DEV__) {
				readonlyWarning(this, "Set", key)
			}
			return false
		}
		return true
	}

	override fun set(name: Any, value: Any?) {
		if (this is IUTSReactive<*>) {
			if (__v_isReadonly) {
				if (__DEV__) {
					readonlyWarning(this, "Set", name)
				}
				return
			}
			// The old value is read before the write so that _tRS receives both values.
			val target = toRaw(this) as UTSObject
			val oldValue = target.get(name)
			target.set(name, value)
			_tRS(target, name, oldValue, value)
		}
		super.set(name, value)
	}

	override fun get(name: Any): Any? {
		if (this is IUTSReactive<*>) {
			val target = toRaw(this) as UTSObject
			return _tRG(target, name, target.get(name), __v_isReadonly, __v_isShallow)
		}
		return super.get(name)
	}
}
