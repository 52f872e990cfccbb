/*
 * On each call, wraps the stored children, even null, in a new one-element UTS array.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.utsArrayOf

open class HChildrenArray: () -> Any {
    open var children: Any? = null
    constructor(children: Any?) {
        this.children = children
    }
    override fun invoke(): Any {
        return utsArrayOf(this.children)
    }
}
