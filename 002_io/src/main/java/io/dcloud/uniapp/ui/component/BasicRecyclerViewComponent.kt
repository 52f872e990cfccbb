/*
 * Abstract base for list-style scroll containers whose subclasses supply the inner view, the list
 * wrapper, the scroll listener and a data-refresh hook. Attribute writes arrive through
 * setAttrProperty and become scroll, threshold, scrollbar, bounce and scroll-into-view actions on
 * the list. Scroll callbacks from the list come back as page events, and the upper and lower edge
 * events are throttled. Refresh headers are attached only when the host view is a bounce wrapper,
 * and their layout is finished in a delayed post. Child insertions, removals and range changes are
 * recorded as positions that are cleared at each render start and on destroy.
 */
package io.dcloud.uniapp.ui.component

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import io.dcloud.transition.ScrollListener
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.runtime.UniScrollEvent
import io.dcloud.uniapp.runtime.UniScrollEventDetail
import io.dcloud.uniapp.runtime.UniScrollToLowerEvent
import io.dcloud.uniapp.runtime.UniScrollToLowerEventDetail
import io.dcloud.uniapp.runtime.UniScrollToUpperEvent
import io.dcloud.uniapp.runtime.UniScrollToUpperEventDetail
import io.dcloud.uniapp.ui.component.refresh.CustomRefreshHeader
import io.dcloud.uniapp.ui.component.refresh.DefaultRefreshHeader
import io.dcloud.uniapp.ui.view.list.ListComponent
import io.dcloud.uniapp.ui.view.list.UniRecyclerViewOnScrollListener
import io.dcloud.uniapp.ui.view.refresh.core.BaseSmartRefreshHeader
import io.dcloud.uniapp.ui.view.refresh.wrapper.BounceSmartRecyclerView
import io.dcloud.uniapp.ui.view.sticky.UniStickyHeaderView
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.utsMapOf

/**
 * 列表容器基类组件层
 * 负责对列表容器的基础能力进行统一管理，如数据变化时的刷新等
 */
abstract class BasicRecyclerViewComponent(proxy: PageProxy, componentData: IComponentData) : BasicScrollContainerComponent<ViewGroup>(proxy, componentData), ScrollListener, RecyclerView.ChildDrawingOrderCallback {
    /**
     * The default 1 equals LinearLayout.VERTICAL, and every scroll, scrollbar and bounce branch
     * below compares against it.
     */
    var orientation = 1
    /**
     * Times in milliseconds of the last accepted edge events; 0 means none yet, which lets the
     * first event through unconditionally.
     */
    private var sendTopTime: Long = 0
    private var sendBottomTime: Long = 0
    /**
     * Kept so initScrollBar can reapply the last showScrollbar value once the inner view exists.
     */
    private var showScrollBar = true

    /**
     * Inserted indices are added after the child joins the list and removed indices before it
     * leaves, so both refer to positions at that moment; all three lists are emptied by
     * onRenderStart and destroy.
     */
    var insertedPositionArray: MutableList<Int> = mutableListOf(); // 用于标记变更的 position
    var removePositionArray: MutableList<Int> = mutableListOf(); // 用于标记变更的 position
    var rangeChangedPositionArray: MutableList<Int> = mutableListOf() // 用于标记列表刷新的 position

    abstract val realView: ViewGroup?
    abstract val recyclerView: ListComponent?

    abstract var scrollListener: UniRecyclerViewOnScrollListener?

    abstract fun postNotifyDataSetChanged()

