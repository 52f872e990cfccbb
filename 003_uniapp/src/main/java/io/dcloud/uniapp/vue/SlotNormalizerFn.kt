/*
 * Turns a raw slot into a ContextualRenderFn bound to ctx; a slot that already is one is returned
 * unchanged.
 */
package io.dcloud.uniapp.vue

internal open class SlotNormalizerFn : (String, Any, Any?) -> ContextualRenderFn {
    override fun invoke(key: String, rawSlot: Any, ctx: Any?): ContextualRenderFn {
        if (rawSlot is ContextualRenderFn) {
            return rawSlot
        }
        val normalized = withCtx(SlotInvokerFn(key, rawSlot), ctx as ComponentInternalInstance?) as ContextualRenderFn
        normalized._c = false
        return normalized
    }
}
