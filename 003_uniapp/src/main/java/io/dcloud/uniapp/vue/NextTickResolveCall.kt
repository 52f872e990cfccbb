/*
 * Turns a resolver into a callback with no arguments that resolves with null.
 */
package io.dcloud.uniapp.vue

internal class NextTickResolveCall(
    private val resolve: (value: Any?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        resolve(null)
    }
}
