/*
 * Keeps a list of listeners for each event name and calls them when that event is emitted. Two
 * maps hold parallel arrays under each name, callback wrappers in one and once flags in the other,
 * so index i in both describes the same registration and every add or remove changes both
 * together.
 */
package io.dcloud.uniapp.framework.runtime

import io.dcloud.uniapp.vue.shared.isFunction
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.console
import io.dcloud.uts.inc

open class Emitter {
    private var map: Map<String, UTSArray<EmitterCallBackImpl>> = Map()
    private var onceMap: Map<String, UTSArray<Boolean>> = Map()
    /**
     * Next id to hand out: _on stores the current value, then on or once returns it and adds one,
     * so the first listener gets 1 and the second gets 2.
     */
    private var _id: Number = 1

    private fun _on(eventName: String, callback: Function<*>, once: Boolean = false) {
        if (!this.map.has(eventName)) {
            this.map.set(eventName, UTSArray())
        }
        if (!onceMap.has(eventName)) {
            onceMap.set(eventName, UTSArray())
        }
        this.map.get(eventName)!!.push(EmitterCallBackImpl(callback, this._id))
        this.onceMap.get(eventName)!!.push(once)
    }
    open fun on(eventName: String, callback: Function<*>): Number {
        this._on(eventName, callback)
        return this._id++
    }
    open fun once(eventName: String, callback: Function<*>): Number {
        this._on(eventName, callback, true)
        return this._id++
    }
    /**
     * With no callback, every listener of the event is dropped. Otherwise the callback matches a
     * registered function by identity or an id from on or once, and the scan runs from the end, so
     * only the newest match is removed; with no match, nothing changes.
     */
    open fun off(eventName: String, callback: Any? = null) {
        if (callback == null) {
            this.map.delete(eventName)
            this.onceMap.delete(eventName)
            return
        }
        val callbacks = this.map.get(eventName)
        val onceFns = this.onceMap.get(eventName)
        if (callbacks != null) {
            var index = -1
            // callback is either the registered function or the id returned by on/once
            val isFn = isFunction(callback)
            for (i in callbacks.length.toInt() - 1 downTo 0) {
                if (isFn && callbacks[i].fn === callback || !isFn && callbacks[i]._id === callback) {
                    index = i
                    break
                }
            }
            if (index != -1) {
                callbacks.splice(index, 1)
                onceFns!!.splice(index, 1)
            }
        }
    }
    /**
     * Listeners run in order with the spread args. If one throws, it is logged and the rest still
     * run. Once-listeners are spliced out after the loop, because splicing inside forEach would
     * shift the indices still being read.
     */
    open fun emit(eventName: String, vararg spreadArgs: Any) {
        val args = UTSArray(*spreadArgs)
        val callbacks = this.map.get(eventName)
        val onceFns = this.onceMap.get(eventName)
        val removeCallbacks = UTSArray<EmitterCallBackImpl>();
        callbacks?.forEach { callback, index ->
            try {
                callFunction(callback.fn, args)
            } catch (e: Throwable) {
                console.errorV1WithStack(e)
            }
            if (onceFns!![index]) {
                removeCallbacks.push(callback)
            }
        }
        for(callback in removeCallbacks){
            val index = callbacks!!.indexOf(callback)
            if (index != -1) {
                callbacks.splice(index, 1)
                onceFns!!.splice(index, 1)
            }
        }
    }
}
