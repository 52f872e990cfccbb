/*
 * A setter that discards the written value; its only effect is logging a console warning that the
 * computed value is readonly.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.console

internal object ComputedReadonlyWarning : (Any?) -> Unit {
    private fun warnReadonly(value: Any?) {
        // trigger warning
        console.warn("Write operation failed: computed value is readonly")
    }
    override fun invoke(p1: Any?) {
        warnReadonly(p1)
    }
}
