/*
 * A predicate that decides whether a slot child counts as rendered content. Comment nodes are
 * rejected, and so are fragments whose children yield no valid vnode; everything else is kept.
 */
package io.dcloud.uniapp.vue

internal object ValidVNodeFilter : (Any) -> Boolean {
    override fun invoke(child: Any): Boolean {
        if (!isVNode(child)) {
            // ignore non-vnodes
            return true
        }
        if ((child as VNode).`type` === comment) {
            // ignore comment nodes
            return false
        }
        if (child.`type` === fragment) {
            // ignore non-render slots
            if (ensureValidVNode(child.children as VNodeArrayChildren) == null) {
                return false
            }
        }
        return true
    }
}
