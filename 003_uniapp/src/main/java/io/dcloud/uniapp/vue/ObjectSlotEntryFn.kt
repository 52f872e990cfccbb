/*
 * Normalizes one raw slot entry into the slots map: internal keys are skipped, functions become
 * normalized slots bound to ctx, other non-null values become fixed render functions, and null
 * values are dropped.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.vue.shared.__DEV__
import io.dcloud.uniapp.vue.shared.isFunction
import io.dcloud.uniapp.vue.shared.warn
import io.dcloud.uts.Map

internal open class ObjectSlotEntryFn(private val slots: Map<String, Any?>, private val ctx: Any?, private val instance: ComponentInternalInstance): (Any?, String) -> Unit {
    override fun invoke(value: Any?, key: String) {
        if (isInternalKey(key)) {
            return
        }
        if (isFunction(value)) {
            slots.set(key, normalizeSlot(key, value!!, ctx))
        } else if (value != null) {
            if (__DEV__) {
                warn("Non-function value encountered for slot \"" + key + "\". Prefer function slots for better performance.")
            }
            // Normalized once here, so every call of this slot returns the same vnode array.
            val normalized = normalizeSlotValue(value)
            slots.set(key, withCtx(VNodeSlotFn(normalized), instance))
        }
    }
}
