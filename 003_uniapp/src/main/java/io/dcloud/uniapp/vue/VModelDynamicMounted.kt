/*
 * On mount, copies the directive's bound value into the element's value attribute, writing an
 * empty string for null.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.runtime.UniElement

object VModelDynamicMounted: Function4<UniElement, DirectiveBinding, VNode, VNode?, Unit> {
    override fun invoke(
        el: UniElement,
        binding: DirectiveBinding,
        vnode: VNode,
        prevVNode: VNode?
    ) {
        el.setAnyAttribute("value", binding.value ?: "")
    }
}
