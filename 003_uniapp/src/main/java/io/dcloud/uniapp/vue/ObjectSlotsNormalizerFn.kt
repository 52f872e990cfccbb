/*
 * Copies every raw slot into slots through ObjectSlotEntryFn, passing the raw map's "_ctx" entry
 * as the render context.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.Map

internal open class ObjectSlotsNormalizerFn : (Map<String, Any?>, Map<String, Any?>, ComponentInternalInstance) -> Unit {
    override fun invoke(rawSlots: Map<String, Any?>, slots: Map<String, Any?>, instance: ComponentInternalInstance) {
        val ctx = rawSlots.get("_ctx")
        rawSlots.forEach(ObjectSlotEntryFn(slots, ctx, instance))
    }
}
