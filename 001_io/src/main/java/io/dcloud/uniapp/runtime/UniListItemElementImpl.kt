/*
 * Represents a list item element, made lazy at construction, whose recycling view type comes from
 * its "type" attribute. A "slot" attribute is handled here, and the value "refresher" marks the
 * item as the pull header. The other helpers report whether a component host view exists and
 * whether it has been detached.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.animation.RecycleItemTypeChangeListener
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.util.UniUtil

open class UniListItemElementImpl : UniElementImpl, UniListItemElement  {
    constructor(data: INodeData, pageNode: PageNode): super(data, pageNode) {
        setLazy(true)
    }

    private fun slot(slot: String) {
        when (slot) {
            "refresher" -> {
                this.isPullHeader = true
            }
        }
    }

    // Attribute key that decides the recycling view type of the item
    val ITEM_VIEW_TYPE = "type"

    open var isPullHeader: Boolean = false
    open var isPullFooter: Boolean = false

    var appendComponentError: Boolean = false

    /**
     * A number is converted with getInt (default 0), and a string maps to its hashCode, so items
     * with equal type strings share a view type; a missing or other value gives 0.
     */
    open fun getItemViewType(): Int {
        var type = getAttributes().get(ITEM_VIEW_TYPE)
        if (type is Number) {
            return UniUtil.getInt(type, 0)
        } else if (type is String) {
            return type.hashCode()
        }
        return 0
    }

    open fun shouldSticky(): Boolean {
        return false
    }

    private var mRecycleItemTypeChangeListener: RecycleItemTypeChangeListener? = null

    fun setRecycleItemTypeChangeListener(recycleItemTypeChangeListener: RecycleItemTypeChangeListener?) {
    }

    var listItemOffsetTop: Float = 0f
    var listItemOffsetLeft: Float = 0f
    var listItemOffsetBottom: Float = 0f
    var listItemOffsetRight: Float = 0f

    fun isViewExist(): Boolean {
        return component != null
                && component?.hostView != null
    }

    /**
     * When a host view exists, this calls createComponentHostView first and then answers true only
     * if the host view has no parent; it answers false when no component or host view exists.
     */
    fun needDeleteExistHostView(): Boolean {
        return if (isViewExist()) {
            component?.createComponentHostView()
            component?.hostView?.parent == null
        } else {
            false
        }
    }

    /**
     * A null slot value becomes "", which matches no case; the prop is still forwarded and true is
     * returned, so the base class never sees "slot".
     */
    override fun setAttrProp(key: String, value: Any?, componentProps: MutableMap<String, Any?>?): Boolean {
        when(key) {
            "slot" -> {
                this.slot(UniUtil.getString(value) ?: "")
                componentProps?.put(key, value)
                return true
            }
            else -> {}
        }
        return super.setAttrProp(key, value, componentProps)
    }

}
