/*
 * Normalizes children once and stores them as the instance's "default" slot, bound to that
 * instance.
 */
package io.dcloud.uniapp.vue

internal open class VNodeSlotsFn : (ComponentInternalInstance, Any) -> Unit {
    override fun invoke(instance: ComponentInternalInstance, children: Any) {
        val normalized = normalizeSlotValue(children)
        instance.slots.set("default", withCtx(VNodeSlotFn(normalized), instance))
    }
}
