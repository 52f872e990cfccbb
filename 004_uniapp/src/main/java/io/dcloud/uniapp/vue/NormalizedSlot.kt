/*
 * Wraps a raw slot function under its slot key. Calling the wrapper passes the single argument as
 * a one-element array and turns the result into a VNode array with normalizeSlotValue.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.vue.shared.__DEV__
import io.dcloud.uniapp.vue.shared.callFunction
import io.dcloud.uniapp.vue.shared.warn
import io.dcloud.uts.UTSArray
import io.dcloud.uts.utsArrayOf

open class NormalizedSlot: (Any?) -> UTSArray<VNode> {
    open lateinit var key: String
    open var rawSlot: Any? = null
    constructor(key: String, rawSlot: Any?) {
        this.key = key
        this.rawSlot = rawSlot
    }
    override fun invoke(arg: Any?): UTSArray<VNode> {
        // In dev builds, warns whenever a current component instance is set at call time, naming
        // the slot by its key.
        if (__DEV__ && currentInstance != null) {
            warn("Slot \"" + this.key + "\" invoked outside of the render function: this will not track dependencies used in the slot. Invoke the slot function inside the render function instead.")
        }
        // Both the raw slot and its result are forced non-null, so a null slot or a null return
        // throws.
        return normalizeSlotValue(callFunction(this.rawSlot!!, utsArrayOf(arg))!!)
    }
}
