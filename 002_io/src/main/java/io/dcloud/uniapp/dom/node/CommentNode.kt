/*
 * Puts a comment into the element tree as a node that takes no part in rendering. It is marked
 * layout-only and virtual, hidden with display none, reports no updates, and ignores children
 * added to it.
 */
package io.dcloud.uniapp.dom.node

import io.dcloud.uniapp.dom.flexbox.FlexNode
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.UniCommentElement
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.runtime.UniElementImpl

class CommentNode(data: INodeData, pageNode: PageNode) :
    UniElementImpl(data, pageNode), UniCommentElement {
    override var text: String = ""

    init {
        nodeTypeName = data.name
        isJustLayout = true
        isVirtualNode = true
        setDisplay(FlexNodeStyle.Display.DISPLAY_NONE)
    }

    override fun hasUpdates(): Boolean {
        return false
    }


    override fun addChildAt(child: FlexNode?, index: Int) {

    }

    override fun insertBefore(newChild: UniElement, refChild: UniElement?): UniElement? {
        // Hands back the new child without attaching it.
        return newChild
    }

    override fun getNodeName(): String {
        return "#comment"
    }
}
