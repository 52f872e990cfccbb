/*
 * An event handler that ignores the event it receives and always returns null.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.runtime.UniEvent

internal object EventInvokerNoop : (UniEvent) -> Any? {
    override fun invoke(e: UniEvent): Any? {
        return null
    }
}
