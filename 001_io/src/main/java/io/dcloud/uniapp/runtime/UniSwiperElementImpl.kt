/*
 * Lays out a swiper container as a flex row, or as a column when the vertical attribute is true,
 * and only inserts swiper-item children. Each time an item is inserted, its itemId is compared
 * with the currentItemId attribute. On a match, the current attribute is rewritten to that item's
 * index, so the selection can be given by id.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uniapp.dom.flexbox.FlexCSSDirection
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.util.UniUtil

open class UniSwiperElementImpl(data: INodeData, pageNode: PageNode) : UniElementImpl(data, pageNode), UniSwiperElement {
    init {
        flexDirection = FlexCSSDirection.ROW
    }

    /**
     * Empty when the attribute is absent, which turns off the id match in initCurrentItemId.
     */
    val currentItemId : String
        get() = UniUtil.getString(attributes["currentItemId"]) ?: ""
    /**
     * -1 stands for no current attribute set.
     */
    val current : Int
        get() {
            if (attributes.containsKey("current")) {
                return UniUtil.getInt(attributes["current"])
            }
            return -1
        }

    open override fun checkChildrenTag(name: String) : Boolean{
        return name == "swiper-item"
    }
    open override fun dispatchEvent(type: String, value: UniEvent) {
        super.dispatchEvent(type,value)
    }
    private fun initCurrentItemId(child: UniSwiperItemElementImpl){
        // 第一次子元素创建时初始化 current
        if (!UniUtil.isEmpty(currentItemId) && child.itemId == currentItemId) {
            // The index is read after insertion, so it is the item's final position; the third
            // matching item sets current to 2.
            val index = indexOf(child)
            if (current != index) {
                setAnyAttribute("current",index)
            }
        }
    }

    override fun insertBefore(newChild: UniElement): UniElement? {
        if (newChild is UniSwiperItemElementImpl) {
            val node = super.insertBefore(newChild)
            initCurrentItemId(newChild)
            return node
        }
        // Elements of any other type are not inserted at all, and null is returned.
        return null
    }

    override fun insertBefore(newChild: UniElement, refChild: UniElement?): UniElement? {
        if (newChild is UniSwiperItemElementImpl) {
            val node = super.insertBefore(newChild, refChild)
            initCurrentItemId(newChild)
            return node
        }
        return null
    }

    override fun setAttrProp(key: String, value: Any?, componentProps: MutableMap<String,Any?>?): Boolean {
        when (key) {
            "vertical" -> {
                val vertical = UniUtil.getBoolean(value,false);
                if(vertical){
                    flexDirection = FlexCSSDirection.COLUMN;
                } else {
                    flexDirection = FlexCSSDirection.ROW;
                }
                // There is no return here, so vertical still falls through to the base setAttrProp
                // after the direction change.
                componentProps?.set(key,vertical)
            }
        }
        return super.setAttrProp(key, value, componentProps)
    }

}
