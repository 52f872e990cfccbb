/*
 * Maps one slot child to a VNode through normalizeVNode.
 */
package io.dcloud.uniapp.vue

internal open class SlotValueMapperFn : (Any) -> VNode {
    override fun invoke(child: Any): VNode {
        return normalizeVNode(child)
    }
}
