/*
 * A virtual element that skips style changes and, before each layout with pending updates, sets
 * every later child shown as FLEX to NONE, leaving only the first child to be laid out.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uniapp.dom.flexbox.FlexDisplay
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uts.Map

class UniNestedScrollHeaderElementImpl(data: INodeData, pageNode: PageNode) : UniElementImpl(data, pageNode), UniNestedScrollHeaderElement {

    init {
        isVirtualNode = true
    }

    // Style updates are ignored for this virtual node
    override fun updateStyle(style: Map<String, Any?>) {
    }

    override fun layoutBefore() {
        super.layoutBefore()
        // The pass runs only when hasUpdates() reports changes and there are at least two
        // children; with one child there is nothing to hide.
        if (hasUpdates() && getChildCount() > 1) {
            // Only the first child stays visible; the others are hidden
            repeat(getChildCount(), action = {
                if (it > 0) {
                    val child = getChildAt(it)!!
                    // Only children whose display is FLEX are switched to NONE; children with any
                    // other display value are left unchanged.
                    if (child.getDisplay() == FlexDisplay.FLEX) {
                        child.setDisplay(FlexDisplay.NONE)
                    }
                }
            })
        }
    }
}
