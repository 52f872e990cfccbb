/*
 * Subscribes a callback on the shared emitter and returns the Number that emitter.on gives back.
 */
package io.dcloud.uniapp.framework.extapi

internal object OnEventLambda : (String, Function<Any>) -> Number {
	override fun invoke(eventName: String, callback: Function<Any>): Number {
		return emitter.on(eventName, callback)
	}
}
