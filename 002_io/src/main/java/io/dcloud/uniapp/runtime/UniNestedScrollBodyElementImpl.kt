/*
 * Nested-scroll body element that marks itself virtual, fills its parent by default and ignores
 * style updates. Before each layout pass it keeps flex display only on its first child.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uts.Map
import io.dcloud.uts.utsMapOf

class UniNestedScrollBodyElementImpl : UniElementImpl, UniNestedScrollBodyElement {
    constructor(data: INodeData, pageNode: PageNode) : super(data, pageNode) {
        this.virtualNode = true;
    }

    /**
     * Both dimensions default to 100%, whatever styles the caller supplies, since updateStyle
     * discards them.
     */
    override fun getDefaultStyle(): Map<String, Any> {
        return utsMapOf(
            "height" to "100%",
            "width" to "100%",
        );
    }
    override fun layoutBefore() {
        super.layoutBefore();
        // Runs only when hasUpdates() is true and there are at least two children. With three flex
        // children, indices 1 and 2 become DISPLAY_NONE and index 0 stays flex. Children with any
        // other display value are left untouched.
        if (hasUpdates() && childCount > 1) {
            // The count is read once before the loop.
            val childCount: Int = childCount;
            for (index in 1 until childCount) {
                if (getChildAt(index).display == FlexNodeStyle.Display.DISPLAY_FLEX) {
                    getChildAt(index).display = FlexNodeStyle.Display.DISPLAY_NONE;
                }
            }
        }
    }
    override fun updateStyle(style: Map<String, Any>) {
        // Style updates are ignored for this element.
    }
}
