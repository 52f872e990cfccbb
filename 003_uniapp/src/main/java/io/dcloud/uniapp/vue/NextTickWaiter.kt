/*
 * Resolves with null at once when there is no instance. Otherwise it defers resolving until the
 * instance's $waitNativeRender calls back.
 */
package io.dcloud.uniapp.vue

internal class NextTickWaiter(
    private val instance: ComponentInternalInstance?,
) : ((Any?) -> Unit) -> Unit {
    override fun invoke(resolve: (value: Any?) -> Unit) {
        if (instance == null) {
            resolve(null)
        } else {
            instance.`$waitNativeRender`(NextTickResolveCall(resolve))
        }
    }
}
