/*
 * Implements the scroll-view element. Attribute setters record direction, scrollX/scrollY and
 * type. layoutBefore then resolves them into one scrollDirection and, for type "nested", hides
 * ordinary children, while layoutAfter recounts nested headers and bodies. addChildAt flags sticky
 * children and turns refresher-slot children into absolute, lazy children. Native nested-scroll
 * callbacks become start, pre-scroll and stop events whose deltas and consumed values are
 * converted with value2dip and value2px. Scroll commands and size queries go to the attached
 * BasicScrollContainerComponent.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.dom.flexbox.FlexDisplay
import io.dcloud.uniapp.dom.flexbox.FlexNode
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.ui.component.BasicScrollContainerComponent
import io.dcloud.uniapp.ui.view.list.ListComponent
import io.dcloud.uniapp.ui.view.scroller.ScrollController
import io.dcloud.uniapp.util.UniUtil
import kotlin.math.roundToInt

/**
 * scroll-view 元素实现
 */

open class UniScrollViewElementImpl(data: INodeData, pageNode: PageNode) :
    UniElementImpl(data, pageNode), UniScrollViewElement {

    /**
     * 滚动方向
     */
    var scrollDirection: String? = null

    /**
     * 是否允许横向滚动
     */
    public var scrollX = false

    /**
     * 是否允许纵向滚动
     */
    public var scrollY = false

    /**
     * 是否允许吸顶
     */
    var shouldSticky = false

    /**
     * scrollType
     */
    var scrollType: String? = null

    /**
     * 是否含有 nested-scroll-body
     */
    var hasNestedScrollBody: Boolean = false

    /**
     * nested-scroll-header 高度
     */
    var nestedHeadersHeight = 0

    /**
     * Seeds scrollTop and scrollLeft with "0", so the attributes exist before any setter or
     * component writes them.
     */
    init {
        attributes.put("scrollTop", "0")
        attributes.put("scrollLeft", "0")
        setOriginIgnorePaddingAndBorder(true)
    }

    /**
     * Only ever sets shouldSticky to true; nothing in this class clears it when a sticky child is
     * removed.
     */
    private fun checkChildrenSticky(aChild: UniElement) {
        if (aChild is UniStickyHeaderElementImpl || aChild is UniStickySectionElementImpl) {
            shouldSticky = true
        }
    }

    /**
     * The checks run before super.addChildAt and only for UniElement children. For type "nested",
     * hasNestedScrollBody is recomputed later in layoutAfter.
     */
    override fun addChildAt(aChild: FlexNode?, index: Int) {
        if (aChild is UniElement) {
            checkChildrenSlot(aChild)
            checkChildrenSticky(aChild)
            if (aChild is UniNestedScrollBodyElement) {
                hasNestedScrollBody = true
            }
        }
        super.addChildAt(aChild, index)
    }

    /**
     * Open, so subclasses can replace how slotted children are prepared.
     */
    open fun checkChildrenSlot(aChild: UniElement) {
        if (UniUtil.getString(aChild.getAttribute("slot")) == "refresher") {
            // refresher 插槽元素改为绝对定位并延迟布局
            if (aChild is UniElementImpl) {
                // Absolute position is written both to lockStyle and through setPosition. A 100%
                // width is added only when the child's style map has no width of its own.
                aChild.lockStyle.put("position", "absolute")
                aChild.setLazy(true)
                aChild.setPosition("absolute")
                if (!aChild.getStyleMap().containsKey("width")) {
                    aChild.updateProps("width", "100%", null)
                }
            }
        }
    }

    override fun setAttrProp(
        key: String,
        value: Any?,
        componentProps: MutableMap<String, Any?>?
    ): Boolean {
        // direction, scrollY and scrollX are stored, forwarded to componentProps and marked
        // updated so layout reruns. type is only stored locally, with no forwarding and no
        // markUpdated.
        when (key) {
            "direction" -> {
                scrollDirection = UniUtil.getString(value)
                componentProps?.put(key, value)
                markUpdated()
                return true
            }
            "scrollY" -> {
                // The current value is the fallback, so a value getBoolean cannot read keeps the
                // previous setting.
                scrollY = UniUtil.getBoolean(value, scrollY)
                componentProps?.put(key, value)
                markUpdated()
                return true
            }
            "scrollX" -> {
                scrollX = UniUtil.getBoolean(value, scrollX)
                componentProps?.put(key, value)
                markUpdated()
                return true
            }
            "type" -> {
                scrollType = UniUtil.getString(value)
                return true
            }
            else -> {
                return super.setAttrProp(key, value, componentProps)
            }
        }
    }

    /**
     * An explicit direction attribute wins and is left untouched. Otherwise the scrollX/scrollY
     * attributes decide, and only whether each was declared matters, not its order.
     */
    override fun layoutBefore() {
        if (!attributes.containsKey("direction")) {
            val scrollYDeclared = attributes.containsKey("scrollY")
            val scrollXDeclared = attributes.containsKey("scrollX")

            // Example traces: neither flag declared gives vertical; both declared with scrollX
            // true gives horizontal even if scrollY is also true; both false gives none; only
            // scrollY=false gives none; only scrollX=false stays vertical.
            scrollDirection = "vertical"

            if (scrollYDeclared && scrollXDeclared) {
                if (scrollX) {
                    scrollDirection = "horizontal"
                } else if (!scrollY) {
                    scrollDirection = "none"
                }
            } else if (scrollYDeclared) {
                if (!scrollY) {
                    scrollDirection = "none"
                }
            } else if (scrollXDeclared) {
                if (scrollX) {
                    scrollDirection = "horizontal"
                }
            }
        }

        // 在嵌套滚动模式下，需要隐藏子节点
        if (scrollType == "nested") {
            // Nested body, nested headers and the refresher-slot child stay visible. Every other
            // child is hidden, but only if its display is currently FLEX.
            for (i in 0 until getChildCount()) {
                // The non-null assertion relies on the index staying below getChildCount().
                val child = getChildAt(i)!!
                if (child !is UniNestedScrollBodyElement
                    && child !is UniNestedScrollHeaderElement
                    && (child !is IUniNativeElement || child.getAnyAttribute("slot") != "refresher")
                ) {
                    if (child.getDisplay() == FlexDisplay.FLEX) {
                        child.setDisplay(FlexDisplay.NONE)
                    }
                }
            }
        }

        super.layoutBefore()
    }

    override fun layoutAfter() {
        // 在嵌套滚动模式下，需要同步所有头部的布局高度
        if (scrollType == "nested") {
            // Both values are reset before the recount, so removed children leave no stale body
            // flag or height.
            hasNestedScrollBody = false
            nestedHeadersHeight = 0
            for (i in 0 until getChildCount()) {
                val child = getChildAt(i)
                if (child is UniNestedScrollBodyElement) {
                    hasNestedScrollBody = true
                } else if (child is UniNestedScrollHeaderElement) {
                    // Each header height is rounded before summing: two headers of 40.4 give 80,
                    // not the 81 a rounded total would give.
                    nestedHeadersHeight += child.getLayoutHeight().roundToInt()
                }
            }
        }
        super.layoutAfter()
    }

    /**
     * 处理 startnestedscroll 事件
     */
    fun startNestedScroll(id: String, isFromTouchGesture: Boolean): Boolean {
        // Returns false when no element has this id or no startnestedscroll listener is
        // registered. Otherwise the listener's return value is read as a boolean, defaulting to
        // false.
        val target =
            pageNode.document.getNativeElementById(id)
        val cb = getUniCallbackWrapper("startnestedscroll")

        return if (target != null && cb != null) {
            val innerEvent = UniStartNestedScrollEvent(
                "startnestedscroll",
                target,
                isFromTouchGesture
            )

            return UniUtil.getBoolean(
                cb.invoke(
                    arrayOf(
                        innerEvent
                    )
                ), false
            )

        } else false
    }

    /**
     * 处理 nestedprescroll 事件
     *
     * @param dx scrollView 将要滚动 x 位移
     * @param dy scrollView 将要滚动 y 位移
     * @param consumed 消耗结果
     * @param isFromTouchGesture 是否来自手势
     */
    fun nestedPreScroll(dx: Int, dy: Int, consumed: IntArray, isFromTouchGesture: Boolean) {
        // Deltas are converted with value2dip before dispatch. A listener reports what it used by
        // calling consumed(), which stores pixel values. If no listener calls it, both stay 0. The
        // consumed array must hold at least two slots: index 0 for x, index 1 for y.
        val event = NodeNestedPreScrollEvent(
            UniUtil.value2dip(dx),
            UniUtil.value2dip(dy),
            isFromTouchGesture
        )
        dispatchEvent(event.type, event)
        consumed[0] = event.consumedX
        consumed[1] = event.consumedY
    }

    /**
     * 处理 stopnestedscroll 事件
     */
    fun stopNestedScroll(isFromTouchGesture: Boolean) {
        val event = UniStopNestedScrollEvent(
            "stopnestedscroll",
            isFromTouchGesture
        )
        dispatchEvent(event.type, event)
    }

    class NodeNestedPreScrollEvent(deltaX: Number, deltaY: Number, isFromTouchGesture: Boolean) :
        UniNestedPreScrollEvent("nestedprescroll", deltaX, deltaY, isFromTouchGesture) {

        var consumedX: Int = 0
        var consumedY: Int = 0

        /**
         * value2px results are truncated by toInt, so fractional pixels are dropped.
         */
        override fun consumed(x: Number, y: Number) {
            consumedX = UniUtil.value2px(x).toInt()
            consumedY = UniUtil.value2px(y).toInt()
        }
    }

    /**
     * scrollBy acts only on the UI thread and is silently ignored elsewhere, while scrollTo below
     * has no such check.
     */
    override fun scrollBy(x: Number, y: Number) {
        val component = component
        if (component is BasicScrollContainerComponent<*>) {
            if (UniSDKEngine.queueManager.isOnUIThread()) {
                component.scrollBy(UniUtil.value2px(x).toInt(), UniUtil.value2px(y).toInt())
            }
        }
    }

    /**
     * Does nothing when the component is absent or not a BasicScrollContainerComponent.
     */
    override fun scrollTo(x: Number, y: Number) {
        val component = component
        if (component is BasicScrollContainerComponent<*>) {
            component.scrollTo(UniUtil.value2px(x).toInt(), UniUtil.value2px(y).toInt())
        }
    }

    /**
     * The inner view's own scrollHeight is used for ScrollController and ListComponent. Any other
     * inner view uses the element height, with NaN turned into 0. Without a scroll container or
     * inner view, the element height is returned directly, with no NaN check.
     */
    override fun getScrollHeight(): Float? {
        var scrollHeight: Number?
        component?.let {
            if (it is BasicScrollContainerComponent<*>) {
                it.getInnerView()?.let { innerView ->
                    scrollHeight = when (innerView) {
                        is ScrollController -> {
                            innerView.scrollHeight
                        }
                        is ListComponent -> {
                            innerView.scrollHeight
                        }
                        else -> {
                            var height = getHeight()
                            if (height.isNaN()) {
                                height = 0f
                            }
                            height
                        }
                    }
                    return UniUtil.value2dip(scrollHeight)
                }

            }
        }
        return UniUtil.value2dip(getHeight())
    }

    /**
     * Reads the value from componentAttrs rather than attributes, giving 0 when it is missing or
     * unreadable.
     */
    override fun getScrollLeft(): Number {
        return UniUtil.getFloat(componentAttrs["scrollLeft"], 0f)
    }

    /**
     * Writes go through setAnyAttribute, the same path as a declared scrollLeft attribute.
     */
    override fun setScrollLeft(value: Number) {
        setAnyAttribute("scrollLeft", value)
    }

    override fun getScrollTop(): Number {
        return UniUtil.getFloat(componentAttrs["scrollTop"], 0f)
    }

    override fun setScrollTop(value: Number) {
        setAnyAttribute("scrollTop", value)
    }

    /**
     * Same lookup order as getScrollHeight, using widths instead of heights.
     */
    override fun getScrollWidth(): Float? {
        var scrollWidth: Number?
        component?.let {
            if (it is BasicScrollContainerComponent<*>) {
                it.getInnerView()?.let { innerView ->
                    scrollWidth = when (innerView) {
                        is ScrollController -> {
                            innerView.scrollWidth
                        }
                        is ListComponent -> {
                            innerView.scrollWidth
                        }
                        else -> {
                            var width = getWidth()
                            if (width.isNaN()) {
                                width = 0f
                            }
                            width
                        }
                    }
                    return UniUtil.value2dip(scrollWidth)
                }

            }
        }
        return UniUtil.value2dip(getWidth())
    }


    override fun clone(): Any {
        val newNode = super.clone()
        return newNode
    }
}
