/*
 * Nested-scroll header element that marks itself virtual and ignores style updates. Before each
 * layout pass it hides every flex child after the first.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uts.Map

class UniNestedScrollHeaderElementImpl : UniElementImpl, UniNestedScrollHeaderElement {

    constructor(data: INodeData, pageNode: PageNode) : super(data, pageNode) {
        this.virtualNode = true;
    }
    override fun updateStyle(style: Map<String, Any>) {
        // Style updates are ignored for this element.
    }
    override fun layoutBefore() {
        super.layoutBefore();
        // For example, with children [flex, flex, none], only index 1 changes to DISPLAY_NONE.
        // Index 0 is never checked, and nothing runs with fewer than two children.
        if (hasUpdates() && childCount > 1) {
            val childCount: Int = childCount;
            for (index in 1 until childCount) {
                if (getChildAt(index).display == FlexNodeStyle.Display.DISPLAY_FLEX) {
                    getChildAt(index).display = FlexNodeStyle.Display.DISPLAY_NONE;
                }
            }
        }
    }
}
