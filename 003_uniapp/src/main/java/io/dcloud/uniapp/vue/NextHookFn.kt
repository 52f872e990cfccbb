/*
 * Defers a vnode hook call; every argument is read from its reference only when invoked, so later
 * reassignments are seen.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.UTSArray
import kotlin.jvm.internal.Ref

internal open class NextHookFn(private val vnodeHook: Ref.ObjectRef<UTSArray<(VNode, VNode) -> Unit>>, private val parent: Ref.ObjectRef<ComponentInternalInstance?>, private val next: Ref.ObjectRef<VNode>, private val vnode: Ref.ObjectRef<VNode>): () -> Unit {
    override fun invoke() {
        invokeVNodeHook(vnodeHook.element!!, parent.element, next.element!!, vnode.element)
    }
}
