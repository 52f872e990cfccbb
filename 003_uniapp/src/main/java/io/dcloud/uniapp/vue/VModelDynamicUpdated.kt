/*
 * On each update, rewrites the element's value attribute from the binding, using an empty string
 * when the value is null.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.runtime.UniElement

object VModelDynamicUpdated: Function4<UniElement, DirectiveBinding, VNode, VNode?, Unit> {
    override fun invoke(
        el: UniElement,
        binding: DirectiveBinding,
        vnode: VNode,
        prevVNode: VNode?
    ) {
        el.setAnyAttribute("value", binding.value ?: "")
    }
}
