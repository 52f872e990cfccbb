/*
 * Passes the assigned value to invokeArrayFns over the stored handlers. The cast throws if fn is
 * not a UTSArray.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.vue.shared.invokeArrayFns
import io.dcloud.uts.UTSArray

internal class ModelAssignerArrayFn(
    private val fn: Any?,
) : (Any) -> Unit {
    override fun invoke(value: Any) {
        invokeArrayFns(
            fn as UTSArray<Any>,
            value,
        )
    }
}
