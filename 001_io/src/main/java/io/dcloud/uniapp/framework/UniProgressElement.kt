/*
 * The progress built-in element, whose tag and node name are always "PROGRESS". Its getAttribute
 * lets an assignable hook answer first and falls back to the superclass on null.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.UniViewElementImpl

open class UniProgressElement(
    data: INodeData,
    pageNode: PageNode,
) : UniViewElementImpl(data, pageNode), UniBuiltInComponent {

    /**
     * The default yields null for any key, so lookups behave like the inherited element until
     * reassigned.
     */
    open var _getAttribute: (String) -> String? = { _ ->
        null
    }

    override fun getTagName(): String = "PROGRESS"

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
