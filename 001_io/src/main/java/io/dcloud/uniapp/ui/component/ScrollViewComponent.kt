/*
 * Implements a scroll container that places all child views inside one inner UniView (realView),
 * which sits inside a vertical or horizontal scroller; when refresherEnabled is set, a
 * bounce/refresh wrapper also surrounds the scroller. initComponentView picks the scroller and
 * registers one scroll listener. That listener writes scrollTop/scrollLeft back into the component
 * data and dispatches scroll events. Attribute changes reach the scroller through setAttrProperty,
 * and scrollTo works out targets from a child's position inside realView. Nested-scroll callbacks
 * let a "nested" view take vertical movement until its header height is scrolled away, and pass
 * flings on to a child scroll component.
 */
package io.dcloud.uniapp.ui.component

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import io.dcloud.animation.ScrollViewComponentData
import io.dcloud.transition.EmptyBase
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.dom.flexbox.FlexEdge
import io.dcloud.uniapp.interfaces.ICallBack
import io.dcloud.uniapp.runtime.UniScrollEvent
import io.dcloud.uniapp.runtime.UniScrollEventDetail
import io.dcloud.uniapp.runtime.UniScrollToLowerEvent
import io.dcloud.uniapp.runtime.UniScrollToLowerEventDetail
import io.dcloud.uniapp.runtime.UniScrollToUpperEvent
import io.dcloud.uniapp.runtime.UniScrollToUpperEventDetail
import io.dcloud.uniapp.ui.component.refresh.CustomRefreshHeader
import io.dcloud.uniapp.ui.component.refresh.DefaultRefreshHeader
import io.dcloud.uniapp.ui.component.swiper.SwiperComponent2
import io.dcloud.uniapp.ui.view.UniView
import io.dcloud.uniapp.ui.view.list.ListComponent
import io.dcloud.uniapp.ui.view.refresh.core.BaseSmartRefreshHeader
import io.dcloud.uniapp.ui.view.refresh.wrapper.BounceSmartScrollerView
import io.dcloud.uniapp.ui.view.scroller.ScrollController
import io.dcloud.uniapp.ui.view.scroller.UniHorizontalScrollerView
import io.dcloud.uniapp.ui.view.scroller.UniScrollerView
import io.dcloud.uniapp.util.LogUtils
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.utsMapOf
import kotlin.math.roundToInt

/**
 * Scrolling goes through scrollerView, while getHostView may return the refresh wrapper. Because
 * of this, view-level reads use getInnerView, which unwraps that wrapper first.
 */
class ScrollViewComponent(proxy: PageProxy, componentData: IComponentData) : BasicScrollContainerComponent<ViewGroup>(proxy,componentData), Scrollable {
    /**
     * Children are added here by addSubView, and scroll offsets of children are measured against
     * this view. It also receives padding and a minimum size from the layout methods below.
     */
    private var realView: UniView? = null // 裁剪用view

    // 1 为纵向，0 为横向
    private var orientation: Int = 1
    /**
     * In refresh mode this is the inner UniScrollerView, not the host view that initComponentView
     * returns.
     */
    private var scrollerView: ScrollController? = null
    /**
     * Checked only when the double-click happens, so changing it later takes effect without
     * re-registering the listener.
     */
    private var canScroll2Top = false
    private var stickyHelper: EmptyBase? = null
    /**
     * Main-looper handler used to delay refresh header setup by 100 ms.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Only the value "none" turns scrolling off, in initScrollable.
     */
    private var scrollDirection: String? = null
    /**
     * Returned by getStickMap and cleared in destroy.
     */
    private val stickyMap = mutableMapOf<String, MutableMap<String, IComponent>>()
    /**
     * Looked up through the page proxy only when the scrollType "nested" path with a nested body
     * does not apply.
     */
    private var nestedScrollChildId: String? = null //滚动穿透id
    /**
     * Assigned in init by casting, so any other data type throws ClassCastException during
     * construction.
     */
    private var scrollComponentData: ScrollViewComponentData
    /**
     * Any value other than "none", including null, enables scrolling; with no scroller yet,
     * nothing happens.
     */
    private fun initScrollable() {
        if (scrollDirection == "none") {
            scrollerView?.let {
                it.setScrollable(false)
            }
        } else {
            scrollerView?.let {
                it.setScrollable(true)
            }
        }
    }

    init {
        this.scrollComponentData = componentData as ScrollViewComponentData
    }

