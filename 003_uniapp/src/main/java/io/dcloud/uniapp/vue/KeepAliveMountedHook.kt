/*
 * Marks the instance active, calls the functions stored under its a lifecycle key, then calls any
 * onVnodeMounted hooks with the parent instance.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.vue.shared.invokeArrayFns
import io.dcloud.uts.UTSArray

internal class KeepAliveMountedHook(
    private val instance: ComponentInternalInstance,
    private val vnode: VNode,
) : () -> Unit {
    override fun invoke() {
        instance.isDeactivated = false
        // The has check comes first because the non-null cast would throw on a missing key.
        if (instance.lifecycles.has("a")) {
            invokeArrayFns(instance.lifecycles["a"] as UTSArray<Any>)
        }

        val vnodeHook =
            vnode.props?.get("onVnodeMounted") as UTSArray<Any>?
        if (vnodeHook != null) {
            invokeVNodeHook(vnodeHook, instance.parent, vnode)
        }
    }
}
