/*
 * Calls preventDefault on the event and always returns false.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.runtime.UniEvent

internal object PreventDefaultGuard : (UniEvent) -> Boolean {
    override fun invoke(e: UniEvent): Boolean {
        e.preventDefault()
        return false
    }
}
