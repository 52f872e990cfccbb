/*
 * The picker-view-column built-in element, which reports a fixed uppercase tag and node name.
 * Attribute lookups ask a replaceable hook first and use the inherited attributes only when it
 * returns null.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.UniViewElementImpl

open class UniPickerViewColumnElement(
    data: INodeData,
    pageNode: PageNode,
) : UniViewElementImpl(data, pageNode), UniBuiltInComponent {

    /**
     * Returns null for every key by default, so until replaced every lookup reaches the
     * superclass.
     */
    open var _getAttribute: (String) -> String? = { _ ->
        null
    }

    override fun getTagName(): String = "PICKER-VIEW-COLUMN"

    override fun getNodeName(): String = getTagName()

    public override fun getAttribute(key: String): String? {
        val res = _getAttribute(key)
        if (res != null) {
            return res
        }
        return super.getAttribute(key)
    }

    public override fun clone(): Any {
        return super.clone()
    }
}
