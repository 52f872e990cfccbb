/*
 * Flow item element built on the list item and switched to grid-item layout in its constructor.
 * Margin and box-shadow style keys are swallowed, and the slot attribute is captured into
 * slotValue. Every other style key or attribute goes to the parent handlers.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.util.UniUtil

class UniFlowItemElementImpl : UniListItemElementImpl, UniFlowItemElement {

    constructor(data: INodeData, pageNode: PageNode) : super(data, pageNode){
        setGridItemLayout(true)
    }

    var slotValue: String = ""
    /**
     * @ignore
     */
    var isFullSpan: Boolean = false
    /**
     * @ignore
     */
    var spanIndex: Int = 0
    /**
     * @ignore
     */
    var cachedStart: Int = -1
    /**
     * @ignore
     */
    var cachedEnd: Int = -1
    /**
     * @ignore
     */
    var position: Int = 0
    /**
     * @ignore
     */
    var offset: Int = 0


    override fun setStyleProp(
        key: String,
        value: Any?,
        componentProps: MutableMap<String, Any?>?
    ): Boolean {
        // The five margin keys and boxShadow fall through to return true, so they count as handled
        // but reach neither this element nor super.
        when (key) {
            "margin" -> {
                //不需要应用
            }

            "marginTop" -> {}
            "marginBottom" -> {}
            "boxShadow" -> {}
            "marginRight" -> {}
            "marginLeft" -> {}
            else -> {
                return super.setStyleProp(key, value, componentProps)
            }
        }
        return true
    }

    override fun setAttrProp(
        key: String,
        value: Any?,
        componentProps: MutableMap<String, Any?>?
    ): Boolean {
        if (key == "slot") {
            slotValue = UniUtil.getString(value, "") ?: ""

            // The slot value is still recorded in componentProps, but super never sees it.
            componentProps?.put(key, value)
            return true
        }
        return super.setAttrProp(key, value, componentProps)
    }
}