    /**
     * Returns true only for a custom header. The header is wired as refresh listener right away,
     * but its sizing and placement run 100 ms later on the host view.
     */
    override fun attachRefreshHeader(refreshHeader: BaseSmartRefreshHeader, rebound: Boolean): Boolean {
        val hostView = hostView ?: return false
        setRebound(rebound)
        var isAttached = false
        if (hostView is BounceSmartRecyclerView) {
            if (refreshHeader is CustomRefreshHeader) {
                refreshHeader.setAttach(true)
                hostView.setOnRefreshListener(refreshHeader)
                hostView.postDelayed({
                    // A header child that was never given a host view, or is still marked lazy,
                    // gets its view tree built under this list before it is attached.
                    if (!refreshHeader.childComponent.hasHostView() || refreshHeader.childComponent.componentData.lazy) {
                        refreshHeader.childComponent.componentData.lazy = false
                        proxy.createHostViewRecursive(id, refreshHeader.childComponent.id, true)
                    }
                    refreshHeader.attachHostView()
                    // Rates are multiples of the header height: threshold 45 and max drag 225 on a
                    // 90 px header give 0.5 and 2.5. Heights of 1 or less keep the defaults 1 and
                    // 2.5.
                    var triggerRate = 1f
                    var maxDragRate = 2.5f
                    val height = refreshHeader.childComponent.layoutHeight
                    if (height > 1) {
                        triggerRate = refresherThreshold / height.toFloat()
                        if (refresherMaxDragDistance > 0) {
                            maxDragRate = refresherMaxDragDistance / height.toFloat()
                        }
                    }
                    hostView.setHeaderTriggerRate(triggerRate)
                    hostView.setHeaderMaxDragRate(maxDragRate)
                    hostView.setRefreshHeader(refreshHeader, -1, height, ResourceUtils.getColor(refresherBackground))

                    // If refreshing was requested before the header existed, the delayed block
                    // starts it once the page has finished showing.
                    if (refresherTriggered && pageShowFinish) {
                        hostView.autoRefresh()
                    }
                }, 100)
                isAttached = true
            } else if (refreshHeader is DefaultRefreshHeader) {
                refreshHeader.setAttach(true)
                hostView.setOnRefreshListener(refreshHeader)
                hostView.postDelayed({
                    // The default header uses its own refresh height instead of a child
                    // component's layout height.
                    hostView.setRefreshHeader(refreshHeader, -1, refreshHeader.refreshHeight, ResourceUtils.getColor(refresherBackground))

                    if (refresherTriggered && pageShowFinish) {
                        hostView.autoRefresh()
                    }
                }, 100)
            }
        }
        return isAttached
    }

    /**
     * A null header is still passed to removeRefreshHeader; only the attached flag is skipped.
     */
    override fun detachRefreshHeader(refreshHeader: BaseSmartRefreshHeader?) {
        val hostView = hostView
        if (hostView is BounceSmartRecyclerView) {
            if (refreshHeader != null) {
                refreshHeader.setAttach(false)
            }
            hostView.removeRefreshHeader(refreshHeader)
        }
    }

    override fun getInnerView(): ViewGroup? {
        return realView
    }

    override fun isRefreshing(): Boolean {
        val hostView = hostView
        return if (hostView is BounceSmartRecyclerView) {
            hostView.isRefreshing
        } else false
    }

    /**
     * Only sticky headers are touched here, and only to be told which view scrolls them.
     */
    override fun addSubView(child: View, index: Int) {
        if (child is UniStickyHeaderView) {
            child.originalScrollView = realView
        }
    }

    override fun onScrollChanged(recyclerView: RecyclerView, x: Int, y: Int, deltaX: Int, deltaY: Int) {
        if (realView == null) { // 防止视图销毁后还调用
            return
        }
        // The deltas are negated before conversion, so the event's deltaX and deltaY carry the
        // opposite sign of the listener's values.
        val scrollEvent = getScrollEvent(x, y, -deltaX, -deltaY, "scroll")
        // scrollTop and scrollLeft are stored on the attributes without re-rendering, so reading
        // them back reflects the current position even when no scroll handler is registered.
        componentData.updateAttrsWithoutRender(utsMapOf<kotlin.String, Any?>("scrollTop" to scrollEvent.detail.scrollTop, "scrollLeft" to scrollEvent.detail.scrollLeft))
        if (containsEvent("scroll")) {
            sendEvent(scrollEvent.type, scrollEvent)
        }
    }

    override fun onScrollStopped(recyclerView: RecyclerView, x: Int, y: Int) {
        if (realView == null) {
            return
        }
        if (containsEvent("scrollend")) {
            sendEvent("scrollend", getScrollEvent(x, y, 0, 0, "scrollend"))
        }
    }

    override fun onScrollToUpper(recyclerView: RecyclerView, x: Int, y: Int, direction: String) {
        if (realView == null) {
            return
        }
        // Events closer than 50 ms are dropped: one sent at 1000 makes one at 1030 skipped and one
        // at 1060 sent. The time is updated even when no handler is registered.
        val currentTime = System.currentTimeMillis()
        if (0L == sendTopTime || currentTime - sendTopTime > 50) {
            sendTopTime = currentTime
            if (containsEvent("scrolltoupper")) {
                sendEvent("scrolltoupper", UniScrollToUpperEvent("scrolltoupper", UniScrollToUpperEventDetail(direction)))
            }
        }
    }

