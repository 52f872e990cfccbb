/*
 * Calls stopPropagation on the event and always returns false.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.runtime.UniEvent

internal object StopPropagationGuard : (UniEvent) -> Boolean {
    override fun invoke(e: UniEvent): Boolean {
        e.stopPropagation()
        return false
    }
}
