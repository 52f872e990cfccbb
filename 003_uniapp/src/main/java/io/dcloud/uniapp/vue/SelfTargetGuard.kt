/*
 * Answers true when the event target is not the very object that is the current target.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.runtime.UniEvent

internal object SelfTargetGuard : (UniEvent) -> Boolean {
    override fun invoke(e: UniEvent): Boolean = e.target !== e.currentTarget
}