    override fun onScrollToLower(recyclerView: RecyclerView, x: Int, y: Int, direction: String) {
        if (realView == null) {
            return
        }
        // Same 50 ms throttle as the upper edge, with its own timestamp so upper and lower events
        // never suppress each other.
        val currentTime = System.currentTimeMillis()
        if (0L == sendBottomTime || currentTime - sendBottomTime > 50) {
            sendBottomTime = currentTime
            if (containsEvent("scrolltolower")) {
                val e = UniScrollToLowerEvent("scrolltolower", UniScrollToLowerEventDetail(direction))
                dispatchEvent(e.type, e)
            }
        }
    }

    /**
     * Only the scroll axis is replaced, by the list's content offset plus the inner view's leading
     * padding; the other axis keeps the passed coordinate. All lengths are converted with
     * value2dip.
     */
    private fun getScrollEvent(x: Int, y: Int, deltaX: Int, deltaY: Int,type: String): UniScrollEvent {
        val detail = UniScrollEventDetail()
        var scrollWidth = 0
        var scrollHeight = 0
        var scrollTop = y
        var scrollLeft = x
        recyclerView?.let { recyclerView ->
            scrollHeight = recyclerView.scrollHeight
            scrollWidth = recyclerView.scrollWidth
            if (orientation == LinearLayout.VERTICAL) {
                scrollTop = recyclerView.contentOffsetY +  recyclerView.innerView.paddingTop
            } else {
                scrollLeft = recyclerView.contentOffsetX +  recyclerView.innerView.paddingLeft
            }
        }
        detail.scrollTop = UniUtil.value2dip(scrollTop)
        detail.scrollLeft = UniUtil.value2dip(scrollLeft)
        detail.scrollHeight = UniUtil.value2dip(scrollHeight)
        detail.scrollWidth = UniUtil.value2dip(scrollWidth)
        detail.deltaY = UniUtil.value2dip(deltaY)
        detail.deltaX = UniUtil.value2dip(deltaX)
        return UniScrollEvent(type, detail)
    }

    /**
     * The bounce wrapper receives only the padding values. A plain inner view gets each offset
     * added to its padding, so offset 10 and padding 5 give 15.
     */
    override fun setHostPadding(leftPadding: Int, topPadding: Int, rightPadding: Int, bottomPadding: Int, leftOffset: Int, topOffset: Int, rightOffset: Int, bottomOffset: Int) {
        val hostView = hostView
        if (hostView is BounceSmartRecyclerView) {
            hostView.setContentPadding(
                leftPadding,
                topPadding,
                rightPadding,
                bottomPadding
            )
        } else {
            realView?.setPadding(
                leftOffset + leftPadding,
                topOffset + topPadding,
                rightOffset + rightPadding,
                bottomOffset + bottomPadding
            )
        }
    }

    /**
     * Existing params are changed in place and returned; a child with no params gets new
     * RecyclerView params.
     */
    override fun getChildLayoutParams(child: IComponent, childView: View, x: Int, y: Int, layoutWidth: Int, layoutHeight: Int): ViewGroup.LayoutParams {
        var layoutParams = childView.layoutParams
        layoutParams = when (layoutParams) {
            null -> {
                RecyclerView.LayoutParams(layoutWidth, layoutHeight)
            }
            else -> {
                layoutParams.width = layoutWidth
                layoutParams.height = layoutHeight
                layoutParams
            }
        }

        return layoutParams
    }

    private fun setUpperThreshold(upperThreshold: Float) {
        scrollListener?.setUpperThreshold(upperThreshold)
    }

    private fun setLowerThreshold(lowerThreshold: Float) {
        scrollListener?.setBottomOffset(lowerThreshold)
    }

    fun initScrollBar() {
        showScrollBar(this.showScrollBar)
    }

    private fun showScrollBar(isShow: Boolean) {
        this.showScrollBar = isShow
        if (orientation == LinearLayout.VERTICAL) {
            realView?.isVerticalScrollBarEnabled = isShow
        } else {
            realView?.isHorizontalScrollBarEnabled = isShow
        }
    }

