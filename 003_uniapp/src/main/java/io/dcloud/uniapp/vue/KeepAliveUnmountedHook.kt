/*
 * Calls the functions stored under da, then any onVnodeUnmounted hooks with the parent. Only after
 * that does it set isDeactivated, so the instance still reads as active while they run.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.vue.shared.invokeArrayFns
import io.dcloud.uts.UTSArray

internal class KeepAliveUnmountedHook(
    private val instance: ComponentInternalInstance,
    private val vnode: VNode,
) : () -> Unit {
    override fun invoke() {
        if (instance.lifecycles.has("da")) {
            invokeArrayFns(instance.lifecycles["da"] as UTSArray<Any>)
        }

        val vnodeHook =
            vnode.props?.get("onVnodeUnmounted") as UTSArray<Any>?
        if (vnodeHook != null) {
            invokeVNodeHook(vnodeHook, instance.parent, vnode)
        }

        instance.isDeactivated = true
    }
}
