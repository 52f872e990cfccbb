/*
 * Wraps a raw UTS Map so that reads record dependencies and writes notify dependents. Every
 * overridden member first resolves toRaw(this) and works on that raw map. Reads of size, iteration
 * and has call the track functions with the readonly flag. put, delete and clear call the trigger
 * functions only after changing the raw map, and only when the raw map actually changed. A
 * readonly wrapper refuses writes and warns in dev builds. __v_clone builds another view over the
 * same raw map with different flags.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.vue.shared.__DEV__
import io.dcloud.uniapp.vue.shared.isSame
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSIterator
import io.dcloud.uts.json.IJsonStringify

open class UTSReactiveMap<K, V>(
	raw: Map<K, V>,
	// 只读
	isReadonly: Boolean = false,
	shallow: Boolean = false,
	skip: Boolean = false
) : Map<K, V>(), IUTSReactive<Map<K, V>>, IJsonStringify {
	/**
	 * The wrapped map; every overridden member reaches it through toRaw(this).
	 */
	override var __v_raw = raw

	override var __v_isReadonly = isReadonly

	override var __v_isShallow = shallow

	override var __v_skip = skip

	/**
	 * When true, put writes into a ComputedRef stored under the key instead of replacing that ref.
	 */
	open var __v_isByDelegate = false

	/**
	 * The clone shares the same raw map, so writes through either view reach the same entries and
	 * notifications.
	 */
	override fun __v_clone(isReadonly: Boolean, shallow: Boolean, skip: Boolean): UTSReactiveMap<K, V> {
		return UTSReactiveMap(__v_raw, isReadonly, shallow, skip)
	}

	override val size: Int
		get() {
			val target = toRaw(this) as Map<K, V>
			// Size is tracked as iteration, so adding or removing keys reruns dependents.
			trackReactiveIterate(target, __v_isReadonly)
			return target.size
		}

	override fun get(key: K): V? {
		val target = toRaw(this) as Map<K, V>
		// The raw value is passed to _tRG together with the readonly and shallow flags, and _tRG's
		// result is returned in its place.
		return _tRG(target, key as Any, target.get(key), __v_isReadonly, __v_isShallow) as V?
	}

	override fun put(key: K, value: V): V? {
		if (__v_isReadonly) {
			if (__DEV__) {
				readonlyWarning(this, "Set", key)
			}
			// A readonly put leaves the map unchanged and returns null, whatever the key held.
			return null
		}
		val target = toRaw(this) as Map<K, V>
		// hadKey is taken before the write, because it decides between an add notification and a
		// set notification.
		val hadKey = target.has(key)
		var oldValue: Any? = target.get(key)
		var isComputed: Boolean = false
		// 通过委托访问时，computed 属性写入到其 value 上
		if (__v_isByDelegate && oldValue is ComputedRef<*>) {
			isComputed = true
			(oldValue as ComputedRef<Any?>).value = value
			oldValue = (oldValue as ComputedRef<Any?>).value
		}
		val result = if (isComputed) value else target.put(key, value)
		if (!hadKey) {
			triggerReactiveAdd(target, key as Any, value)
		} else {
			_tRS(target, key as Any, oldValue, value)
		}
		return result
	}

	override fun has(key: K): Boolean {
		val target = toRaw(this) as Map<K, V>
		// When the key given differs from its raw form, both forms are tracked, and an entry under
		// either one counts as a hit.
		val rawKey = toRaw(key)
		if (!isSame(key, rawKey)) {
			trackReactiveHas(target, key as Any, __v_isReadonly)
		}
		trackReactiveHas(target, rawKey as Any, __v_isReadonly)
		return if (isSame(key, rawKey)) target.has(key) else target.has(key) || target.has(rawKey)
	}

	// The entries live in the raw map, so a lookup by key (the property delegates use it) asks has.
	override fun containsKey(key: K): Boolean = has(key)

	override fun delete(key: K): Boolean {
		var key = key
		if (__v_isReadonly) {
			if (__DEV__) {
				readonlyWarning(this, "Delete")
			}
			return false
		}
		val target = toRaw(this) as Map<K, V>
		// If the key as given is missing, delete retries with its raw form.
		var hadKey = target.has(key)
		if (!hadKey) {
			key = toRaw(key)
			hadKey = target.has(key)
		}
		val oldValue = target.get(key)
		val result = target.delete(key)
		// Only an existing key triggers; deleting a missing key returns the raw map's result
		// silently.
		if (hadKey) {
			triggerReactiveDelete(target, key as Any, oldValue)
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
		val target = toRaw(this) as Map<K, V>
		// Checked before clearing, so clearing an empty map notifies nothing.
		val hadItems = target.size != 0
		target.clear()
		if (hadItems) {
			triggerReactiveClear(target)
		}
	}

	/**
	 * keys, entries and values hand out the raw map's collections without any tracking.
	 */
	override val keys: MutableSet<K> get() = (toRaw(this) as Map<K, V>).keys

	override val entries: MutableSet<MutableMap.MutableEntry<K, V>> get() = (toRaw(this) as Map<K, V>).entries

	override val values: MutableCollection<V> get() = (toRaw(this) as Map<K, V>).values

	override fun forEach(action: (V) -> Unit) {
		val target = toRaw(this) as Map<K, V>
		// Each forEach overload tracks iteration before delegating to the raw map.
		trackReactiveIterate(target, __v_isReadonly)
		target.forEach(action)
	}

	override fun forEach(action: (value: V, key: K) -> Unit) {
		val target = toRaw(this) as Map<K, V>
		trackReactiveIterate(target, __v_isReadonly)
		target.forEach(action)
	}

	override fun forEach(action: (value: V, key: K, thisArg: Map<K, V>) -> Unit) {
		val target = toRaw(this) as Map<K, V>
		trackReactiveIterate(target, __v_isReadonly)
		target.forEach(action)
	}

	override fun valueIterator(): UTSIterator<UTSArray<Any?>> {
		val target = toRaw(this) as Map<K, V>
		trackReactiveIterate(target, __v_isReadonly)
		return target.valueIterator()
	}

	override fun toJSON(): Any? {
		// JSON and log output come from the IUTSReactive defaults rather than from Map.
		return super<IUTSReactive>.toJSON()
	}

	override fun toLog(): Any? {
		return super<IUTSReactive>.toLog()
	}

	override fun toLogV2Simple(): Any {
		return super<IUTSReactive>.toLogV2Simple()
	}
}