    /**
     * The nested check runs first for any orientation; when it hands the scroll to the outer
     * container, NestedScrollTopAction applies the offset later. Otherwise only non-horizontal
     * lists apply scrollTop.
     */
    private fun setScrollTop(scrollTop: Float) {
        if (checkNestedScrollTop(scrollTop, isScrollWithAnimation)) {
            return
        }
        if (orientation != LinearLayout.HORIZONTAL) {
            recyclerView?.let { it.setScrollTop(scrollTop, isScrollWithAnimation, null)
            }
        }

    }

    /**
     * Only non-vertical lists apply scrollLeft.
     */
    private fun setScrollLeft(scrollLeft: Float) {
        if (orientation == LinearLayout.VERTICAL) {
            return
        }
        recyclerView?.let { it.setScrollLeft(scrollLeft, isScrollWithAnimation, null)
        }
    }

    /**
     * The target index is the child's position in getChildren(), passed as x or y depending on
     * orientation. A missing child is retried once on the next view post, with loop false so the
     * retry cannot repeat.
     */
    private fun setScrollIntoView(id: String, loop: Boolean = true) {
        val realView = realView ?: return
        if (TextUtils.isEmpty(id)) {
            return
        }

        val childComponent = getItemComponentById(id)
        val index = getChildren().indexOf(childComponent)
        if (index >= 0) {
            if (orientation == LinearLayout.VERTICAL) {
                recyclerView?.scrollTo(0, index, isScrollWithAnimation, 200)
            } else {
                recyclerView?.scrollTo(index, 0, isScrollWithAnimation, 200)
            }
        } else {
            // 子组件尚未就绪时延后重试一次
            realView.post {
                if (loop) {
                    setScrollIntoView(id, false)
                }
            }
        }
    }

    /**
     * Scroll offsets default to 0 and thresholds to 50 when the value cannot be converted;
     * unhandled keys fall through to the parent class.
     */
    override fun setAttrProperty(key: String?, value: Any?): Boolean {
        when (key) {
            "scrollTop" -> {
                setScrollTop(UniUtil.value2px(value, 0F))
                return true
            }
            "scrollLeft" -> {
                setScrollLeft(UniUtil.value2px(value, 0F))
                return true
            }
            "upperThreshold" -> {
                setUpperThreshold(UniUtil.value2px(value, 50F))
                return true
            }
            "lowerThreshold" -> {
                setLowerThreshold(UniUtil.value2px(value, 50F))
                return true
            }
            "showScrollbar" -> {
                showScrollBar(UniUtil.getBoolean(value, true))
                return true
            }
            "scrollIntoView" -> {
                setScrollIntoView(UniUtil.getString(value) ?: "")
                return true
            }
            "scrollable" -> {
                recyclerView?.setScrollEnabled(UniUtil.getBoolean(value, true))
                return true
            }
            "rebound" -> {
                // When both attributes are present, bounces wins and rebound is ignored.
                if (!this.componentData.attrsMap.containsKey("bounces")) {
                    // 非 bounces 方法
                    setRebound(UniUtil.getBoolean(value, true))
                }
                return true
            }
            "bounces" -> {
                setRebound(UniUtil.getBoolean(value, true))
                return true
            }
        }
        return super.setAttrProperty(key, value)
    }

    /**
     * Draws the first sticky header child last so it stays on top, and draws the children after it
     * in reverse. With 5 children and the header at 2, draw slots 0 to 4 map to children 0, 1, 4,
     * 3, 2.
     */
    override fun onGetChildDrawingOrder(childCount: Int, index: Int): Int {
        val realView = realView ?: return index
        val childAt = getChildren().firstOrNull { it.hostView is UniStickyHeaderView }
        val hostView: View? = childAt?.hostView
        val indexOfChild = realView.indexOfChild(hostView)
        if (indexOfChild == -1) { // 尚未插入时返回 -1
            return index
        }
        var dex = index
        if (index >= indexOfChild) {
            dex = if (index < childCount - 1){
                (childCount + indexOfChild - 1) - index
            } else {
                indexOfChild
            }
        }

        return dex
    }

