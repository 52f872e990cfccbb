/*
 * Registers a callback through emitter.once and returns the Number that call gives back.
 */
package io.dcloud.uniapp.framework.extapi

internal object OnceEventLambda : (String, Function<Any>) -> Number {
	override fun invoke(eventName: String, callback: Function<Any>): Number {
		return emitter.once(eventName, callback);
	}
}
