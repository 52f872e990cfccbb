/*
 * Page root element, built at FlexNode root level and tagged "body_node".
 */
package io.dcloud.uniapp.dom.node

import io.dcloud.uniapp.dom.flexbox.FlexNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.UniElementImpl

class BodyNode(data: INodeData, pageNode: PageNode) :
    UniElementImpl(data, pageNode, FlexNode.Level.ROOT) {
    init {
        nodeType = "body_node"
    }
}
