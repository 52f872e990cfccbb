/*
 * Makes a comment a page element that never renders and holds no children. It is virtual,
 * layout-only and hidden, reports no updates, and discards any child passed to it.
 */
package io.dcloud.uniapp.dom.node

import io.dcloud.uniapp.dom.flexbox.FlexDisplay
import io.dcloud.uniapp.dom.flexbox.FlexNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.UniCommentElement
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.runtime.UniElementImpl

class CommentNode(data: INodeData, pageNode: PageNode) : UniElementImpl(data, pageNode),
    UniCommentElement {
    init {
        nodeTypeName = data.name
        justLayout = true
        virtualNode = true
        display = FlexDisplay.NONE
    }

    override fun hasUpdates(): Boolean = false
    /**
     * Returns newChild without attaching it, so every insert is dropped, as in addChildAt.
     */
    override fun insertBefore(
        newChild: UniElement,
        refChild: UniElement?
    ) = newChild

    override fun addChildAt(child: FlexNode<*>, at: Int) {}
    override val nodeName: String
        get() = "#comment"
    override var text: String = ""

}
