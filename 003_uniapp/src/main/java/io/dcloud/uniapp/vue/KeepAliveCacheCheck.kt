/*
 * Prunes one KeepAlive cache entry. If the entry has the same type and key, by identity, as the
 * current inner child, it is kept mounted. Its shape flag is reset and its da functions are queued
 * to run after render. Any other entry is unmounted from the document.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.runtime.UniDocument
import io.dcloud.uts.UTSArray

internal class KeepAliveCacheCheck(
    private val instance: ComponentInternalInstance,
    private val document: UniDocument,
) : (VNode, Any) -> Unit {
    override fun invoke(cached: VNode, key: Any) {
        val subTree = instance.subTree
        val vnode = getInnerChild(subTree)

        // The currently rendered child is not unmounted, only its deactivated hooks run
        if (cached.type === vnode.type && cached.key === vnode.key) {
            resetShapeFlag(vnode)
            // The !! requires the current child to have a component instance, and a null one
            // throws here.
            val da = vnode.component!!.lifecycles["da"] as UTSArray<Any>?
            if (da != null) {
                queuePostRenderEffect(da)
            }
        } else {
            unmountKeepAliveSubTree(document, instance, cached)
        }
    }
}
