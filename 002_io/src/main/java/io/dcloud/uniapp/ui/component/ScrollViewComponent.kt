/*
 * Implements a scroll-view component that wraps a vertical or horizontal native scroller,
 * sometimes inside a bounce/refresh wrapper, and puts child views into a single UniView content
 * container (realView). Attribute updates arrive through setAttrProperty and become scroll
 * position, threshold, scrollbar, rebound and scroll-into-view changes on scrollerView. Native
 * scroll callbacks come back through scrollViewListener, which mirrors scrollTop/scrollLeft into
 * the component data and sends events only for registered types. For the "nested" type the
 * component works with an inner scroll container: it takes scroll until its headers height is
 * reached, hands flings and programmatic scroll-tops to the child, and chains parent-then-child
 * scrolls through NestedScrollTopAction. initComponentView must run first, because it creates the
 * scrollerView and realView that most other methods read; replaceHostView derives both again when
 * the host view changes.
 */
package io.dcloud.uniapp.ui.component

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import io.dcloud.transition.EmptyBase
import io.dcloud.transition.NodeComponentData
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle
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
import io.dcloud.uniapp.ui.view.list.UniRecyclerView2
import io.dcloud.uniapp.ui.view.refresh.core.BaseSmartRefreshHeader
import io.dcloud.uniapp.ui.view.refresh.wrapper.BounceSmartScrollerView
import io.dcloud.uniapp.ui.view.scroller.ScrollContainer
import io.dcloud.uniapp.ui.view.scroller.UniHorizontalScrollerView
import io.dcloud.uniapp.ui.view.scroller.UniScrollerView
import io.dcloud.uniapp.util.LogUtils
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.utsMapOf
import kotlin.math.roundToInt

