/*
 * On creation, listens for input events and passes the element's current value attribute to the
 * vnode's model assigner, so typing updates the bound model.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.runtime.UniEvent

object VModelDynamicCreated: Function4<UniElement, DirectiveBinding, VNode, VNode?, Unit> {
    override fun invoke(
        el: UniElement,
        binding: DirectiveBinding,
        vnode: VNode,
        prevVNode: VNode?
    ) {
        val trigger = getModelAssigner(vnode)as Function1<Any,Unit>
        el.addEventListener("input") { _: UniEvent ->
            trigger(el.getAnyAttribute("value")!!)
        }
    }
}
