/*
 * Models a navigator element that adds only a fixed tag name and an attribute hook on top of the
 * base view element. Because _getAttribute returns null by default, every attribute read falls
 * through to the base element until an owner replaces the hook.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.UniViewElementImpl

open class UniNavigatorElement(data: INodeData, pageNode: PageNode) : UniViewElementImpl(data, pageNode), UniBuiltInComponent {
    override fun getNodeName(): String = getTagName()

    override fun getTagName(): String = "NAVIGATOR"

    open var _getAttribute: (key: String) -> String? = fun (_: String): String? {
        return null
    }

    // A non-null hook result takes precedence over the element's own attribute.
    override fun getAttribute(key: String): String? {
        val value = this._getAttribute(key)
        if (value != null) {
            return value
        }
        return super.getAttribute(key)
    }

    open override fun clone(): Any {
        return super.clone()
    }
}
