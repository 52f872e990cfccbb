package io.dcloud.uniapp.dom.node

import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uts.Map
import io.dcloud.uts.utsMapOf

/**
 * Plain node data. Made from a tag name alone, the id stays "" until the document sets one.
 */
class NodeData(
    override var id: String,
    tagName: String,
    attributes: Map<String, Any?> = utsMapOf(),
    style: Map<String, Any?> = utsMapOf()
) : INodeData {
    override val name: String = tagName
    override val style: Map<String, Any?> = style
    override val attrs: Map<String, Any?> = attributes

    constructor(tagName: String) : this("", tagName)
}
