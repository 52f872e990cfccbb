/*
 * Calls a raw slot with one argument and normalizes whatever it returns into a vnode array.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.vue.shared.__DEV__
import io.dcloud.uniapp.vue.shared.callFunction
import io.dcloud.uniapp.vue.shared.warn
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA

internal open class SlotInvokerFn(private val key: String, private val rawSlot: Any): (Any?) -> UTSArray<VNode> {
    override fun invoke(arg: Any?): UTSArray<VNode> {
        // In dev mode, a set currentInstance at call time triggers a warning that the slot's
        // dependencies go untracked.
        if (__DEV__ && currentInstance != null) {
            warn("Slot \"" + key + "\" invoked outside of the render function: this will not track dependencies used in the slot. Invoke the slot function inside the render function instead.")
        }
        // The !! throws if the raw slot returns null.
        return normalizeSlotValue(callFunction(rawSlot, _uA(arg))!!)
    }
}
