/*
 * Registers this element with its page under a share key. Setting shareKey stores the string, with
 * an empty string as fallback, adds the element to the page node's share elements and forwards the
 * value. destroy removes the element from the page before the base teardown.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.dom.node.PropsNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.util.UniUtil

class UniShareElementImpl(data: INodeData, pageNode: PageNode) :
    UniElementImpl(data, pageNode), UniShareElement {

    var key = ""
    override fun setAttrProp(
        key: String,
        value: Any?,
        componentProps: MutableMap<String, Any?>?
    ): Boolean {
        when (key) {
            "shareKey" -> {
                val tmp = UniUtil.getString(value, "")!!
                this.key =  tmp
                (this as PropsNode).pageNode.addShareElement(this)
                componentProps?.put(key, value)
                return true
            }
        }
        return super.setAttrProp(key, value, componentProps)
    }

    override fun destroy() {
        (this as PropsNode).pageNode.removeShareElement(this)
        super.destroy()
    }
}
