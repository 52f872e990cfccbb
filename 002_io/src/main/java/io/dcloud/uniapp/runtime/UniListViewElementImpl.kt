/*
 * A non-recycling list container built on the scroll view that accepts only list-item,
 * sticky-header and sticky-section children. It ignores padding and border at its origin. Before
 * layout, after the base step, it derives the flex direction from the scroll direction.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uniapp.dom.flexbox.FlexCSSDirection
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData

open class UniListViewElementImpl(nodeData: INodeData, pageNode: PageNode) : UniScrollViewElementImpl(nodeData, pageNode), UniListViewElement {

    init {
        setOriginIgnorePaddingAndBorder(true)
    }
    override fun isRecycler(): Boolean = false
    override fun checkChildrenTag(name: String) = name == "list-item" || name == "sticky-header" || name == "sticky-section"
    // Align the flex direction with the scroll direction when no flexDirection style is set
    override fun layoutBefore() {

        super.layoutBefore()
        // An explicit flexDirection style always wins, and a null scrollDirection leaves the
        // direction unchanged.
        if(style["flexDirection"] == null){
            if (scrollDirection != null) {
                if (scrollDirection == "horizontal") {
                    // "horizontal" gives a row, and any other value gives a column. The chosen
                    // value is also written into lockStyle so it is recorded alongside the node
                    // setting.
                    if (getFlexDirection() != FlexCSSDirection.ROW) {
                        (lockStyle as MutableMap<String, Any?>)["flexDirection"] = "row"
                        setFlexDirection(FlexCSSDirection.ROW)
                    }
                } else {
                    if (getFlexDirection() != FlexCSSDirection.COLUMN) {
                        (lockStyle as MutableMap<String, Any?>)["flexDirection"] = "column"
                        setFlexDirection(FlexCSSDirection.COLUMN)
                    }
                }
            }
        }
    }
}
