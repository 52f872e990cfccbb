/*
 * Builds a value setter from the vnode's onUpdate:modelValue prop. An array gets wrapped so each
 * entry gets the value, and a single function is used as is. Null props throw.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.vue.shared.isArray

internal object ModelAssignerFactory : (VNode) -> (Any) -> Unit {
    override fun invoke(vnode: VNode): (Any) -> Unit {
        val fn = vnode.props!!["onUpdate:modelValue"]
        return if (isArray(fn)) {
            ModelAssignerArrayFn(fn)
        } else {
            fn as (Any) -> Unit
        }
    }
}
