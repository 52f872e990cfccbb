/*
 * Wraps the given component instance in a new UniTeleport on every call.
 */
package io.dcloud.uniapp.vue

internal object TeleportInstanceFactory : (ComponentInternalInstance, String?) -> UniTeleport {
    override fun invoke(instance: ComponentInternalInstance, renderer: String?): UniTeleport {
        return UniTeleport(instance)
    }
}
