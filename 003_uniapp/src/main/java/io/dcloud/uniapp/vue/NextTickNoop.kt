/*
 * A callback that does nothing when called.
 */
package io.dcloud.uniapp.vue

internal object NextTickNoop : () -> Unit {
    override fun invoke() {}
}
