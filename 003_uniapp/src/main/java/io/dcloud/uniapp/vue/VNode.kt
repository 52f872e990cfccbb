/*
 * Holds the state of one virtual node. The constructor fixes its type and its shapeFlag and
 * patchFlag ints, while every other field starts null or empty and is assigned from outside the
 * class.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray

open class VNode : VSkip {
    constructor(type: Any, shapeFlag: Int, patchFlag: Int) : super() {
        this.type = type
        this.shapeFlag = shapeFlag
        this.patchFlag = patchFlag
    }
    open var renderer: String? = null
    /**
     * Although declared lateinit, `type` is set by the only constructor, so it is initialized once
     * construction finishes.
     */
    open lateinit var type: Any
    open var appContext: VueAppContext? = null
    open var shapeFlag: Int = 0
    open var patchFlag: Int = 0
    open var key: Any? = null
    open var component: ComponentInternalInstance? = null
    open var anchor: UniElement? = null
    open var target: UniElement? = null
    open var targetAnchor: UniElement? = null
    open var el: UniElement? = null
    open var shareStylesVForKey: String? = null
    open var props: Map<String, Any>? = null
    open var dynamicProps: UTSArray<String>? = null
    open var dynamicChildren: UTSArray<VNode>? = null
    open var ref: VNodeNormalizedRefAtom? = null
    open var scopeId: String? = null
    open var children: Any? = null
    open var hostInstance: ComponentInternalInstance? = null
    /**
     * Unlike the other collections, `dirs` starts as an empty array rather than null.
     */
    open var dirs: UTSArray<DirectiveBinding> = UTSArray()
    open var memo: UTSArray<Any>? = null
}
