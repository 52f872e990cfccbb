/*
 * Wraps a raw UTS Set so that reads record dependencies and changes notify dependents, working on
 * toRaw(this) throughout. Elements are stored in raw form: add converts the value with toRaw
 * first, so a reactive wrapper and its raw object count as one element. Membership checks track
 * both forms. Readonly wrappers refuse add, delete and clear with a dev warning.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.vue.shared.__DEV__
import io.dcloud.uniapp.vue.shared.isSame
import io.dcloud.uts.Set
import io.dcloud.uts.json.IJsonStringify

open class UTSReactiveSet<E>(
	raw: Set<E>,
	// 只读
	isReadonly: Boolean = false,
	shallow: Boolean = false,
	skip: Boolean = false
) : Set<E>(), IUTSReactive<Set<E>>, IJsonStringify {
	override var __v_raw = raw

	override var __v_isReadonly = isReadonly

	override var __v_isShallow = shallow

	override var __v_skip = skip

	override fun __v_clone(isReadonly: Boolean, shallow: Boolean, skip: Boolean): UTSReactiveSet<E> {
		return UTSReactiveSet(__v_raw, isReadonly, shallow, skip)
	}

	override val size: Int
		get() {
			val target = toRaw(this) as Set<E>
			trackReactiveIterate(target, __v_isReadonly)
			return target.size
		}

	/**
	 * Adding an element already present, in either form, returns false and triggers nothing.
	 */
	override fun add(value: E): Boolean {
		if (__v_isReadonly) {
			if (__DEV__) {
				readonlyWarning(this, "Add", value)
			}
			return false
		}
		val rawValue = toRaw(value)
		val target = toRaw(this) as Set<E>
		val hadKey = target.has(rawValue)
		if (!hadKey) {
			target.add(rawValue)
			// The raw value serves as both key and value of the add notification.
			triggerReactiveAdd(target, rawValue as Any, rawValue)
			return true
		}
		return false
	}

	override fun has(value: E): Boolean {
		val target = toRaw(this) as Set<E>
		val rawValue = toRaw(value)
		// Both the given and raw forms are tracked when they differ, and either form found in the
		// set counts.
		if (!isSame(value, rawValue)) {
			trackReactiveHas(target, value as Any, __v_isReadonly)
		}
		trackReactiveHas(target, rawValue as Any, __v_isReadonly)
		return if (isSame(value, rawValue)) target.has(value) else target.has(value) || target.has(rawValue)
	}

	override fun delete(value: E): Boolean {
		var value = value
		if (__v_isReadonly) {
			if (__DEV__) {
				readonlyWarning(this, "Delete")
			}
			return false
		}
		val target = toRaw(this) as Set<E>
		var hadValue = target.has(value)
		// Falls back to the raw form when the value as given is not in the set.
		if (!hadValue) {
			value = toRaw(value)
			hadValue = target.has(value)
		}
		// Sets hold no separate old value, so null is reported with the delete.
		val oldValue: Any? = null
		val result = target.delete(value)
		if (hadValue) {
			triggerReactiveDelete(target, value as Any, oldValue)
		}
		return result
	}

	override fun clear() {
		if (__v_isReadonly) {
			if (__DEV__) {
				readonlyWarning(this, "Clear")
			}
			return
		}
		val target = toRaw(this) as Set<E>
		val hadItems = target.size != 0
		target.clear()
		// Only a non-empty set triggers on clear.
		if (hadItems) {
			triggerReactiveClear(target)
		}
	}

	override fun iterator(): MutableIterator<E> {
		val target = toRaw(this) as Set<E>
		// Iteration is tracked before the raw set's iterator is returned.
		trackReactiveIterate(target, __v_isReadonly)
		return target.iterator()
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
