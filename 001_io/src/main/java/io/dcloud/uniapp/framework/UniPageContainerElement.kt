/*
 * An open element type that adds no behavior to UniViewElementImpl; its one override makes clone
 * public and delegates straight to the superclass.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.UniViewElementImpl

open class UniPageContainerElement(
    data: INodeData,
    pageNode: PageNode,
) : UniViewElementImpl(data, pageNode) {
    public override fun clone(): Any {
        return super.clone()
    }
}
