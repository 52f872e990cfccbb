/*
 * Implements the native rich-text element type entirely through UniElementImpl, adding no members
 * of its own.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData

/**
 * Both constructor arguments pass unchanged to UniElementImpl.
 */
open class UniNativeRichTextElementImpl(data: INodeData, pageNode: PageNode) : UniElementImpl(data, pageNode),
    UniNativeRichTextElement