class ScrollViewComponent(
    proxy: PageProxy,
    componentData: IComponentData
) : BasicScrollContainerComponent<ViewGroup>(proxy, componentData), Scrollable{

    /**
     * Content container inside the scroller. addSubView inserts children here, and
     * updateComponentLayout and setHostLayoutParams size and pad it. destroy sets it to null, and
     * after that addSubView does nothing.
     */
    private var realView: UniView? = null

    /**
     * In initComponentView, 0 selects the horizontal scroller and any other value the vertical
     * one. It stays 1 until initComponentView reads it from the data, and it also decides which
     * scrollbar setShowScrollbar toggles.
     */
    private var orientation = 1

    /**
     * The scrolling container itself. When a refresh wrapper is used, this is the inner
     * UniScrollerView, not the host view. It is null until initComponentView runs.
     */
    private var scrollerView: ScrollContainer? = null

    /**
     * Read by doubleClickCallback at tap time. The listener itself stays registered, so this flag
     * alone decides whether back-to-top acts.
     */
    private var canScroll2Top = false

    private var stickyHelper: EmptyBase? = null

    /**
     * Main-looper handler that delays mounting of the refresh header by 100 ms.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Only the value "none" turns scrolling off in initScrollable; any other value, null included,
     * turns it on.
     */
    private var scrollDirection: String? = null

    /**
     * Returned by getStickMap and emptied in destroy; no code in this class adds entries.
     */
    private val stickyMap = mutableMapOf<String,MutableMap<String,IComponent>>()

    /**
     * Id read from the nestedScrollChild attribute. It is used to find the child only when this
     * view is not an enabled "nested" type.
     */
    private var nestedScrollChildId: String? = null

    /**
     * The constructor argument cast once at construction; construction throws ClassCastException
     * if the data is not a NodeComponentData.
     */
    private var scrollComponentData = componentData as NodeComponentData

    /**
     * Each callback does nothing once the inner view is gone. Apart from onScroll's attribute
     * write, work happens only when the page registered that event type.
     */
    private val scrollViewListener = object : ScrollContainer.OnScrollListener {

        override fun onScroll(scrollView: ViewGroup, scrollX: Int, scrollY: Int, dx: Int, dy: Int) {

            // Built before the listener check, because its detail also supplies the dip values
            // written into the attributes below.
            val scrollEvent = getScrollEvent(
                scrollX, scrollY, dx, dy, "scroll"
            )
            // Stores the current position in the attributes without a render pass, keeping the
            // data in step with user scrolling.
            componentData.updateAttrsWithoutRender(
                utsMapOf(
                    "scrollTop" to scrollEvent.detail.scrollTop,
                    "scrollLeft" to scrollEvent.detail.scrollLeft
                )
            )
            if (getInnerView() != null) {
                if (this@ScrollViewComponent.containsEvent("scroll")) {
                    this@ScrollViewComponent.sendEvent("scroll", scrollEvent)
                }
            }
        }

        // Uses the three-argument getScrollEvent, so both deltas are reported as 0.
        override fun onScrollEnd(scrollView: ViewGroup, l: Int, t: Int) {
            if (getInnerView() != null) {
                if (this@ScrollViewComponent.containsEvent("scrollend")) {
                    this@ScrollViewComponent.sendEvent(
                        "scrollend",
                        getScrollEvent(l, t, "scrollend")
                    )
                }
            }
        }

        // The type string from the scroller is passed through unchanged as the event detail; l and
        // t are not used.
        override fun onScrollToUpper(scrollView: ViewGroup, l: Int, t: Int, type: String) {
            if (getInnerView() != null) {
                if (this@ScrollViewComponent.containsEvent("scrolltoupper")) {
                    this@ScrollViewComponent.sendEvent(
                        "scrolltoupper",
                        UniScrollToUpperEvent(
                            "scrolltoupper",
                            UniScrollToUpperEventDetail(type)
                        )
                    )
                }
            }
        }

        // Mirrors onScrollToUpper for the lower edge, again using only the type string.
        override fun onScrollToLower(scrollView: ViewGroup, l: Int, t: Int, type: String) {
            if (getInnerView() != null) {
                if (this@ScrollViewComponent.containsEvent("scrolltolower")) {
                    this@ScrollViewComponent.sendEvent(
                        "scrolltolower",
                        UniScrollToLowerEvent(
                            "scrolltolower",
                            UniScrollToLowerEventDetail(type)
                        )
                    )
                }
            }
        }

    }

    /**
     * A single stored instance, so destroy can remove exactly the listener that setEnableBackToTop
     * registered.
     */
    private val doubleClickCallback: () -> Unit = {
        if (canScroll2Top) {
            scrollToTop()
        }
    }

    private fun initScrollable() {
        if (scrollDirection == "none") {
            scrollerView?.setScrollable(false)
        } else {
            scrollerView?.setScrollable(true)
        }
    }

    /**
     * Passes the raw float from upperThreshold to the scroller, without the value2px conversion
     * that scrollTop gets.
     */
    private fun setUpperThreshold(height: Float) {
        scrollerView?.setUpperLength(height)
    }

    private fun setLowerThreshold(height: Float) {
        scrollerView?.setLowwerLength(height)
    }

    /**
     * Nested handling gets the first chance. When checkNestedScrollTop reports that it delegated
     * or deferred the scroll, the direct scroll is skipped. Otherwise this view scrolls to top px
     * using the component's animation setting.
     */
    private fun setScrollTop(top: Float) {
        if(checkNestedScrollTop(top, isScrollWithAnimation())){
            return
        }
        scrollerView?.let {
            it.scrollVerticalTo(
                top,
                isScrollWithAnimation()
            )
        }
    }

    /**
     * A null string leaves the position unchanged. Otherwise value2px converts it to px before the
     * horizontal scroll.
     */
    private fun setScrollLeft(leftStr: String?) {
        leftStr?.let {
            scrollerView?.let {
                it.scrollHorizontalTo(
                    UniUtil.value2px(leftStr),
                    isScrollWithAnimation()
                )
            }
        }
    }

    /**
     * An empty id is ignored. The scroller decides when to call back: position 0 scrolls without
     * animation, and position 1 animates when value converts to true. Any other position, or an id
     * with no matching component, does nothing.
     */
    private fun setScrollIntoView(componentId: String) {
        if (TextUtils.isEmpty(componentId)) return
        scrollerView?.requestScrollIntoView(object : ICallBack {
            override fun onCallBack(position: Int, value: Any?): Any? {
                val target = getComponentById(componentId)
                if (target != null) {
                    when (position) {
                        0 -> {
                            scrollTo(target, mapOf("animated" to false))
                        }
                        1 -> {
                            scrollTo(target, mapOf("animated" to UniUtil.getBoolean(value, false)))
                        }
                    }
                }
                return null
            }
        }, isScrollWithAnimation())
    }

    /**
     * Registers doubleClickCallback on every call, whatever toTop is. Whether a tap scrolls is
     * decided by canScroll2Top at that moment.
     */
    private fun setEnableBackToTop(toTop: Boolean) {
        this.canScroll2Top = toTop
        proxy.addNavigationBarDoubleClickListener(doubleClickCallback)
    }

    /**
     * Orientation 1 toggles the vertical bar and any other value the horizontal one, matching the
     * defaults that initComponentView enables.
     */
    private fun setShowScrollbar(show: Boolean) {
        if (orientation == 1) {
            this.getInnerView()?.setVerticalScrollBarEnabled(show)
        } else {
            this.getInnerView()?.setHorizontalScrollBarEnabled(show)
        }
    }

    /**
     * Walks the children from the end and returns the last one that is neither display:none nor
     * fixed, or null if there is none. setHostLayoutParams uses that child's right and bottom
     * margins as content padding.
     */
    private fun getLastComponent(): IComponent? {
        for (i in childCount - 1 downTo 0) {
            val child = getChildAt(i)
            if (child != null && !child.getComponentData().isDisplayNone() && !child.getComponentData()
                    .isFixed()
            ) {
                return getChildAt(i)
            }
        }
        return null
    }
    /**
     * True only for the two scroller types that support custom nested scroll and have it turned
     * on. Every other view gives false, so onNestedPreScroll leaves it alone.
     */
    private fun checkNestedScrollView(target: View): Boolean {
        if (target is UniScrollerView) {
            return target.getCustomNestedScroll()
        } else if (target is UniRecyclerView2) {
            return target.getCustomNestedScroll()
        }
        return false
    }
    /**
     * There are two sources. An enabled "nested" type searches its own subtree; otherwise an
     * explicit nestedScrollChild id is resolved through the page proxy. The result is null if
     * neither applies or nothing matches.
     */
    private fun getNestedScrollChildComponent(): IComponent? {
        if(scrollComponentData.getType() == "nested" && scrollComponentData.isNestedScrollEnabled()){
            return getNestedScrollComponent(this)
        }else if(!TextUtils.isEmpty(nestedScrollChildId)){
            return proxy.getComponentById(nestedScrollChildId!!)
        }
        return null
    }
    /**
     * Depth-first search for the first descendant scroll container whose associative container is
     * NESTED_SCROLL_VIEW. For a swiper that has a current item, the search of that item is
     * returned directly, even when it is null. For other parents, direct children are checked
     * before any subtree.
     */
    private fun getNestedScrollComponent(parent: IComponent):IComponent?{
        if(parent.getChildCount()>0){
            if(parent is SwiperComponent2){
                parent.getCurrentSwiperItem()?.let { return getNestedScrollComponent(it) }
            }else{
                parent.getChildCount().let {
                    for (i in 0 until it) {
                        parent!!.getChildAt(i)?.let { child->
                            if(child is BasicScrollContainerComponent<*> && child.getAssociativeContainer() == NESTED_SCROLL_VIEW) {
                                return child;
                            }
                        }
                    }
                }
            }
            // Reached by non-swipers when no direct child matched, and by a swiper with no current
            // item. The first non-null subtree result wins.
            parent.getChildCount().let {
                for (i in 0 until it) {
                    parent!!.getChildAt(i)?.let { child->
                        getNestedScrollComponent(child)?.let { return it }
                    }
                }
            }

        }
        return null
    }

    /**
     * Returns true when the scroll was handled or scheduled here, telling callers to skip their
     * own direct scroll. As a "nested" parent it routes the request to its inner child; as a child
     * inside a nested-scroll-view it first brings the parent's headers fully out of view. If there
     * is no child or parent to work with, it returns false.
     */
    private fun checkNestedScrollTop(top: Float, animated: Boolean = false): Boolean {
        if(scrollComponentData.getType() == "nested"){
            //当前是 scroll-view ，判断 innerView 的滚动高度
            val scrollComponent = getNestedScrollChildComponent() as? BasicScrollContainerComponent<*>
            scrollComponent?.let {
                val nestedHeadersHeight = getNestedHeadersHeight();
                // Example: with headers 200 and scrollY 200, the child is set to top directly.
                // With scrollY 50 and top 300, 50 + 300 − 200 = 150 > 0, so this view scrolls to
                // 200 (150 px) and the child then receives the remaining 150.
                if (getScrollY() >= nestedHeadersHeight) {
                    //当前scroll-view已滚动到顶部了,
                    scrollComponent.setInnerViewScrollTop(top, animated);
                    return true;
                } else if((getScrollY() + top - nestedHeadersHeight.toFloat()) > 0f){
                    // 先让当前内容滚动到顶部，然后在执行设置滚动高度
                    scrollerView?.scrollVerticalTo(nestedHeadersHeight.toFloat(), animated, NestedScrollTopAction(scrollComponent, getScrollY() + top - nestedHeadersHeight.toFloat(), animated));
                    return true;
                }
            }
        } else {
            // Inside a nested-scroll-view parent whose headers are still partly visible, the
            // parent is scrolled first to its headers height (200). This
            // view scrolls only in the callback, and is skipped if the parent was destroyed or
            // this view lost its scroller meanwhile.
            val scrollView = if(getAssociativeContainer() == "nested-scroll-view") getNestedScrollParentComponent(this) else null
            scrollView?.run {
                val nestedHeadersHeight = getNestedHeadersHeight();
                // Returning false here lets the caller scroll this view directly, because nothing
                // is left to clear first.
                if (getScrollY() >= nestedHeadersHeight) {
                    // 父 scroll-view 的头部已完全滚出
                    return false
                }
                setInnerViewScrollTop(nestedHeadersHeight.toFloat(), animated) {
                    val scrollerView = this@ScrollViewComponent.scrollerView;
                    if (!scrollView.isDestroyed() && scrollerView != null) {
                        scrollerView.scrollVerticalTo(top, animated);
                    }
                };
                return true;
            }
        }
        return false
    }

    /**
     * A target of 0 skips nested handling and goes straight to the direct scroll. Other targets
     * are checked without animation.
     */
    private fun checkNestedScrollTo(y: Int): Boolean {
        if(y == 0) return false;
        return checkNestedScrollTop(y.toFloat(), false)
    }
    /**
     * Chooses the native view by orientation. scrollerView always points at the real scroller,
     * while the returned host may be a wrapper; this is why getInnerView unwraps it.
     */
    override fun initComponentView(context: Context): ViewGroup? {
        val direction = scrollComponentData.getScrollDirection()
        scrollDirection = direction
        orientation = scrollComponentData.getOrientation(direction)
        val scrollView = if (orientation == 0) {
            UniHorizontalScrollerView(context,getId()).apply {
                overScrollMode = View.OVER_SCROLL_ALWAYS
            }.apply {
                this@ScrollViewComponent.scrollerView = this
            }
        } else {
           // The presence of the key, not its value, decides whether the wrapper is used.
           // refresherEnabled=false still gets bounce and over-scroll drag, only with refresh off.
           if (getAttrs().containsKey("refresherEnabled")) {
               val enable = UniUtil.getBoolean(getAttrs()["refresherEnabled"], false)
               UniScrollerView(context,getId()).apply {
                   this@ScrollViewComponent.scrollerView = this
               }.run {
                   // These drag-rate, duration and interpolator values are the same ones
                   // setRebound applies again, so a later bounces or rebound attribute changes
                   // only the enable flags.
                   BounceSmartScrollerView(context, this, this@ScrollViewComponent, this@ScrollViewComponent.orientation).apply {
                       setEnableRefresh(enable)
                       setEnableOverScrollDrag(true)
                       setEnableOverScrollBounce(true)
                       setDragRate(1f)
                       setReboundDuration(550)
                       setReboundInterpolator(DecelerateInterpolator(1.3f))
                   }
               }
            } else {
                UniScrollerView(context,getId()).apply {
                    this@ScrollViewComponent.scrollerView = this
                    overScrollMode = View.OVER_SCROLL_ALWAYS
                }
            }
        }
        // Attached before any scroll can happen; replaceHostView moves it to a new scroller.
        scrollerView!!.addScrollListener(scrollViewListener)
        realView =  UniView(context)
        // Only an enabled "nested" vertical scroller listens for children's nested scroll from the
        // start. Other types attach the listener in addEvent when startnestedscroll is registered.
        if(scrollComponentData.isNestedScrollEnabled() && scrollComponentData.getType() == "nested"){
            (scrollerView as? UniScrollerView)?.let { it.setParentNestedScrollListener(this) }
        }

        // Horizontal content wraps in both dimensions so it can grow wider than the viewport,
        // while vertical content uses MATCH_PARENT. In both cases updateComponentLayout sets
        // minimum sizes.
        if (orientation == 0) {
            scrollerView?.getScrollerView()
                ?.addView(realView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT))
        } else {
            scrollerView?.getScrollerView()
                ?.addView(realView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT))
        }
        //默认显示scrollbar
        val scrollContentView = scrollerView?.getScrollerView()

        scrollContentView?.apply {
            if (orientation == 1) {
                setVerticalScrollBarEnabled(true)
            } else {
                setHorizontalScrollBarEnabled(true)
            }
        }
        // Returns the wrapper when one was built, not scrollerView.
        return scrollView
    }

    /**
     * Exposes the content container, which is null before initComponentView and after destroy.
     */
    fun getRealView(): View? {
        return realView
    }


    /**
     * Does nothing when realView is null or the child already sits at index. Otherwise the child
     * is detached from any current parent first, because ViewGroup.addView throws for a view that
     * already has one. An index past the end appends; for example, 3 children and index 5 add at
     * the end.
     */
    override fun addSubView(child: View, index: Int) {
        var mIndex = index
        val parent = realView
        if (parent != null && parent.indexOfChild(child) != mIndex) {
            if (child.parent != null) {
                val oldParent = child.parent
                (oldParent as ViewGroup).removeView(child)
            }
            if (mIndex >= parent.childCount) {
                mIndex = -1
            }
            if (mIndex == -1) {
                parent.addView(child)
            } else {
                parent.addView(child, mIndex)
            }

        }
    }

    /**
     * Reuses the child's existing params and updates only width and height, or creates
     * UniLayoutParams with the full frame. The frame position is stored only when the params are
     * UniLayoutParams.
     */
    override fun getChildLayoutParams(
        child: IComponent,
        childView: View,
        frameLeft: Int,
        frameTop: Int,
        frameWidth: Int,
        frameHeight: Int
    ): ViewGroup.LayoutParams? {
        var lp = childView.layoutParams
        if (lp == null) {
            lp = UniView.UniLayoutParams(
                frameWidth,
                frameHeight,
                frameLeft,
                frameTop
            )
        } else {
            lp!!.height = frameHeight
            lp!!.width = frameWidth
        }
        if (lp is UniView.UniLayoutParams) {
            lp!!.setLayoutY(frameTop)
            lp!!.setLayoutX(frameLeft)
        }
        return lp
    }

    /**
     * Returns true for every key handled here, so super is skipped for those keys. A null key and
     * unknown keys go to super.
     */
    override fun setAttrProperty(key: String?, value: Any?): Boolean {
        if (key == null){
            return super.setAttrProperty(key, value)
        }
        when (key) {
            "upperThreshold" -> {
                setUpperThreshold(UniUtil.getFloat(value, 0f))
                return true
            }
            "lowerThreshold" -> {
                setLowerThreshold(UniUtil.getFloat(value, 0f))
                return true
            }
            "scrollTop" -> {
                // value2px converts the value, with 0 as the default, before the nested-aware
                // setScrollTop runs.
                setScrollTop(UniUtil.value2px(value, 0f))
                return true
            }
            "scrollY" -> {
                val componentData = getComponentData()
                scrollDirection =
                   ( componentData as NodeComponentData).getScrollDirection()
                initScrollable()
                return true
            }
            "showScrollbar" -> {
                setShowScrollbar(UniUtil.getBoolean(value, false))
                return true
            }
            "scrollLeft" -> {
                setScrollLeft(UniUtil.getString(value))
                return true
            }
            "direction" -> {
                scrollDirection = UniUtil.getString(value)
                initScrollable()
                return true
            }
            "scrollIntoView" -> {
                val id = UniUtil.getString(value) ?: ""
                setScrollIntoView(id)
                return true
            }
            "scrollX" -> {
                val componentData = getComponentData()
                scrollDirection =
                    (componentData as NodeComponentData).getScrollDirection()
                initScrollable()
                return true
            }
            "bounces" -> {
                setRebound(UniUtil.getBoolean(value, true))
                return true
            }
            "rebound" -> {
                if (!componentData.getAttrsMap().containsKey("bounces")) {
                    setRebound(UniUtil.getBoolean(value, true))
                }
                return true
            }
            "enableBackToTop" -> {
                // The current canScroll2Top is passed as the fallback to getBoolean.
                setEnableBackToTop(UniUtil.getBoolean(value, canScroll2Top))
                return true
            }
            "nestedScrollChild" ->{
                nestedScrollChildId = UniUtil.getString(value)
                return true;
            }
            else -> return super.setAttrProperty(key, value)
        }
    }

    /**
     * Registering startnestedscroll on a view that is not "nested" makes this component the
     * nested-scroll parent listener of its inner scroller, for either orientation. super still
     * records the event.
     */
    override fun addEvent(type: String) {
        val scrollView = getInnerView()
        if(type == "startnestedscroll" && scrollComponentData.getType() != "nested" && scrollView!=null){
            when(scrollView){
                is UniScrollerView ->scrollView.setParentNestedScrollListener(this)
                is UniHorizontalScrollerView ->scrollView.setParentNestedScrollListener(this)
            }
        }
        super.addEvent(type)
    }

    /**
     * Read from the component data, so the current type is reported.
     */
    fun getScrollViewType():String{
        return scrollComponentData.getType();
    }

    /**
     * Read from the component data on every call, so a changed value takes effect on the next
     * nested scroll.
     */
    fun getNestedHeadersHeight():Int{
        return scrollComponentData.getNestedHeadersHeight();
    }

    /**
     * For a vertical bounce wrapper, this toggles over-scroll drag and bounce and applies the
     * fixed drag settings again. Otherwise open maps to the native over-scroll mode of the inner
     * view.
     */
    override fun setRebound(open: Boolean) {
        super.setRebound(open)
        if (orientation == 1) {
            if (getHostView() is BounceSmartScrollerView) {
                (getHostView() as? BounceSmartScrollerView)?.let {
                    it.setEnableOverScrollDrag(open)
                    it.setEnableOverScrollBounce(open)
                    it.setDragRate(1f)
                    it.setReboundDuration(550)
                    it.setReboundInterpolator(DecelerateInterpolator(1.3f))
                }
            } else {
                getInnerView()?.overScrollMode = if (open) View.OVER_SCROLL_ALWAYS else View.OVER_SCROLL_NEVER
            }
        } else {
            getInnerView()?.overScrollMode = if (open) View.OVER_SCROLL_ALWAYS else View.OVER_SCROLL_NEVER
        }
    }

    /**
     * Only the vertical UniScrollerView acts on this; a horizontal scroller ignores the request.
     */
    override fun scrollToTop() {
        getInnerView().let {
            if (it is UniScrollerView) {
                it.smoothScrollToTop()
            }
        }
    }

    /**
     * Scrolls by the difference between the target's absolute position (through value2px) and the
     * current scroll, with offset added on both axes. Example: a target at y 300 px, scrollY 100
     * and offset 0 scroll by 200. animated defaults to true, and any running scroll is stopped
     * first.
     */
    override fun scrollTo(component: IComponent, options: Map<String, Any?>?) {
        var offset = 0f
        var animated = true
        options?.let {option->
            val offsetStr = UniUtil.getString(option.get("offset"))
            animated = UniUtil.getBoolean(option.get("animated"), true)
            // 此处抛异常了,需要 try catch
            try {
                offsetStr?.let {
                    offset = UniUtil.getFloat(java.lang.Float.parseFloat(it))
                }
            } catch (e:Exception){
                LogUtils.e("Float parseFloat error :"+e.message)
            }
        }
        val targetY = component.getAbsoluteY()
        // In right-to-left layout the x target is measured from the right: content width −
        // absolute x − viewport width, for example 1000 − 100 − 400 = 500, and offset is negated.
        // Without a content child, absolute x is used as is.
        val targetX = if(isLayoutRTL()){
            //如果 childrenView 过短的情况是需要判断 scrollBy 距离的
            val left = if (getHostView()!!.getChildCount() > 0) {
                getHostView()!!.getChildAt(0).width - component.getAbsoluteX() - getHostView()!!.getMeasuredWidth()
            } else {
                component.getAbsoluteX()
            }
            offset = -offset
            left
        } else {
            component.getAbsoluteX()
        }
        scrollerView?.let {
            it.stopScroll()
            it.scrollByDelta(
                UniUtil.value2px(targetX).toInt() - it.getScrollerView().scrollX + UniUtil.value2px(
                    offset
                ).toInt(),
                UniUtil.value2px(targetY).toInt() - it.getScrollerView().scrollY + UniUtil.value2px(
                    offset
                ).toInt(),
                animated
            )
        }
    }

    /**
     * Read from the inner scroller, not the wrapper; 0 before a view exists.
     */
    override fun getScrollY(): Int {
        return if (getInnerView() != null) {
            getInnerView()!!.scrollY
        } else 0
    }

    override fun getScrollX(): Int {
        return if (getInnerView() != null) {
            getInnerView()!!.scrollX
        } else 0
    }

    /**
     * Returns 0 for horizontal, as chosen in initComponentView.
     */
    override fun getOrientation(): Int {
        return orientation
    }

    /**
     * False before initComponentView, because scrollerView is still null.
     */
    override fun isScrollable(): Boolean {
        return scrollerView != null && scrollerView!!.isScrollable()
    }

    /**
     * All values are converted to dip. When both views exist, the position on the scroll axis is
     * read again from the inner view and replaces the value passed in, while the cross-axis value
     * stays as passed. Without them, scroll height and width are 0.
     */
    fun getScrollEvent(scrollX: Int, scrollY: Int, dx: Int, dy: Int, type: String): UniScrollEvent {

        var dirX = scrollX
        var dirY = scrollY

        var scrollHeight = 0
        var scrollWidth = 0
        val view = getInnerView()
        val mymScollView = scrollerView

        if (view != null && mymScollView != null) {
            scrollHeight = mymScollView.getScrollHeight()
            scrollWidth = mymScollView.getScrollWidth()

            if (orientation == 1) {
                dirY = view!!.scrollY
            } else {
                dirX = view!!.scrollX
            }

        }

        val detail = UniScrollEventDetail()
        detail.setScrollTop(UniUtil.value2dip(dirY))
        detail.setScrollLeft(UniUtil.value2dip(dirX))
        detail.setScrollHeight(UniUtil.value2dip(scrollHeight))
        detail.setScrollWidth(UniUtil.value2dip(scrollWidth))
        detail.setDeltaY(UniUtil.value2dip(dy))
        detail.setDeltaX(UniUtil.value2dip(dx))

        return UniScrollEvent(type, detail)
    }

    /**
     * Shorthand that reports both deltas as 0.
     */
    fun getScrollEvent(x: Int, y: Int, type: String): UniScrollEvent {
        return getScrollEvent(x, y, 0, 0, type)
    }

    /**
     * Unwraps the refresh wrapper so callers get the scrolling view; otherwise the host view
     * itself.
     */
    override fun getInnerView(): ViewGroup? {
        val view = getHostView()
        return if (view is BounceSmartScrollerView) {
            view!!.getInnerView()
        } else view
    }

    /**
     * Acts only when the host is the bounce wrapper, which exists only when refresherEnabled was
     * present at creation. Both header kinds are attached after 100 ms on the main thread. The
     * result is true only for a custom header.
     */
    override fun attachRefreshHeader(
        refreshHeader: BaseSmartRefreshHeader,
        rebound: Boolean
    ): Boolean {
        val smartScrollLayout = getHostView() ?: return false
        var result = false
        if (smartScrollLayout is BounceSmartScrollerView) {
            if (refreshHeader is CustomRefreshHeader) {
                refreshHeader.setAttach(true)
                smartScrollLayout.setOnRefreshListener(refreshHeader)
                //检测到了自定义刷新Header
                // 延迟100ms后挂载刷新header
                handler.postDelayed({
                    // Creates the header child's host view, clearing its lazy flag, when it is
                    // missing or lazy, before its layout height is read below.
                    if (!refreshHeader.getChildComponent().hasHostView() || refreshHeader.getChildComponent().getComponentData().getLazy()){
                        refreshHeader.getChildComponent().getComponentData().setLazy(false)
                        proxy.createHostViewRecursive(
                            getId(),
                            refreshHeader.getChildComponent().getId())
                    }
                    refreshHeader.prepareHeader();
                    val headerHeight = refreshHeader.getChildComponent().getLayoutHeight()
                    var triggerRate = 1f
                    var maxDragRate = 2.5f
                    // Rates are relative to the header height. A threshold of 60 with a 40 px
                    // header gives a trigger rate of 1.5, and a max drag distance of 120 gives 3.
                    // Heights of 0 or 1 keep the defaults 1 and 2.5, which avoids dividing by
                    // them; a max drag distance of 0 or less keeps 2.5.
                    if (headerHeight > 1) {
                        triggerRate = getRefresherThreshold() / headerHeight.toFloat()
                        if (getRefresherMaxDragDistance() > 0) {
                            maxDragRate = getRefresherMaxDragDistance() / headerHeight.toFloat()
                        }
                    }
                    smartScrollLayout.setHeaderTriggerRate(triggerRate)
                    smartScrollLayout.setHeaderMaxDragRate(maxDragRate)
                    smartScrollLayout.setRefreshHeader(
                        refreshHeader,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        headerHeight,
                        ResourceUtils.getColor(getRefresherBackground())
                    )
                    // Starts an automatic refresh only when refresherTriggered is set and the page
                    // has finished showing.
                    if (getRefresherTriggered() && getPageShowFinish()) {
                        smartScrollLayout.autoRefresh()
                    }
                }, 100)
                result = true
            }
            // 默认刷新Header
            else if (refreshHeader is DefaultRefreshHeader) {
                refreshHeader.setAttach(true)
                smartScrollLayout.setOnRefreshListener(refreshHeader)
                handler.postDelayed({
                    smartScrollLayout.setRefreshHeader(
                        refreshHeader,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        refreshHeader.getRefreshHeight(),
                        ResourceUtils.getColor(getRefresherBackground())
                    )
                    if (getRefresherTriggered() && getPageShowFinish()) {
                        smartScrollLayout.autoRefresh()
                    }
                }, 100)
            }
        }
        return result
    }

    /**
     * Acts only on the wrapper. A null header is passed on to removeRefreshHeader.
     */
    override fun detachRefreshHeader(refreshHeader: BaseSmartRefreshHeader?) {
        val smartScrollLayout: View? = getHostView()
        if (smartScrollLayout is BounceSmartScrollerView) {
            refreshHeader?.setAttach(false)
            smartScrollLayout.removeRefreshHeader(refreshHeader)
        }
    }

    /**
     * Sets realView's minimum size to the component size minus the host padding, so short content
     * still fills the viewport. Example: height 500 with padding 10 top and 20 bottom gives 470.
     */
    override fun updateComponentLayout(x: Int, y: Int, width: Int, height: Int) {
        super.updateComponentLayout(x, y, width, height)
        realView?.let { v ->
            v.minimumHeight =
                height - ((getHostView() as? ViewGroup)?.paddingTop ?: 0) - ((mHostView as? ViewGroup)?.paddingBottom ?: 0)
            v.minimumWidth = width - ((getHostView() as? ViewGroup)?.paddingLeft ?: 0) - ((mHostView as? ViewGroup)?.paddingRight ?: 0)
        }
    }

    /**
     * Pads the content by the last laid-out child's right and bottom margins, rounded (12.6
     * becomes 13), so that margin stays reachable at the scroll end. Without such a child the
     * padding is left unchanged.
     */
    override fun setHostLayoutParams(
        host: ViewGroup,
        left: Int,
        top: Int,
        width: Int,
        height: Int
    ) {
        val content = realView
        val lastC = getLastComponent()
        if (content != null && lastC != null) {
            val right = lastC.getComponentData().getMargin(FlexNodeStyle.Edge.EDGE_RIGHT)
            val bottom = lastC.getComponentData().getMargin(FlexNodeStyle.Edge.EDGE_BOTTOM)
            content.setPadding(0, 0, right.roundToInt(), bottom.roundToInt())
        }
        super.setHostLayoutParams(host, left, top, width, height)
    }

    override fun bindStickStyle(component: IComponent) {
    }

    override fun unbindStickStyle(component: IComponent) {
    }

    /**
     * realView is cleared after super.destroy, and the double-tap listener is removed from the
     * page proxy.
     */
    override fun destroy() {
        stickyMap.clear()
        super.destroy()
        realView = null
        proxy.removeNavigationBarDoubleClickListener(doubleClickCallback)
    }

    override fun getStickMap(): Map<String, Map<String, IComponent>> {
        return stickyMap
    }

    /**
     * Padding goes on the inner scroller view rather than the host, with each side's offset added.
     * For example, left padding 10 with offset 5 gives 15.
     */
    override fun setHostPadding(
        leftPadding: Int,
        topPadding: Int,
        rightPadding: Int,
        bottomPadding: Int,
        leftOffset: Int,
        topOffset: Int,
        rightOffset: Int,
        bottomOffset: Int
    ) {
        scrollerView?.getScrollerView()?.setPadding(
            leftPadding + leftOffset,
            topPadding + topOffset,
            rightPadding + rightOffset,
            bottomPadding + bottomOffset
        )
    }

    /**
     * Forwarded only to the two scroller types; other inner views ignore it.
     */
    override fun setCustomNestedScroll(isNested: Boolean)
    {
        val view = getInnerView()
        if (view != null) {
            if (view is UniScrollerView) {
                view.setCustomNestedScroll(isNested)
            }else if (view is UniHorizontalScrollerView) {
                view.setCustomNestedScroll(isNested)
            }
        }
    }
    /**
     * False whenever there is no refresh wrapper.
     */
    override fun isRefreshing():Boolean{
        val scrollView = getHostView()
        if(scrollView is BounceSmartScrollerView){
            return scrollView.isRefreshing()
        }
        return false
    }

    /**
     * y is treated as an absolute target for nested handling; when that handles it, x is not
     * applied.
     */
    override fun scrollTo(x: Int, y: Int) {
        if(checkNestedScrollTo(y)){
            return
        }
        scrollerView?.getScrollerView()?.scrollTo(x, y)
    }
    /**
     * The nested check uses the resulting absolute y (current + y). When that handles it, the x
     * delta is dropped.
     */
    override fun scrollBy(x: Int, y: Int) {
        if(checkNestedScrollTo(getScrollY() + y)){
            return
        }
        LogUtils.e("scrolltrace","scrollBy    x:"+x + " y:"+y)
        scrollerView?.getScrollerView()?.scrollBy(x, y)
    }
    /**
     * A "nested" type accepts nested scroll exactly when nested scroll is enabled, whatever the
     * axes; other types defer to super.
     */
    override fun onStartNestedScroll(child: View, target: View, type: Int, nestedScrollAxes: Int):Boolean{
        if(scrollComponentData.getType() == "nested"){
            return scrollComponentData.isNestedScrollEnabled()
        }
        return super.onStartNestedScroll(child, target, type, nestedScrollAxes)
    }

    /**
     * A "nested" parent with headers takes downward scrolls (dy > 0) from a recognised child until
     * its own scroll reaches the headers height, so the headers move away before the child
     * scrolls. Unrecognised targets return false without reaching super.
     */
    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray,type: Int):Boolean{
        if(scrollComponentData.getType() == "nested" && getNestedHeadersHeight() >0){
            if(checkNestedScrollView(target)){
                //当前是 scroll-view
                val scrollView = getInnerView();
                if (scrollView != null) {
                    val headersHeight = getNestedHeadersHeight();
                    if (dy>0 && getProxy().getRefreshMovingOffset()==0) {
                        if (scrollView.getScrollY() < headersHeight) {
                            // Example: headers 200, scrollY 150 and dy 80 give offsetY −30, so 80
                            // − 30 = 50 is consumed and the scroll lands exactly at 200.
                            val offsetY = headersHeight - scrollView.getScrollY() - dy;
                            if (offsetY > 0) {
                                consumed[1] = dy;
                            } else {
                                consumed[1] = dy + offsetY;
                            }
                            scrollView.scrollBy(0, consumed[1]);
                            return true;
                        }
                    } else if(getProxy().getRefreshMovingOffset()>0 && type == 1){
                        consumed[1] = dy;
                        return true;
                    }
                }
                return false;
            }
            return false
        }
        return super.onNestedPreScroll(target, dx, dy, consumed,type)
    }
    /**
     * Forwards the vertical fling velocity to the nested child's scroller when that scroller has
     * custom nested scroll on; otherwise super handles it.
     */
    override fun onNestedFling(velocityY: Int):Boolean{
        val childComponent = getNestedScrollChildComponent();
        if(childComponent is BasicScrollContainerComponent<*>){
            val childScroll = childComponent.getInnerView()
            if(childScroll is UniScrollerView && childScroll.getCustomNestedScroll()){
                childScroll.flingVertical(velocityY)
                return true
            }
            if(childScroll is UniRecyclerView2 && childScroll.getCustomNestedScroll()){
                childScroll.fling(0,velocityY);
                return true
            }
        }
        return super.onNestedFling(velocityY)
    }

    /**
     * Moves the scroll listener from the old scroller to the new one. scrollerView comes from
     * inside a bounce wrapper, or is the view itself if it is a ScrollContainer; otherwise the old
     * one stays. realView becomes the scroller's first child when that child is a UniView, and
     * null otherwise.
     */
    override fun replaceHostView(view: View) {
        scrollerView?.removeScrollListener(scrollViewListener)
        super.replaceHostView(view)
        if(view is BounceSmartScrollerView){
            scrollerView = view.getScrollerView()
        }else if(view is ScrollContainer){
            scrollerView = view
        }
        scrollerView?.addScrollListener(scrollViewListener)
        realView = scrollerView?.getScrollerView()?.getChildAt(0) as? UniView
    }
}
