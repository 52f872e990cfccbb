/*
 * Answers true when the vnode's type is a component whose options name is exactly KeepAlive.
 */
package io.dcloud.uniapp.vue

internal object IsKeepAliveCheck : (VNode) -> Boolean {
    override fun invoke(vnode: VNode): Boolean {
        val type = vnode.type
        return type is CreateVueComponent && type.options.name == "KeepAlive"
    }
}
