/*
 * The radio built-in element, which always names itself "RADIO". Reads of attributes go through a
 * swappable hook, and the inherited lookup answers only when that hook gives null.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.UniViewElementImpl

open class UniRadioElement(
    data: INodeData,
    pageNode: PageNode,
) : UniViewElementImpl(data, pageNode), UniBuiltInComponent {

    /**
     * The default lambda returns null for every key, sending all reads to the superclass until
     * replaced.
     */
    open var _getAttribute: (String) -> String? = { _ ->
        null
    }

    override fun getTagName(): String = "RADIO"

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
