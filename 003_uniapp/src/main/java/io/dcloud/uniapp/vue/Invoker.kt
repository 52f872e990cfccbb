/*
 * Holds a swappable native event handler in value and runs it through async error handling for
 * instance, passing the event as a one-element array.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts._uA

open class Invoker(open var instance: ComponentInternalInstance? = null) {
    open var value: Any? = null
    open operator fun invoke(event: Any?): Any? {
        return callWithAsyncErrorHandling(
            patchStopImmediatePropagation(this.value!!),
            this.instance,
            ERROR_CODES_NATIVE_EVENT_HANDLER,
            _uA(event)
        )
    }
}
