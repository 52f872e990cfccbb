/*
 * Dispatches named events to listeners. Each event name maps to parallel listener and once-flag
 * arrays that must stay index-aligned. on and once append to both and return an id, off splices
 * both at one index, and emit calls every listener, then drops once-listeners.
 */
package io.dcloud.uniapp.framework.runtime

import io.dcloud.uniapp.vue.shared.callFunction
import io.dcloud.uniapp.vue.shared.isFunction
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.inc

open class Emitter {
	private var map: Map<String, UTSArray<EmitterCallBackImpl>> = Map()
	/**
	 * Kept index-aligned with map, so entry i says whether listener i is removed after its first
	 * emit.
	 */
	private var onceMap: Map<String, UTSArray<Boolean>> = Map()
	
	private var _id: Number = 1
	private fun _on(eventName: String, callback: Function<Any>, once: Boolean = false) {
		if (!map.has(eventName)) {
			map.set(eventName, UTSArray())
		}
		if (!onceMap.has(eventName)) {
			onceMap.set(eventName, UTSArray())
		}
		map.get(eventName)!!.push(EmitterCallBackImpl(callback, _id))
		onceMap.get(eventName)!!.push(once)
	}
	open fun on(eventName: String, callback: Function<Any>): Number {
		_on(eventName, callback)
		// Post-increment returns the id that _on just stored: the first call returns 1 and leaves
		// _id at 2.
		return _id++
	}
	open fun once(eventName: String, callback: Function<Any>): Number {
		_on(eventName, callback, true)
		return _id++
	}
	open fun off(eventName: String, callback: Any? = null) {
		if (callback == null) {
			map.delete(eventName)
			onceMap.delete(eventName)
			return
		}
		var callbacks = map.get(eventName)
		var onceFns = onceMap.get(eventName)
		if (callbacks == null) {
			return
		}
		var index = -1
		var isFn = isFunction(callback)
		// The search runs from the end, so when the same function is registered twice, the most
		// recent registration is removed.
		run {
			var i = callbacks.length.toInt() - 1
			while(i >= 0){
				if (isFn && callbacks[i].fn == callback) {
					index = i
					break
				} else if (!isFn && callbacks[i]._id == callback) {
					index = i
					break
				}
				i--
			}
		}
		if (index != -1) {
			callbacks.splice(index, 1)
			onceFns!!.splice(index, 1)
		}
	}
	open fun emit(eventName: String, vararg spreadArgs: Any?) {
		var args = UTSArray(*spreadArgs)
		var callbacks = map.get(eventName)
		var onceFns = onceMap.get(eventName)
		val removeCallbacks = UTSArray<EmitterCallBackImpl>()
		if (callbacks == null) {
			return
		}
		callbacks.forEach(fun(callback: EmitterCallBackImpl, index: Number){
			try {
				callFunction(callback.fn, args)
			} catch (err: Throwable) {
			}
			if (onceFns!![index] as Boolean) {
				removeCallbacks.push(callback)
			}
		})
		// Once-listeners are removed only after the loop, so splicing does not shift indices while
		// forEach still reads onceFns by index.
		removeCallbacks.forEach(fun(callback: EmitterCallBackImpl){
			val index = callbacks.indexOf(callback)
			if (index != -1) {
				callbacks.splice(index, 1)
				onceFns!!.splice(index, 1)
			}
		})
	}
}