    /**
     * Returns the first child in order whose component id, or else whose "id" attribute, equals
     * the given id; null when none match.
     */
    fun getItemComponentById(id: String): IComponent? {
        for (item in getChildren()) {
            if (item.id == id) {
                return item
            } else if (item.componentData.attrsMap.has("id") && UniUtil.getString(item.componentData.attrsMap["id"]) == id) {
                return item
            }
        }
        return null
    }

    fun checkNestedScrollTop(offset: Float, animated: Boolean = false): Boolean {
        if (associativeContainer != "nested-scroll-view") {
            return false
        }
        val container = getNestedScrollParentComponent(this) ?: return false
        val headersHeight = container.nestedHeadersHeight
        // While the outer container has not scrolled past its headers, it first scrolls the rest
        // of the way, then the action applies the offset to this list. Example: headers 300,
        // scrollY 120 means the outer container scrolls to 300.
        if (container.scrollY < headersHeight) {
            val action = NestedScrollTopAction(container, this, offset, animated)
            container.setInnerViewScrollTop(headersHeight.toFloat(), animated, action)
            return true
        }
        return false
    }

    /**
     * An offset of 0 never takes the nested path, so scrolling to the start goes straight to the
     * list.
     */
    fun checkNestedScrollTo(offset: Int): Boolean {
        if (offset == 0) {
            return false
        }
        return checkNestedScrollTop(offset.toFloat(), false)
    }

    override fun scrollTo(x: Int, y: Int) {
        if (checkNestedScrollTo(y)) return
        recyclerView?.let { recyclerView -> recyclerView.scrollTo(x, y, false, 0) }
    }

    override fun scrollBy(x: Int, y: Int) {
        val realView = realView ?: return
        // The nested check uses the resulting absolute position, current scrollY plus the delta.
        val offset = realView.scrollY + y
        if (checkNestedScrollTo(offset)) return
        realView.scrollBy(x, y)
    }

    override fun scrollToTop() {
        recyclerView?.resetScroll()
    }

    override fun setCustomNestedScroll(isNested: Boolean) {
        recyclerView?.setCustomNestedScroll(isNested)
    }

    /**
     * For a vertical list with refresher enabled, the bounce wrapper handles overscroll and native
     * overscroll is off. Otherwise wrapper drag and bounce are switched off if on, and the native
     * overscroll mode follows the flag.
     */
    override fun setRebound(open: Boolean) {
        super.setRebound(open)

        val hostView = hostView
        if (hostView !=null) {
            if (hostView is BounceSmartRecyclerView) {
                if (orientation == LinearLayout.VERTICAL && refresherEnabled) {
                    hostView.setEnableOverScrollDrag(open)
                    hostView.setEnableOverScrollBounce(open)
                    hostView.setDragRate(1F)
                    hostView.setReboundDuration(550)
                    hostView.setReboundInterpolator(DecelerateInterpolator(1.3f))
                    realView?.overScrollMode = View.OVER_SCROLL_NEVER
                } else {
                    if (hostView.isEnableOverScrollDrag) {
                        hostView.setEnableOverScrollDrag(false)
                        hostView.setEnableOverScrollBounce(false)
                    }
                    realView?.overScrollMode = if (open) View.OVER_SCROLL_ALWAYS else View.OVER_SCROLL_NEVER
                }
            } else {
                realView?.overScrollMode = if (open) View.OVER_SCROLL_ALWAYS else View.OVER_SCROLL_NEVER
            }
        }
    }

    fun clearModifyPositionArray() {
        removePositionArray.clear()
        insertedPositionArray.clear()
        rangeChangedPositionArray.clear()
    }

    /**
     * Records the child's current index; indexOf gives -1 for a child not in the list, and that
     * value is stored as is.
     */
    fun setRangeChangedPosition(child: IComponent) {
        rangeChangedPositionArray.add(getChildren().indexOf(child))
    }

    override fun destroy() {
        super.destroy()
        clearModifyPositionArray()
    }

    override fun addChildComponent(child: IComponent, anchor: IComponent?) {
        super.addChildComponent(child, anchor)
        insertedPositionArray.add(getChildren().indexOf(child))
    }

    override fun removeChildComponent(child: IComponent) {
        removePositionArray.add(getChildren().indexOf(child))
        super.removeChildComponent(child)
    }

    override fun onRenderStart() {
        // Positions recorded in the previous render pass are dropped before the new pass begins.
        this.clearModifyPositionArray()
        super.onRenderStart()
    }

}
