/*
 * Marks an element shared across pages. Setting shareKey stores the key and registers the element
 * with its page node, and destroy unregisters it before the parent teardown runs.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.util.UniUtil

/**
 * @Description 跨页面共享元素
 */
internal class UniShareElementImpl(data: INodeData, pageNode: PageNode) :
    UniElementImpl(data, pageNode), UniShareElement {
    /**
     * Stays empty until a shareKey attribute arrives.
     */
    var key: String = ""

    override fun setAttrProp(
        key: String,
        value: Any?,
        componentProps: MutableMap<String, Any?>?
    ): Boolean {
        if (key == "shareKey") {
            // A null value becomes "". Registration happens on every shareKey assignment, not only
            // the first.
            this.key = UniUtil.getString(value, "")!!
            this.pageNode.addShareElement(this)
            componentProps?.put(key, value)
            return true
        }
        return super.setAttrProp(key, value, componentProps)
    }

    override fun destroy() {
        // Unregistering comes before super.destroy, while pageNode is still reached through this
        // element.
        this.pageNode.removeShareElement(this)
        super.destroy()
    }

    override fun clone(): Any {
        val newNode = super.clone()
        return newNode
    }
}
