/*
 * Extends a list item with sticky behavior: shouldSticky always returns true and updateStyle
 * ignores every style map. setAttrProp handles padding, offsetTop and headerId, and returns false
 * for every other key without calling the base class. The element links its StickySection to the
 * StickyHeader host view once that view is created.
 */
package io.dcloud.uniapp.runtime

import android.view.View
import io.dcloud.transition.StickyHeader
import io.dcloud.transition.StickySection
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.utsArrayOf

open class UniStickyHeaderElementImpl(data: INodeData, pageNode: PageNode) :
    UniListItemElementImpl(data, pageNode), UniStickyHeaderElement {

    /**
     * Entries are in top, right, bottom, left order, matching the setPadding calls below.
     */
    var padding: UTSArray<Number> = utsArrayOf(0.0, 0.0, 0.0, 0.0)

    var stickySection:StickySection? = null

    var stickyHeaderView: StickyHeader? = null

    private var offset_top = 0

    override fun getOffsetTop(): Int = offset_top

    override fun updateStyle(map: Map<String, Any?>) {

    }

    override fun setAttrProp(
        key: String,
        value: Any?,
        componentProps: MutableMap<String, Any?>?
    ): Boolean {
        when (key) {
            "padding" -> {
                (value as? UTSArray<Number>)?.let {
                    padding = it
                    setPadding(FlexNodeStyle.Edge.EDGE_TOP, UniUtil.value2px(padding[0]))
                    setPadding(FlexNodeStyle.Edge.EDGE_RIGHT, UniUtil.value2px(padding[1]))
                    setPadding(FlexNodeStyle.Edge.EDGE_BOTTOM, UniUtil.value2px(padding[2]))
                    setPadding(FlexNodeStyle.Edge.EDGE_LEFT, UniUtil.value2px(padding[3]))
                }
                return true
            }
            "offsetTop" -> {
                offset_top = UniUtil.getInt(value)
                componentProps?.put(key, value)
                return true
            }
            "headerId" -> {
                componentProps?.put(key, value)
                return true
            }
        }
        return false
    }

    override fun shouldSticky(): Boolean {
        return true
    }


    /**
     * Each instance reports its own hash code as its view type, so separate headers normally get
     * separate types.
     */
    override fun getItemViewType(): Int {
        return this.hashCode()
    }

    /**
     * The references are dropped only after the base destroy has run.
     */
    override fun destroy() {
        super.destroy()
        this.stickyHeaderView = null
        this.stickySection = null
    }

    /**
     * The host view receives the stickySection held at this moment. A section assigned later is
     * not pushed here.
     */
    override fun onComponentViewCreated(hostView: View){
        super.onComponentViewCreated(hostView)
        if(hostView is StickyHeader){
            this.stickyHeaderView = hostView
            (hostView as? StickyHeader)?.setStickySection(stickySection)
        }
    }
}
