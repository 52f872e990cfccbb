/*
 * Pairs a listener function with the numeric id Emitter returns for it.
 */
package io.dcloud.uniapp.framework.runtime

open class EmitterCallBackImpl {
	open lateinit var fn: Function<Any>
	open lateinit var _id: Number
	constructor(fn: Function<Any>, _id: Number) {
		this.fn = fn
		this._id = _id
	}
}