    /**
     * The threshold is passed on as a raw float with no px conversion, unlike scrollTop.
     */
    private fun setUpperThreshold(height: Float) {
        scrollerView?.setUpperLength(height)
    }

    private fun setLowerThreshold(height: Float) {
        scrollerView?.setLowwerLength(height)
    }

    /**
     * Expects a value already in px; whether it animates follows isScrollWithAnimation.
     */
    private fun setScrollTop(top: Float) {
        scrollerView?.let {
            it.setScrollTop(top, isScrollWithAnimation, null)
        }
    }

    /**
     * A null string does nothing; otherwise the value goes through value2px before reaching the
     * scroller.
     */
    private fun setScrollLeft(leftStr: String?) {
        leftStr?.let {
            scrollerView?.let {
                it.setScrollLeft(UniUtil.value2px(leftStr), isScrollWithAnimation, null)
            }
        }
    }

    /**
     * An empty id returns without registering anything. Otherwise the callback resolves the id
     * only when it is invoked. Method 1 animates according to the boolean in params, which
     * defaults to false; method 0 never animates. Other method codes, or an id with no match, do
     * nothing.
     */
    private fun setScrollIntoView(id: String) {
        if (TextUtils.isEmpty(id)) {
            return
        }
        scrollerView?.setCallBack(object : ICallBack {
            override fun onCallBack(method: Int, params: Any?): Any? {
                getComponentById(id)?.let {
                    when (method) {
                        1 -> {
                            scrollTo(it, mapOf("animated" to UniUtil.getBoolean(params, false)))
                        }

                        0 -> {
                            scrollTo(it, mapOf("animated" to false))
                        }
                    }
                }
                return null
            }
        }, isScrollWithAnimation)

    }

    /**
     * The same callback reference is added on every call; destroy removes it.
     */
    private fun setEnableBackToTop(toTop: Boolean) {
        canScroll2Top = toTop
        proxy.addNavigationBarDoubleClickListener(doubleClickCallback)
    }

    private fun setShowScrollbar(show: Boolean) {
        if(orientation == 1) {
            getInnerView()?.isVerticalScrollBarEnabled = show
        }else {
            getInnerView()?.isHorizontalScrollBarEnabled = show
        }
    }

    /**
     * Held as a single field so that the exact same function object can be removed in destroy.
     */
    private val doubleClickCallback: () -> Unit = {
        if (canScroll2Top) {
            scrollToTop()
        }
    }

    /**
     * One shared instance, so that replaceHostView can remove it from the old scroller and add it
     * to the new one.
     */
    private val scrollViewListener = object : ScrollController.ScrollListener {

        // The component data is updated on every change, even with no listener. The event object
        // is built anyway, but sent only when "scroll" is registered.
        override fun onScrollChanged(scrollView: ViewGroup, x: Int, y: Int, oldX: Int, oldY: Int) {
            val event = getScrollEvent(x, y, oldX, oldY, "scroll")
            componentData.updateAttrsWithoutRender(utsMapOf<String, Any?>("scrollTop" to event.detail.scrollTop, "scrollLeft" to event.detail.scrollLeft))
            getInnerView()?.let {
                if (containsEvent("scroll")) {
                    sendEvent("scroll", event)
                }
            }
        }

        // Uses the three-argument getScrollEvent, so deltaX and deltaY are 0.
        override fun onScrollStart(scrollView: ViewGroup, oldX: Int, oldY: Int) {
            getInnerView()?.let {
                if (containsEvent("scrollend")) {
                    sendEvent("scrollend", getScrollEvent(oldX, oldY, "scrollend"))
                }
            }
        }

        override fun onScrollEnd(scrollView: ViewGroup, x: Int, y: Int, direction: String) {
            getInnerView()?.let {
                if (containsEvent("scrolltoupper")) {
                    val event = UniScrollToUpperEvent("scrolltoupper", UniScrollToUpperEventDetail(direction))
                    sendEvent("scrolltoupper", event)
                }
            }
        }

        override fun onScrollAction(scrollView: ViewGroup, x: Int, y: Int, direction: String) {
            getInnerView()?.let {
                if (containsEvent("scrolltolower")) {
                    val event = UniScrollToLowerEvent("scrolltolower", UniScrollToLowerEventDetail(direction))
                    sendEvent("scrolltolower", event)
                }
            }
        }

    }

