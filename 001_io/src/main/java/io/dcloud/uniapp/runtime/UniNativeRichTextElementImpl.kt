/*
 * Declares the native rich-text element; it adds nothing beyond the base element's construction.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData

open class UniNativeRichTextElementImpl: UniElementImpl, UniNativeRichTextElement {
    constructor(data: INodeData, pageNode: PageNode): super(data, pageNode) {
    }
}
