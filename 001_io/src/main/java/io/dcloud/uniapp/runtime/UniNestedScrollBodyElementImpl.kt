/*
 * Builds a virtual nested-scroll body that fills its parent at 100% width and height and ignores
 * style updates. Before each layout with pending updates, it keeps only its first child visible.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uniapp.dom.flexbox.FlexDisplay
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uts.Map
import io.dcloud.uts.utsMapOf

class UniNestedScrollBodyElementImpl: UniElementImpl, UniNestedScrollBodyElement {
    constructor(data: INodeData, pageNode: PageNode): super(data, pageNode) {
        isVirtualNode = true
    }
    override val defaultStyle: Map<String, Any?> get() {
        return utsMapOf("height" to "100%", "width" to "100%")
    }
    // Style updates are ignored for this node
    override fun updateStyle(style: Map<String, Any?>) {}
    /**
     * The early return skips the loop when there are no updates or at most one child; with three
     * children, indexes 1 and 2 are set to NONE if they display as flex.
     */
    override fun layoutBefore() {
        super.layoutBefore()
        if (!hasUpdates() || getChildCount() <= 1) {
            return
        }
        // Only the first child stays displayed
        getChildCount().let {
            for(i in 1 until it) {
                getChildAt(i)!!.let { childNode ->
                    if (childNode.getDisplay() == FlexDisplay.FLEX) {
                        childNode.setDisplay(FlexDisplay.NONE)
                    }
                }
            }
        }
    }
}
