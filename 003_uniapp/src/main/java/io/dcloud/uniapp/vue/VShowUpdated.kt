/*
 * On update, passes the new binding value as a Boolean to setDisplay, skipping the call when
 * isSame reports it equal to the old value.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.vue.shared.isSame

object VShowUpdated :Function4<UniElement, DirectiveBinding, VNode, VNode?, Unit> {
    override fun invoke(
        el: UniElement,
        binding: DirectiveBinding,
        vnode: VNode,
        prevVNode: VNode?
    ) {
        if (isSame(binding.value, binding.oldValue)) {
            return
        }
        val value = binding.value
        setDisplay(el,value as Boolean)
    }

}
