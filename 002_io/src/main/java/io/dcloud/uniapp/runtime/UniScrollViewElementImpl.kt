/*
 * Backs a scroll-view element in the node tree. Attribute setters record the direction, the scroll
 * flags and the type, and addChildAt flags refresher slots, sticky children and nested scroll
 * bodies. layoutBefore turns these into a scroll direction and hides stray children before layout,
 * and layoutAfter totals the nested header height afterwards. Scroll position and extent calls go
 * to the attached BasicScrollContainerComponent, converting values with UniUtil.value2px and
 * value2dip. The nested-scroll methods wrap native deltas into events dispatched on this element
 * and copy back what listeners consumed.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.dom.flexbox.FlexNode
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.dom.node.PropsNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.ui.component.BasicScrollContainerComponent
import io.dcloud.uniapp.ui.view.list.UniRecyclerView2
import io.dcloud.uniapp.ui.view.scroller.ScrollContainer
import io.dcloud.uniapp.util.UniUtil
import kotlin.math.roundToInt

open class UniScrollViewElementImpl(data: INodeData, pageNode: PageNode) :
    UniElementImpl(data, pageNode), UniScrollViewElement {
    var scrollY = false
    var scrollX = false
    var scrollDirection: String? = null
    /**
     * Set once a sticky header or sticky section child is added, and never reset in this class.
     */
    var shouldSticky = false
    var scrollType: String? = null
    /**
     * Set by addChildAt and recomputed by layoutAfter when the type is "nested".
     */
    var hasNestedScrollBody = false
    /**
     * Sum of the rounded layout heights of nested header children, rebuilt after every layout of a
     * "nested" scroll view.
     */
    var nestedHeadersHeight = 0.toInt()

    /**
     * Both scroll offsets start as the string "0" in attributes.
     */
    init {
        this.attributes["scrollTop"] = "0"
        this.attributes["scrollLeft"] = "0"
        this.setOriginIgnorePaddingAndBorder(true)
    }

    private fun checkChildrenSticky(aChild: UniElement) {
        if (aChild is UniStickyHeaderElementImpl || aChild is UniStickySectionElementImpl) {
            shouldSticky = true
        }
    }

    /**
     * Only UniElement children are inspected; other FlexNodes go straight to the base insertion.
     */
    override fun addChildAt(child: FlexNode, i: Int) {
        if (child is UniElement) {
            this.checkChildrenSlot(child)
            this.checkChildrenSticky(child)
            if(child is UniNestedScrollBodyElement){
                hasNestedScrollBody = true
            }
        }
        super.addChildAt(child, i)
    }

    /**
     * A "refresher" slot child is forced to absolute position in both its locked style and its
     * props, and marked lazy. It gets a 100% width only when its own style map has no width, so an
     * explicit width wins.
     */
    open fun checkChildrenSlot(aChild: UniElement) {
        if (UniUtil.getString(aChild.getAttribute("slot")) == "refresher" && aChild is UniElementImpl) {
            val uniElementImpl = aChild
            val propsNode = uniElementImpl as PropsNode
            uniElementImpl.lockStyle["position"] = "absolute"
            uniElementImpl.lazy = true
            propsNode.position = "absolute"
            if (!uniElementImpl.styleMap.containsKey("width")) {
                propsNode.updateProps("width", "100%", null)
            }
        }
    }

    override fun setAttrProp(
        key: String,
        value: Any?,
        componentProps: MutableMap<String, Any?>?
    ): Boolean {
        // direction, scrollX and scrollY are stored, forwarded to componentProps and mark the node
        // updated. "type" is only stored, and other keys fall through to the base class.
        when (key) {
            "direction" -> {
                this.scrollDirection = UniUtil.getString(value)
                componentProps?.put(key, value)
                this.markUpdated()
                return true
            }

            "scrollX" -> {
                // The current flag is passed as the second argument to getBoolean.
                this.scrollX = UniUtil.getBoolean(value, scrollX)
                componentProps?.put(key, value)
                this.markUpdated()
                return true
            }

            "scrollY" -> {
                this.scrollY = UniUtil.getBoolean(value, scrollY)
                componentProps?.put(key, value)
                this.markUpdated()
                return true
            }

            "type" -> {
                this.scrollType = UniUtil.getString(value)
                return true
            }
        }
        return super.setAttrProp(key, value, componentProps)
    }

    /**
     * Without an explicit direction attribute, the direction is chosen by which scroll attributes
     * are present. Both present with scrollX true gives "horizontal", and both false gives "none".
     * Only scrollY present and false gives "none". Only scrollX present and true gives
     * "horizontal". Any other case, including neither present, stays "vertical".
     */
    override fun layoutBefore() {
        if (!this.attributes.containsKey("direction")) {
            val hasScrollY = this.attributes.containsKey("scrollY")
            val hasScrollX = this.attributes.containsKey("scrollX")
            this.scrollDirection = "vertical"
            if (hasScrollY && hasScrollX) {
                if (this.scrollX) {
                    this.scrollDirection = "horizontal"
                } else if (!this.scrollY) {
                    this.scrollDirection = "none"
                }
            } else if (hasScrollY) {
                if (!this.scrollY) {
                    this.scrollDirection = "none"
                }
            } else if (hasScrollX) {
                if (this.scrollX) {
                    this.scrollDirection = "horizontal"
                }
            }
        }
        // In nested mode, every child that is not a nested body, not a nested header and not a
        // refresher-slot native element is switched from DISPLAY_FLEX to DISPLAY_NONE before the
        // base layout runs; children already hidden are left alone.
        if(this.scrollType == "nested"){
            // With childCount 0 the range 0..-1 is empty and the loop does nothing.
            for(i in 0..childCount - 1){
                val child = getChildAt(i)
                if(child !is UniNestedScrollBodyElement && child !is UniNestedScrollHeaderElement && !(child is IUniNativeElement && child.getAnyAttribute("slot") == "refresher") && child.display == FlexNodeStyle.Display.DISPLAY_FLEX){
                    getChildAt(i).display = FlexNodeStyle.Display.DISPLAY_NONE
                }
            }
        }
        super.layoutBefore()
    }

    override fun layoutAfter() {
        // Both values are reset before the scan, so removed children stop counting. For example,
        // headers laid out at 40.4 and 20.6 add 40 + 21 = 61.
        if(this.scrollType == "nested"){
            hasNestedScrollBody = false
            nestedHeadersHeight = 0
            for(i in 0..childCount - 1){
                val child = getChildAt(i)
                if (child is UniNestedScrollBodyElement) {
                    hasNestedScrollBody = true
                } else if(child is UniNestedScrollHeaderElement){
                    nestedHeadersHeight += child.layoutHeight.roundToInt()
                }
            }
        }
        super.layoutAfter()
    }

    /**
     * 分发嵌套滚动开始事件
     */
    @Suppress("UNUSED")
    fun startNestedScroll(id: String, isTouch: Boolean): Boolean {
        // Returns false when the id does not resolve to a native element or no startnestedscroll
        // callback is registered. Otherwise it returns the callback's result read through
        // getBoolean, with false passed as the fallback.
        val uniImpl = this.pageNode.document.getNativeElementById(id)
        val callbackWrapper = getUniCallbackWrapper("startnestedscroll")
        if (uniImpl != null && callbackWrapper != null) {
            val startEvent = UniStartNestedScrollEvent("startnestedscroll", uniImpl, isTouch);
            return UniUtil.getBoolean(callbackWrapper.invoke(arrayOf(startEvent)), false)
        }
        return false
    }

    /**
     * 分发嵌套滚动事件
     */
    fun nestedPreScroll(deltaX: Int, deltaY: Int, consumed: IntArray, isTouch: Boolean) {
        // Listeners receive the deltas converted by value2dip. What they report through consumed()
        // lands in consumed[0] and consumed[1] after conversion with value2px, so the array needs
        // at least two slots. If no listener calls consumed(), both slots are set to 0.
        val event =
            NodeNestedPreScrollEvent(UniUtil.value2dip(deltaX), UniUtil.value2dip(deltaY), isTouch)
        this.dispatchEvent(event.type, event)
        consumed[0] = event.consumedX
        consumed[1] = event.consumedY
    }

    /**
     * 分发嵌套滚动停止事件
     */
    fun stopNestedScroll(isTouch: Boolean) {
        val stopNestedEvent = UniStopNestedScrollEvent("stopnestedscroll", isTouch)
        this.dispatchEvent(stopNestedEvent.type, stopNestedEvent)
    }

    /**
     * Keeps the last consumed amounts as truncated Int values from value2px; a later call to
     * consumed() overwrites an earlier one.
     */
    class NodeNestedPreScrollEvent(deltaX: Number, deltaY: Number, isTouch: Boolean) :
        UniNestedPreScrollEvent("nestedprescroll", deltaX, deltaY, isTouch) {
        var consumedX = 0
        var consumedY = 0
        override fun consumed(x: Number, y: Number) {
            this.consumedX = UniUtil.value2px(x).toInt()
            this.consumedY = UniUtil.value2px(y).toInt()
        }

    }

    /**
     * Does nothing unless the component is a BasicScrollContainerComponent and the call is on the
     * UI thread; scrollTo below has no thread check.
     */
    override fun scrollBy(x: Number, y: Number) {
        this.component?.let {
            if (it is BasicScrollContainerComponent && UniSDKEngine.getQueueManager().isOnUIThread) {
                it.scrollBy(UniUtil.value2px(x).toInt(), UniUtil.value2px(y).toInt())
            }
        }
    }

    override fun scrollTo(x: Number, y: Number) {
        this.component?.let {
            if (it is BasicScrollContainerComponent) {
                it.scrollTo(UniUtil.value2px(x).toInt(), UniUtil.value2px(y).toInt())
            }
        }
    }

    /**
     * ScrollContainer and UniRecyclerView2 inner views report their own content height. Any other
     * inner view uses this element's height, with NaN read as 0. With no such component or no
     * inner view, getHeight is converted as is, NaN included.
     */
    override fun getScrollHeight(): Float? {
        this.component?.let {
            if (it is BasicScrollContainerComponent) {
                val innerView = it.getInnerView()
                if (innerView != null) {
                    val scrollHeight = when (innerView) {
                        is ScrollContainer -> innerView.getScrollHeight()
                        is UniRecyclerView2 -> innerView.getScrollHeight()
                        else -> {
                            val height = this.getHeight()
                            if (java.lang.Float.isNaN(height)) 0f else height
                        }
                    }
                    return UniUtil.value2dip(scrollHeight)
                }
            }
        }
        return UniUtil.value2dip(this.getHeight())
    }

    override fun getScrollLeft(): Number {
        // Reads componentAttrs, not the attributes map seeded in init, with 0f passed to getFloat
        // as the fallback.
        val value = this.componentAttrs["scrollLeft"]
        return UniUtil.getFloat(value, 0f)
    }

    override fun setScrollLeft(value: Number) {
        // Writes go through setAnyAttribute under the same "scrollLeft" key that the getter reads.
        this.setAnyAttribute("scrollLeft", value)
    }

    override fun getScrollTop(): Number {
        val value = this.componentAttrs["scrollTop"]
        return UniUtil.getFloat(value, 0f)
    }

    override fun setScrollTop(value: Number) {
        this.setAnyAttribute("scrollTop", value)
    }

    /**
     * Works like getScrollHeight, but on the horizontal extent.
     */
    override fun getScrollWidth(): Float? {
        this.component?.let {
            if (it is BasicScrollContainerComponent) {
                val innerView = it.getInnerView()
                if (innerView != null) {
                    val scrollWidth = when (innerView) {
                        is ScrollContainer -> innerView.getScrollWidth()
                        is UniRecyclerView2 -> innerView.getScrollWidth()
                        else -> {
                            val width = this.getWidth()
                            if (java.lang.Float.isNaN(width)) 0f else width
                        }
                    }
                    return UniUtil.value2dip(scrollWidth)
                }
            }
        }
        return UniUtil.value2dip(this.getWidth())
    }
}
