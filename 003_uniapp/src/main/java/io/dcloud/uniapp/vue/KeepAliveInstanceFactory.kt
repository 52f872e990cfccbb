/*
 * Wraps the given component instance in a new UniKeepAlive on every call.
 */
package io.dcloud.uniapp.vue

internal object KeepAliveInstanceFactory : (ComponentInternalInstance, String?) -> UniKeepAlive {
    override fun invoke(instance: ComponentInternalInstance, renderer: String?): UniKeepAlive {
        return UniKeepAlive(instance)
    }
}
