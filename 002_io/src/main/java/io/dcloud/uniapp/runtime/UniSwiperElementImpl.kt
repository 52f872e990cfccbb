/*
 * Swiper container that lays out its children in a row, or in a column when "vertical" is true,
 * and accepts only swiper items. current and currentItemId are read from the attributes on each
 * access. Inserting an item whose itemId equals currentItemId rewrites the "current" attribute to
 * that item's index. Any other child is refused: insertBefore returns null and the base insertion
 * never runs.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uniapp.dom.flexbox.FlexCSSDirection
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.util.UniUtil

open class UniSwiperElementImpl(data: INodeData, pageNode: PageNode) : UniElementImpl(data, pageNode), UniSwiperElement {
    init {
        this.setFlexDirection(FlexCSSDirection.ROW)
    }

    /**
     * Empty string when the attribute is missing.
     */
    val currentItemId: String
        get() = UniUtil.getString(this.getAttributes()["currentItemId"]) ?: ""

    /**
     * -1 when the "current" attribute is absent.
     */
    val current: Int
        get() {
            if (this.getAttributes().containsKey("current")) {
                return UniUtil.getInt(this.getAttributes()["current"])
            }
            return -1
        }

    open override fun dispatchEvent(type: String, value: UniEvent) {
        super.dispatchEvent(type, value)
    }

    /**
     * Runs after insertion so indexOf can find the child. Example: with currentItemId "b",
     * inserting items "a" then "b" sets current to 1, unless it is already 1.
     */
    private fun initCurrentItemId(child: UniElement) {
        if (child is UniSwiperItemElementImpl) {
            if (!UniUtil.isEmpty(this.currentItemId)) {
                val itemId = child.itemId
                if (itemId == this.currentItemId) {
                    val current = this.indexOf(child);
                    if (this.current != current) {
                        this.setAnyAttribute("current", current);
                    }
                }
            }
        }
    }
    /**
     * Non-item children are dropped without being inserted.
     */
    open override fun insertBefore(newChild: UniElement): UniElement? {
        if (newChild is UniSwiperItemElementImpl) {
            val result = super.insertBefore(newChild);
            initCurrentItemId(newChild);
            return result;
        }
        return null;
    }
    open override fun insertBefore(newChild: UniElement, refChild: UniElement?): UniElement? {
        if (newChild is UniSwiperItemElementImpl) {
            val result = super.insertBefore(newChild, refChild);
            initCurrentItemId(newChild);
            return result;
        }
        return null;
    }

    /**
     * For "vertical", the parsed Boolean replaces the raw value in componentProps, and the key
     * still goes on to super.
     */
    override fun setAttrProp(key: String, value: Any?, componentProps: MutableMap<String, Any?>?): Boolean {
        if ("vertical" == key) {
            val vert = UniUtil.getBoolean(value, false)
            if (vert) {
                this.setFlexDirection(FlexCSSDirection.COLUMN)
            } else {
                this.setFlexDirection(FlexCSSDirection.ROW)
            }
            if (componentProps != null) {
                (componentProps as MutableMap<String, Any?>)[key] = vert
            }
        }
        return super.setAttrProp(key, value, componentProps)
    }

    /**
     * Only "swiper-item" tags are accepted as children.
     */
    override fun checkChildrenTag(name: String): Boolean {
        when (name) {
            "swiper-item" -> {
                return true
            }
            else -> {
                return false
            }
        }
    }
}