    /**
     * Returns (0,0) for realView itself. Otherwise the child's drawing rect is mapped into
     * realView's coordinates; for example, a child laid out 300px down with no inner scrolling
     * gives (0,300). A view that is not a descendant makes the platform throw
     * IllegalArgumentException, which returns null, and callers then fall back to absolute
     * coordinates.
     */
    private fun getComponentOffsetInScroller(component: IComponent): Pair<Int, Int>? {
        val currentRealView = realView ?: return null
        val componentView = component.getHostView() ?: return null

        if (componentView == currentRealView) {
            return Pair(0, 0)
        }

        val rect = Rect()
        componentView.getDrawingRect(rect)

        return try {
            currentRealView.offsetDescendantRectToMyCoords(componentView, rect)
            Pair(rect.left, rect.top)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * Walks children from the last index down and returns the first one that is neither
     * display-none nor fixed. For children [A, B(fixed)], the result is A.
     */
    private fun getLastComponent(): IComponent? {
        var count = getChildCount()
        while (count-- > 0) {
            val component = getChildAt(count)
            if (component != null) {
                if (!component.componentData.isDisplayNone && !component.componentData.isFixed) {
                    return getChildAt(count)
                }
            }
        }
        return null
    }

    /**
     * True only for these two view types, and only when their custom nested-scroll flag is on.
     */
    private fun checkNestedScrollView(target: View) : Boolean{
        if(target is UniScrollerView) {
            return target.getCustomNestedScroll()
        }else if(target is ListComponent) {
            return target.getCustomNestedScroll()
        }
        return false
    }

    /**
     * The nested scrollType with a nested body searches the component tree; otherwise an explicit
     * nestedScrollChild id is used; otherwise the result is null.
     */
    private fun getNestedScrollChildComponent(): IComponent? {
        if (scrollComponentData.scrollType == "nested" && scrollComponentData.hasNestedScrollBody) {
            return getNestedScrollComponent(this)
        } else if (!TextUtils.isEmpty(nestedScrollChildId)) {
            return proxy.getComponentById(nestedScrollChildId!!)
        }
        return null
    }

    /**
     * Depth-first search. A swiper searches only its current item first; other parents check their
     * direct children for the NESTED_SCROLL_VIEW container marker. After that, every child is
     * searched in order and the first match wins. A parent with no children returns null before
     * the swiper check.
     */
    private fun getNestedScrollComponent(parent: IComponent): IComponent? {
        if(parent.getChildCount() <= 0) {
            return null
        }
        if(parent is SwiperComponent2) {
            parent.getCurrentSwiperItem()?.let {
                return getNestedScrollComponent(it)
            }
        }else {
            for( i in 0 until parent.getChildCount()) {
                if(parent.getChildAt(i) is BasicScrollContainerComponent<*>) {
                    if((parent.getChildAt(i) as BasicScrollContainerComponent<*>).associativeContainer == NESTED_SCROLL_VIEW) {
                        return parent.getChildAt(i)
                    }
                }
            }
        }
        for( i in 0 until parent.getChildCount()) {
            parent.getChildAt(i)?.let {
                val component = getNestedScrollComponent(it)
                if(component != null) {
                    return component
                }
            }
        }
        return null
    }

    /**
     * Reads the direction before choosing a view, since orientation decides both the scroller type
     * and realView's layout params.
     */
    override fun initComponentView(context: Context): ViewGroup {
        val direction = scrollComponentData.getScrollDirection()
        scrollDirection = direction
        orientation = scrollComponentData.toOrientation(direction)

        val viewGroup: ViewGroup
        if (orientation == 0) {
            val horizontalScrollerView = UniHorizontalScrollerView(context, id)
            horizontalScrollerView.overScrollMode = View.OVER_SCROLL_ALWAYS
            scrollerView = horizontalScrollerView
            viewGroup = horizontalScrollerView
        } else {
            // Having the key at all, even with a false value, creates the bounce wrapper. The
            // value only turns refresh on or off, so a refresh header can still attach later.
            if (attrs.containsKey("refresherEnabled")) {
                val enable = UniUtil.getBoolean(attrs["refresherEnabled"], false)
                val vertical = UniScrollerView(context, id)
                val smartScrollerView = BounceSmartScrollerView(context, vertical, this@ScrollViewComponent,orientation)
                smartScrollerView.setEnableRefresh(enable)
                smartScrollerView.setEnableOverScrollDrag(true) //是否启用越界拖动（仿苹果效果）
                smartScrollerView.setEnableOverScrollBounce(true)//是否越界回弹
                smartScrollerView.setDragRate(1f)//显示下拉高度/手指真实下拉高度=阻尼效果
                smartScrollerView.setReboundDuration(550)//回弹动画时长（毫秒）
                smartScrollerView.setReboundInterpolator(DecelerateInterpolator(1.3f))
                // The wrapper becomes the host view but scrolling stays on the inner view, which
                // is what getInnerView returns for the wrapper.
                scrollerView = vertical
                viewGroup = smartScrollerView
            } else {
                val vertical = UniScrollerView(context, id)
                vertical.overScrollMode = View.OVER_SCROLL_ALWAYS
                scrollerView = vertical
                viewGroup = vertical
            }
        }
        // Registered before realView exists; the listener reaches views only through getInnerView
        // at callback time.
        scrollerView?.addScrollListener(scrollViewListener)
        realView = UniView(context)
        // Only the vertical UniScrollerView gets this; for non-nested types,
        // addEvent("startnestedscroll") registers it instead.
        if (scrollComponentData.hasNestedScrollBody && scrollComponentData.scrollType == "nested" ) {
            (scrollerView as? UniScrollerView)?.setParentNestedScrollListener(this@ScrollViewComponent)
        }
        // Horizontal content uses WRAP_CONTENT so its width can grow past the viewport; vertical
        // uses MATCH_PARENT and relies on the minimum height set in updateComponentLayout.
        if (orientation == 0) {
            scrollerView?.getScrollerView()?.addView(realView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        } else {
            scrollerView?.getScrollerView()?.addView(realView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        // Scrollbars start enabled on the scrolling axis; the showScrollbar attribute can turn
        // them off later.
        scrollerView?.getScrollerView()?.let {
            if (orientation == 1) {
                it.setVerticalScrollBarEnabled(true)
            } else {
                it.setHorizontalScrollBarEnabled(true)
            }
        }
        return viewGroup
    }

    override fun getInnerView(): ViewGroup? {
        val view = getHostView()
        if (view is BounceSmartScrollerView) {
            return view.innerView
        }
        return view
    }

    fun getRealView(): View? {
        return realView
    }

    /**
     * Does nothing when the child is already in realView at the requested index. Otherwise the
     * child is detached from its current parent first, since addView would fail on a view that
     * already has one.
     */
    override fun addSubView(child: View, position: Int) {
        val realView = this.realView ?: return
        val viewParent = child.getParent()
        var index = position
        val indexOfChild = realView.indexOfChild(child)

        if(viewParent == realView && indexOfChild == index) {
            return
        }
        //非正常情况，所以检测到parent是自己父布局的情况，则强制删除
        if(child.getParent() !=null) {
            (child.getParent() as ViewGroup).removeView(child)
        }

        // Out-of-range positions are appended. For example, position 5 with 3 existing children
        // adds the view at the end.
        if(index >= realView.childCount) {
            index = -1
        }
        if(index == -1) {
            realView.addView(child)
        }else {
            realView.addView(child, index)
        }
    }

    /**
     * The same params object is returned and mutated, so existing views pick up the new size
     * without being given new params.
     */
    override fun getChildLayoutParams(
        child: IComponent,
        view: android.view.View,
        leftMargin: Int,
        topMargin: Int,
        width: Int,
        height: Int
    ): ViewGroup.LayoutParams {
        // Existing params are reused with only width and height changed. Margins are set only on
        // UniLayoutParams.
        var lp = view.layoutParams
        if(lp == null) {
            lp = UniView.UniLayoutParams(width, height, leftMargin, topMargin)
        }else {
            lp.height = height
            lp.width = width
        }
        // Margins are written only on UniLayoutParams; other param types keep only the new width
        // and height.
        if(lp is UniView.UniLayoutParams) {
            lp.topMargin = topMargin
            lp.leftMargin = leftMargin
        }
        return lp
    }

    /**
     * Handled keys return true right away; a null key or an unknown key falls through to the
     * parent implementation.
     */
    override fun setAttrProperty(key: String?, value: Any?): Boolean {
        key?.let {
            when (key) {
                "scrollTop" -> {
                    // Converted to px, with 0 as the default for an invalid value.
                    setScrollTop(UniUtil.value2px(value, 0f))
                    return true
                }

                "scrollLeft" -> {
                    setScrollLeft(UniUtil.getString(value))
                    return true
                }

                "upperThreshold" -> {
                    val top = UniUtil.getFloat(value, 0f)
                    setUpperThreshold(top)
                    return true
                }

                "lowerThreshold" -> {
                    val low = UniUtil.getFloat(value, 0f)
                    setLowerThreshold(low)
                    return true
                }

                "scrollIntoView" -> {
                    // A null value becomes an empty id, which setScrollIntoView ignores.
                    val id = UniUtil.getString(value) ?: ""
                    setScrollIntoView(id)
                    return true
                }

                "enableBackToTop" -> {
                    // Falls back to the current flag when the value is not a boolean.
                    val canTop = UniUtil.getBoolean(value, canScroll2Top)
                    setEnableBackToTop(canTop)
                    return true
                }

                "direction" -> {
                    scrollDirection = UniUtil.getString(value)?.toString()
                    initScrollable()
                    return true
                }

                "scrollX", "scrollY" -> {
                    // The attribute value itself is ignored; the direction is recomputed from the
                    // component data.
                    scrollDirection = (componentData as ScrollViewComponentData).getScrollDirection()
                    initScrollable()
                    return true
                }

                "bounces" -> {
                    val bounces = UniUtil.getBoolean(value, true)
                    setRebound(bounces)
                    return true
                }

                "rebound" -> {
                    // When "bounces" is present it takes priority, and "rebound" is accepted but
                    // has no effect.
                    if (!componentData.attrsMap.containsKey("bounces")) {
                        val rebound = UniUtil.getBoolean(value, true)
                        setRebound(rebound)
                    }
                    return true
                }

                "showScrollbar" -> {
                    setShowScrollbar(UniUtil.getBoolean(value, false));
                    return true
                }

                "nestedScrollChild" -> {
                    // Stored only; it is resolved when a nested fling arrives.
                    nestedScrollChildId = UniUtil.getString(value)
                    return true
                }

                else -> {
                    return super.setAttrProperty(key, value)
                }
            }
        }
        return super.setAttrProperty(key, value)
    }

    override fun addEvent(event: String) {
        // Nested-type views register their listener in initComponentView instead.
        if ("startnestedscroll" == event && scrollComponentData.scrollType != "nested") {
            getInnerView()?.let {
                if (it is UniScrollerView) {
                    it.setParentNestedScrollListener(this)
                } else if (it is UniHorizontalScrollerView) {
                    it.setParentNestedScrollListener(this)
                }
            }
        }
        super.addEvent(event)
    }

    fun getScrollViewType(): String? {
        return scrollComponentData.scrollType
    }

    /**
     * A value above 0 lets onNestedPreScroll consume vertical scroll for the header area.
     */
    val nestedHeadersHeight: Int
        get() = scrollComponentData.nestedHeadersHeight

    /**
     * The vertical wrapped case toggles overscroll drag and bounce and re-applies the damping
     * values from initComponentView. Every other case switches the inner view's overScrollMode.
     */
    override fun setRebound(open: Boolean) {
        super.setRebound(open)
        val innerView = getHostView()
        if (orientation == 1 && innerView is BounceSmartScrollerView) {
            innerView.setEnableOverScrollDrag(open)
            innerView.setEnableOverScrollBounce(open)
            innerView.setDragRate(1f)
            innerView.setReboundDuration(550)
            innerView.setReboundInterpolator(DecelerateInterpolator(1.3f))
        } else {
            getInnerView()?.let {
                if (open) {
                    it.overScrollMode = View.OVER_SCROLL_ALWAYS
                } else {
                    it.overScrollMode = View.OVER_SCROLL_NEVER
                }
            }
        }
    }

    /**
     * Only a vertical UniScrollerView responds; horizontal scrollers ignore this call.
     */
    override fun scrollToTop() {
        (getInnerView() as? UniScrollerView)?.scrollToTop()
    }

    /**
     * With null options, offset is 0 and animation is on. An offset that cannot be parsed is
     * logged and stays 0. The offset goes through value2px and is added to both axes. The scroller
     * gets a delta from the current position; for example, a child at y=800 with scrollY=200 and
     * no offset scrolls by 600.
     */
    override fun scrollTo(component: IComponent, options: Map<String, Any>?) {
        var offset = 0f
        var animate = true

        options?.let {
            val interval = {
                val animated = UniUtil.getBoolean(options["animated"], true)
                val offsetStr = UniUtil.getString(options["offset"])
                offsetStr?.let {
                    try {
                        offset = UniUtil.getFloat(offsetStr.toFloat())
                    } catch (e: Exception) {
                        LogUtils.e("Float parseFloat error :${e.message}")
                    }
                }
                animate = animated
            }
            interval()
        }

        // 基于 realView 的坐标系计算
        val relativeOffset = getComponentOffsetInScroller(component)

        val offsetY = if (relativeOffset != null) {
            relativeOffset.second
        } else {
            // 降级方案：使用绝对坐标
            (UniUtil.value2px(component.getAbsoluteY())).toInt()
        }
        val offsetX: Int

        // Mirrored target: content width − child x − viewport width. For example, 1000 − 100 − 400
        // gives 500. The offset is negated so it moves the same visual way.
        if (isLayoutRTL) {
            val count = scrollerView?.getScrollerView()?.let {
                val rv = realView
                // realView 为空时，回退到使用 Scroller 内部第一个子 View 的宽度
                val viewWidth = if (rv != null) {
                    rv.width
                } else if (it.childCount > 0) {
                    it.getChildAt(0).width
                } else {
                    0
                }
                val viewport = it.measuredWidth

                val relativeX = if (relativeOffset != null) relativeOffset.first else (UniUtil.value2px(component.getAbsoluteX())).toInt()
                // RTL 计算：Total Width - TargetX - Viewport Width
                viewWidth - relativeX - viewport
            } ?: (UniUtil.value2px(component.getAbsoluteX())).toInt()
            offsetX = count
            offset = -offset
        } else {
            offsetX = if (relativeOffset != null) {
                relativeOffset.first
            } else {
                (UniUtil.value2px(component.getAbsoluteX())).toInt()
            }
        }

        scrollerView?.let {
            // Stops any running scroll first so that it does not fight the new target.
            it.stop()
            it.scrollTo(offsetX - it.getScrollerView().scrollX + UniUtil.value2px(offset).toInt(), offsetY - it.getScrollerView().scrollY + UniUtil.value2px(offset).toInt(), animate)
        }
    }

    override fun getScrollY(): Int {
        return getInnerView()?.scrollY ?: 0
    }

    override fun getScrollX(): Int {
        return getInnerView()?.scrollX ?: 0
    }

    override fun getOrientation(): Int {
        return orientation
    }

    override fun isScrollable(): Boolean {
        return scrollerView?.isScrollable() == true
    }

    /**
     * The main-axis value is replaced with the inner view's live scroll position; the other axis
     * keeps the value passed in. All values are converted from px to dip, and deltaX/deltaY carry
     * oldX/oldY. Without an inner view or scroller, the sizes are 0.
     */
    fun getScrollEvent(x: Int, y: Int, oldX: Int, oldY: Int, eventName: String): UniScrollEvent {
        var newX = x
        var newY = y
        var height = 0
        var width = 0
        val inner = getInnerView()
        val scroller = scrollerView
        if (inner != null && scroller != null) {
            height = scroller.getScrollHeight()
            width = scroller.getScrollWidth()
            if (orientation == 1) {
                newY = inner.scrollY
            } else {
                newX = inner.scrollX
            }
        }
        val detail = UniScrollEventDetail()
        detail.scrollTop = UniUtil.value2dip(newY)
        detail.scrollLeft = UniUtil.value2dip(newX)
        detail.scrollHeight = UniUtil.value2dip(height)
        detail.scrollWidth = UniUtil.value2dip(width)
        detail.deltaY = UniUtil.value2dip(oldY)
        detail.deltaX = UniUtil.value2dip(oldX)
        val event = UniScrollEvent(eventName, detail)
        return event
    }

    fun getScrollEvent(x: Int, y: Int, eventName: String): UniScrollEvent {
        return getScrollEvent(x, y, 0, 0, eventName)
    }

    /**
     * Only works when the host is the bounce wrapper. A custom header returns true; a default
     * header is attached but still returns false. The header setup runs 100 ms later on the main
     * thread.
     */
    override fun attachRefreshHeader(view: BaseSmartRefreshHeader, rebound: Boolean): Boolean {
        var isAttach = false
        getHostView()?.let {
            if (it is BounceSmartScrollerView) {
                var refresherHeader: BaseSmartRefreshHeader? = null
                if (view is CustomRefreshHeader) {
                    refresherHeader = view
                    refresherHeader.setAttach(true)
                    it.setOnRefreshListener(refresherHeader)
                    // 仅自定义刷新头视为已附加
                    isAttach = true
                } else if (view is DefaultRefreshHeader) {
                    refresherHeader = view
                    refresherHeader.setAttach(true)
                    it.setOnRefreshListener(refresherHeader)
                }
                refresherHeader?.let { header ->
                    handler.postDelayed({
                        if (header is CustomRefreshHeader) {
                            // Creates the header content's host views when they are missing or
                            // still marked lazy, so that the layout height read below is real.
                            if (!(header.childComponent.hasHostView()) || header.childComponent.componentData.lazy) {
                                header.childComponent.componentData.lazy = false
                                proxy.createHostViewRecursive(id, header.childComponent.id)
                            }
                            header.attachHostView()
                            val height = header.childComponent.getLayoutHeight()
                            var maxDragRate = 2.5f
                            var triggerRate = 1f
                            //如果高度大于1，设置move距离和触发距离
                            if (height > 1) {
                                val layoutHeight = height.toFloat()
                                triggerRate = refresherThreshold / layoutHeight
                                if (refresherMaxDragDistance > 0F) {
                                    maxDragRate = refresherMaxDragDistance / layoutHeight
                                }
                            }
                            it.setHeaderTriggerRate(triggerRate)
                            it.setHeaderMaxDragRate(maxDragRate)
                            it.setRefreshHeader(header, -1, height, ResourceUtils.getColor(refresherBackground))
                            // Starts refreshing automatically only if refresh was already
                            // requested and the page has finished showing.
                            if (refresherTriggered && pageShowFinish) {
                                it.autoRefresh()
                            }
                        } else {
                            header as DefaultRefreshHeader
                            it.setRefreshHeader(header, -1, header.refreshHeight, ResourceUtils.getColor(refresherBackground))
                            if (refresherTriggered && pageShowFinish) {
                                it.autoRefresh()
                            }
                        }
                    }, 100)
                }
            }
        }
        return isAttach
    }

    /**
     * Has no effect unless the host is the bounce wrapper.
     */
    override fun detachRefreshHeader(view: BaseSmartRefreshHeader?) {
        getHostView()?.let {
            if (it is BounceSmartScrollerView) {
                view?.setAttach(false)
                it.detachRefreshHeader(view)
            }
        }
    }

    /**
     * Sizes realView to at least the host's size minus padding. For example, a bottom value of 600
     * with paddings of 10 and 10 gives a minimum height of 580.
     */
    override fun updateComponentLayout(left: Int, top: Int, right: Int, bottom: Int) {
        super.updateComponentLayout(left, top, right, bottom)
        val view = realView ?: return
        val topPadding = getHostView()?.getPaddingTop() ?: 0
        val bottomPadding = mHostView?.getPaddingBottom() ?: 0
        // 设置真实view的最小高度
        view.setMinimumHeight(bottom - topPadding - bottomPadding)
        val leftPadding = getHostView()?.getPaddingLeft() ?: 0
        val rightPadding = mHostView?.getPaddingRight() ?: 0
        view.setMinimumWidth(right - leftPadding - rightPadding)
    }

    /**
     * The last visible, non-fixed child's right and bottom margins become realView's right and
     * bottom padding, so that trailing space can be scrolled into view. This overwrites any
     * padding that setHostPadding set before.
     */
    override fun setHostLayoutParams(
        host: ViewGroup,
        left: Int,
        top: Int,
        width: Int,
        height: Int
    ) {
        val view = realView
        if (view != null) {
            getLastComponent()?.let {
                val rightMargin = it.componentData.getMargin(FlexEdge.RIGHT)
                val bottomMargin = it.componentData.getMargin(FlexEdge.BOTTOM)
                view.setPadding(0, 0, rightMargin.roundToInt(), bottomMargin.roundToInt())
            }
        }
        super.setHostLayoutParams(host, left, top, width, height)
    }


    /**
     * Sticky binding is a no-op for this component.
     */
    override fun bindStickStyle(component: IComponent) {
    }

    override fun unbindStickStyle(component: IComponent) {
    }

    /**
     * realView is cleared after super.destroy; the double-click listener is removed using the same
     * reference that was registered.
     */
    override fun destroy() {
        stickyMap.clear()
        super.destroy()
        realView = null
        proxy.removeNavigationBarDoubleClickListener(doubleClickCallback)
    }

    override fun getStickMap(): MutableMap<String, MutableMap<String, IComponent>> {
        return stickyMap
    }

    /**
     * Padding plus border widths go on realView instead of the host, so the content is inset
     * inside the scrolling area.
     */
    override fun setHostPadding(
        leftWidth: Int,
        topWidth: Int,
        rightWidth: Int,
        bottomWidth: Int,
        leftPadding: Int,
        topPadding: Int,
        rightPadding: Int,
        bottomPadding: Int
    ) {
        realView?.let {
            it.setPadding(
                leftPadding + leftWidth,
                topPadding + topWidth,
                rightPadding + rightWidth,
                bottomPadding + bottomWidth
            )
        }
    }

    override fun setCustomNestedScroll(isNested: Boolean) {
        getInnerView()?.let {
            if(it is UniScrollerView) {
                it.setCustomNestedScroll(isNested)
            }else if(it is UniHorizontalScrollerView) {
                it.setCustomNestedScroll(isNested)
            }
        }
    }

    override fun isRefreshing():Boolean {
        getHostView()?.let {
            if (it is BounceSmartScrollerView) {
                return  it.isRefreshing()
            }
        }
        return false
    }

    /**
     * Absolute position, posted to the view so it runs after pending layout; scrollBy below runs
     * immediately.
     */
    override fun scrollTo(x: Int, y: Int) {
        scrollerView?.getScrollerView()?.let {
            it.post{
                it.scrollTo(x, y)
            }

        }
    }

    override fun scrollBy(dx: Int, dy: Int) {
        scrollerView?.getScrollerView()?.let {
            it.scrollBy(dx, dy)
        }
    }

    /**
     * The nested type accepts a nested scroll only when it has a nested body, whatever the axes.
     */
    override fun onStartNestedScroll(
        child: View,
        target: View,
        type: Int,
        nestedScrollAxes: Int
    ): Boolean {
        if (scrollComponentData.scrollType == "nested") {
            return scrollComponentData.hasNestedScrollBody
        } else {
            return super.onStartNestedScroll(child, target, type, nestedScrollAxes)
        }
    }

    /**
     * Consumes downward movement until the headers are scrolled away. For example, with header
     * 200, scrollY 150 and dy 80, selfViewDy is −30, so 50 is consumed and the child gets the
     * rest. During a refresh offset, non-touch movement is consumed entirely without scrolling. A
     * target without the custom nested flag, or a null inner view, returns false.
     */
    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray, type: Int): Boolean {
        if (scrollComponentData.scrollType == "nested" && nestedHeadersHeight>0) {
            val selfInnerView = getInnerView()
            var isProcess = false
            if(checkNestedScrollView(target)) {
                selfInnerView?.let { view ->
                    //环绕滚动的头部高度
                    val hHeight = nestedHeadersHeight
                    if (dy > 0 && proxy.refreshMovingOffset == 0) {
                        if (view.scrollY < hHeight) {
                            val selfViewDy = hHeight - view.scrollY - dy
                            if (selfViewDy > 0) {
                                consumed[1] = dy
                                view.scrollBy(0, dy)
                            } else {
                                consumed[1] = dy + selfViewDy
                                view.scrollBy(0, dy + selfViewDy)
                            }
                            isProcess = true
                        }
                    } else if (proxy.refreshMovingOffset>0 && type == ViewCompat.TYPE_NON_TOUCH) {
                        consumed[1] = dy
                        isProcess = true
                    }
                } ?: return false
            }
            return isProcess
        } else {
            return super.onNestedPreScroll(target, dx, dy, consumed, type)
        }
    }

    /**
     * Hands the fling velocity to the child scroll component when it uses custom nested scrolling;
     * otherwise the parent implementation handles it.
     */
    override fun onNestedFling(velocityY: Int): Boolean {
        var isConsumed = false
        // 把 Fling 速度传递给内部滚动子组件
        val childScrollComponent = getNestedScrollChildComponent()
        if (childScrollComponent is BasicScrollContainerComponent<* >) {
            childScrollComponent.getInnerView()?.let { innerView ->
                if (innerView is UniScrollerView && innerView.getCustomNestedScroll()) {
                    innerView.startFling(velocityY)
                    isConsumed = true
                }else if(innerView is ListComponent && innerView.getCustomNestedScroll()) {
                    innerView.fling(0, velocityY)
                    isConsumed = true
                }
            }
        }
        return if(isConsumed ){
            isConsumed
        }else {
            super.onNestedFling(velocityY)
        }
    }

    /**
     * Moves the shared listener from the old scroller to the new one. realView becomes the new
     * scroller's first child if that child is a UniView, and null otherwise.
     */
    override fun replaceHostView(newHostView: View?) {
        scrollerView?.removeScrollListener(scrollViewListener)
        super.replaceHostView(newHostView)
        if (newHostView is BounceSmartScrollerView) {
            scrollerView = newHostView.scrollerView
        } else if (newHostView is ScrollController) {
            scrollerView = newHostView
        }
        scrollerView?.addScrollListener(scrollViewListener)
        realView = scrollerView?.getScrollerView()?.getChildAt(0) as? UniView
    }

}
