/*
 * Removes a listener from the shared emitter by event name and callback.
 */
package io.dcloud.uniapp.framework.extapi

import kotlin.Unit

internal object OffEventLambda : (String, Any?) -> Unit {
	override fun invoke(eventName: String, callback: Any?) {
		emitter.off(eventName, callback);
	}
}
