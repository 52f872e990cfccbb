/*
 * A list item element for flow layouts that turns on grid-item layout when it is created, swallows
 * margin and box-shadow styles, and records its slot attribute.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.util.UniUtil

class UniFlowItemElementImpl(data: INodeData, pageNode: PageNode) : UniListItemElementImpl(data, pageNode), UniFlowItemElement {

    var slotValue:String = ""

    var isFullSpan: Boolean = false

    var spanIndex: Int = 0

    var cachedStart = -1

    var cachedEnd = -1

    var position: Int = 0

    var offset: Int = 0

    init {
        setGridItemLayout(true)
    }


    override fun setStyleProp(key: String, value: Any?, componentProps: MutableMap<String, Any?>?): Boolean {
        when(key){
            "marginLeft","marginRight","margin","marginTop","marginBottom","boxShadow"->{
                return true
            }

        }
        return super.setStyleProp(key, value, componentProps)
    }

    override fun setAttrProp(key: String, value: Any?, componentProps: MutableMap<String, Any?>?): Boolean {
        when(key){
            "slot"->{
                // Keeps the slot as a string with an empty default, and still passes the raw value
                // on to componentProps.
                slotValue = UniUtil.getString(value, "")
                componentProps?.put(key, value)
                return true
            }
        }
        return super.setAttrProp(key, value, componentProps)
    }

    public override fun clone(): Any {
        return super.clone()
    }

}
