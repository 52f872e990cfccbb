/*
 * Views one index of a reactive array as a Ref. value reads and writes go through the array, and
 * dep is fetched from its raw form.
 */
package io.dcloud.uniapp.vue

open class ArrayRefImpl<T>: Ref<T> {
	private val `_object`: UTSReactiveArray<T>
	private val _key: Number
	
	constructor(_object: UTSReactiveArray<T>, _key: Number) {
		this.`_object` = _object
		this._key = _key
	}
	
	override var value: T
		get() {
			return `_object`.get(_key) as T
		}
		set(newVal) {
			`_object`.set(_key, newVal)
		}
		
	 override var dep: TrackedMarkers<ReactiveEffect<T>>?
		get() {
			return getDepFromReactive(toRaw(`_object`), _key)
		}
		set(newDep) {}
}
