/*
 * Reports, through the shared warn helper, a watch source that is not a getter, a ref, a reactive
 * object or an array of these.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.vue.shared.warn

internal object WarnInvalidWatchSource : (Any) -> Unit {
    override fun invoke(s: Any) {
        warn(
            "Invalid watch source: ",
            s,
            "A watch source can only be a getter/effect function, a ref, " + "a reactive object, or an array of these types."
        )
    }
}
