/*
 * Defers a vnode hook call; the hook array is read at invocation, while parent and vnode stay
 * fixed from construction.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.UTSArray
import kotlin.jvm.internal.Ref

internal open class VNodeHookFn(private val vnodeHook: Ref.ObjectRef<UTSArray<(VNode, VNode) -> Unit>>, private val parent: ComponentInternalInstance, private val scopedInitialVNode: VNode): () -> Unit {
    override fun invoke() {
        invokeVNodeHook(vnodeHook.element!!, parent, scopedInitialVNode)
    }
}
