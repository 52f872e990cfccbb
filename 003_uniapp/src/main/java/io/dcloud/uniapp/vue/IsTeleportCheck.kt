/*
 * Answers true only for a component whose options name is exactly Teleport.
 */
package io.dcloud.uniapp.vue

internal object IsTeleportCheck : (Any) -> Boolean {
    override fun invoke(type: Any): Boolean =
        type is CreateVueComponent && type.options.name == "Teleport"
}
