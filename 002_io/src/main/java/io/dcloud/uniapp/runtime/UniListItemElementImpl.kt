/*
 * A list item element, marked lazy at creation, that supplies a view type for recycling from its
 * "type" attribute. It turns into the pull header when its slot is "refresher". It also carries
 * pull and offset fields that other list code reads and writes.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.transition.RecycleItemTypeChangeListener
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.util.UniUtil

open class UniListItemElementImpl(data: INodeData, pageNode: PageNode) : UniElementImpl(data, pageNode), UniListItemElement {
    val ITEM_VIEW_TYPE = "type"
    init {
        setLazy(true)
    }
    private var mRecycleItemTypeChangeListener: RecycleItemTypeChangeListener? = null
    fun setRecycleItemTypeChangeListener(recycleItemTypeChangeListener: RecycleItemTypeChangeListener?) {
    }
    /**
     * A Number is converted with UniUtil.getInt (default 0); a String maps to its hashCode, so
     * equal strings always share a type but different strings can collide; anything else gives 0.
     */
    open fun getItemViewType(): Int = when (val type = attributes[ITEM_VIEW_TYPE]) {
        is Number -> UniUtil.getInt(type, 0)
        is String -> type.hashCode()
        else -> 0
    }

    /**
     * 控制是否需要把该组的第一个元素置顶
     */

    open fun shouldSticky() = false

    open var isPullFooter = false
    open var isPullHeader = false
    var appendComponentError = false
    var listItemOffsetTop = 0f
    var listItemOffsetLeft = 0f
    var listItemOffsetBottom = 0f
    var listItemOffsetRight = 0f

    /**
     * Only "refresher" sets the flag, and no slot value clears it.
     */
    private fun slot(slot:String){
        if(slot == "refresher"){
            isPullHeader = true
        }
    }

    fun isViewExist() = component?.hostView != null

    /**
     * When a host view exists, this asks the component to create its host view again. It returns
     * true if the resulting view has no parent, and false when no view existed.
     */
    fun needDeleteExistHostView(): Boolean {
        return if (isViewExist()) {
            component?.createComponentHostView()
            val componentHostView = component?.hostView

            componentHostView?.parent == null
        } else {
            false
        }
    }

    /**
     * The "slot" key is consumed here, recorded in componentProps and reported as handled without
     * reaching the base class.
     */
    override fun setAttrProp(key: String, value: Any?, componentProps: MutableMap<String, Any?>?): Boolean {
        if(key  == "slot"){
            slot(UniUtil.getString(value))
            componentProps?.set(key, value)
            return true
        }
        return super.setAttrProp(key, value, componentProps);
    }
}
