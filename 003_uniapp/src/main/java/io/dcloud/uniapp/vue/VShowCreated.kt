/*
 * On creation, passes the binding value, cast to Boolean, to setDisplay; a non-Boolean value makes
 * the cast throw.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.runtime.UniElement

object VShowCreated:Function4<UniElement, DirectiveBinding, VNode, VNode?, Unit> {
    override fun invoke(
        el: UniElement,
        binding: DirectiveBinding,
        vnode: VNode,
        prevVNode: VNode?
    ) {
        val value = binding.value
        setDisplay(el,value as Boolean)
    }
}
