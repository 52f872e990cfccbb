/*
 * Base for list-style scroll containers whose scrolling view is a RecyclerView, optionally wrapped
 * by a BounceSmartRecyclerView host that adds pull-to-refresh and overscroll bounce. Attribute
 * writes arrive through setAttrProperty and are routed to scroll position, thresholds, scrollbar,
 * rebound and scroll-into-view helpers that act on the subclass-supplied real view, list component
 * and scroll listener. Scroll callbacks from the list become scroll, scrollend, scrolltoupper and
 * scrolltolower events, with pixel values converted to dip in getScrollEvent. Child insert, remove
 * and range-change positions are gathered in three lists that are emptied at each render start and
 * on destroy.
 */
package io.dcloud.uniapp.ui.component

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import androidx.recyclerview.widget.RecyclerView
import com.custom.smart.refresh.layout.SmartRefreshLayout
import io.dcloud.animation.ScrollContainerHost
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
 * Subclasses supply the real scrolling view, the list component, the scroll listener and
 * postNotifyDataSetChanged; every helper here checks them for null, so calls made before they
 * exist are no-ops.
 */
abstract class BasicRecyclerViewComponent(proxy: PageProxy, componentData: IComponentData) : BasicScrollContainerComponent<ViewGroup>(proxy, componentData), ScrollContainerHost, RecyclerView.ChildDrawingOrderCallback { 
    /**
     * 滚动方向，<br></br>
     * {@link androidx.recyclerview.widget.LinearLayoutManager#HORIZONTAL}<br></br>
     * {@link androidx.recyclerview.widget.LinearLayoutManager#VERTICAL}
     */
    @get:Suppress("unused")
    var orientation = RecyclerView.VERTICAL
    /**
     * Last send time in milliseconds of scrolltoupper, used for the 50 ms debounce; 0 means none
     * has been sent yet.
     */
    private var sendTopTime: Long = 0
    /**
     * Same debounce timestamp for scrolltolower.
     */
    private var sendBottomTime: Long = 0
    /**
     * Kept so that initScrollBar can reapply the last requested state once the real view exists.
     */
    private var showScrollBar = true
    /**
     * Indices are read after the child is inserted, so they are positions in the updated children
     * list.
     */
    var insertedPositionArray: MutableList<Int> = mutableListOf()

    /**
     * Indices are read before the child is removed, while it still has a position.
     */
    var removePositionArray: MutableList<Int> = mutableListOf()

    /**
     * indexOf gives -1 when the component is not a direct child, so entries can be -1.
     */
    var rangeChangedPositionArray: MutableList<Int> = mutableListOf()
    // 适用于自带滚动的组件
    abstract var scrollListener: UniRecyclerViewOnScrollListener?

    // 适用于自带滚动的组件
    abstract fun getRealView(): ViewGroup?
    
    abstract fun getRecyclerView(): ListComponent?

    /**
     * 刷新列表，在下一次View刷新之前
     */
    abstract fun postNotifyDataSetChanged()

    /**
     * Views are not attached here; the only work is linking a sticky header to the real scrolling
     * view so it can follow that view's scrolling.
     */
    override fun addSubView(child: View, index: Int) {
        if (child is UniStickyHeaderView) {
            child.setOriginalScrollView(getRealView())
        }
    }
    /**
     * 如果当前设置了refreshHeader,给当前组件设置自定义刷新样式
     *
     * @param refreshHeader 刷新容器
     * @param rebound 是否允许滚动回弹
     * @return 是否设置成功
     * @see SmartRefreshLayout.setRefreshHeader
     */
    override fun attachRefreshHeader(refreshHeader: BaseSmartRefreshHeader, rebound: Boolean): Boolean {
        // Without a host view nothing is configured, not even rebound.
        val host = hostView ?: return false
        // Rebound runs before the header is installed so the overscroll settings match the
        // refresher state.
        setRebound(rebound)
        
        if (host is BounceSmartRecyclerView) {
            if (refreshHeader is CustomRefreshHeader) {
                refreshHeader.setAttach(true)
                host.setOnRefreshListener(refreshHeader)
                // The header set-up runs 100 ms later on the host's queue, so the return value
                // reports that it was scheduled, not that it finished.
                host.postDelayed({
                    val childComponent = refreshHeader.childComponent;
                    // attachHostView needs the header's child view, so a missing or lazy child is
                    // made non-lazy and its view tree is built first.
                    if (!childComponent.hasHostView() || childComponent.componentData.lazy) {
                        childComponent.componentData.lazy = false
                        proxy.createHostViewRecursive(getId(), childComponent.getId(), true)
                    }
                    refreshHeader.attachHostView()
                    val height = refreshHeader.childComponent.getLayoutHeight()
                    var refreshTriggerRate = 1.0f
                    var refreshMaxDragRate = 2.5f
                    // Rates are relative to header height: a threshold of 45 with a height of 90
                    // gives a trigger rate of 0.5, and a max drag distance of 180 gives 2.0. A
                    // height of 1 or less keeps the defaults 1.0 and 2.5 rather than dividing by
                    // it.
                    if (height > 1) {
                        refreshTriggerRate = refresherThreshold / height
                        if (refresherMaxDragDistance > 0) {
                            refreshMaxDragRate = refresherMaxDragDistance / height
                        }
                    }
                    host.setHeaderTriggerRate(refreshTriggerRate)
                    host.setHeaderMaxDragRate(refreshMaxDragRate)
                    host.setRefreshHeader(
                        refreshHeader, -1,
                        height, ResourceUtils.getColor(refresherBackground)
                    )
                    // A refresh already requested by the attribute starts only once the page has
                    // finished showing.
                    if (refresherTriggered && getPageShowFinish()) {
                        host.autoRefresh()
                    }
                }, 100)
                return true
            } else if (refreshHeader is DefaultRefreshHeader) {
                refreshHeader.setAttach(true)
                host.setOnRefreshListener(refreshHeader)
                host.postDelayed({
                    // The default header supplies its own refresh height, and the trigger and drag
                    // rates are left unchanged.
                    host.setRefreshHeader(
                        refreshHeader,
                        -1,
                        (refreshHeader as DefaultRefreshHeader).getRefreshHeight(),
                        ResourceUtils.getColor(refresherBackground)
                    )
                    if (refresherTriggered && getPageShowFinish()) {
                        host.autoRefresh()
                    }
                }, 100)
                return false
            }
        }
        // Reached when the host is not a BounceSmartRecyclerView or the header is neither known
        // type.
        return false
    }

    /**
     * Only a bounce host holds a refresh header; a null header is still handed to
     * removeRefreshHeader.
     */
    override fun detachRefreshHeader(refreshHeader: BaseSmartRefreshHeader?) {
        val host = hostView
        if (host is BounceSmartRecyclerView) {
            refreshHeader?.setAttach(false)
            host.removeRefreshHeader(refreshHeader)
        }
    }

    override val innerView: ViewGroup?
        get() = getRealView()

    /**
     * Always false when there is no bounce wrapper, because only that wrapper can refresh.
     */
    override val isRefreshing: Boolean
        get() {
            val host = hostView
            if (host is BounceSmartRecyclerView) {
                return host.isRefreshing()
            }
            return false
        }

    override fun onScrollChanged(
        recyclerView: RecyclerView,
        dx: Int,
        dy: Int,
        dispatchX: Int,
        dispatchY: Int
    ) {
        if (getRealView() == null) {
            return
        }
        // The dispatch amounts are negated before being reported as deltas, so a dispatchY of 12
        // yields deltaY of -12 px before dip conversion.
        val event = getScrollEvent(dx, dy, -dispatchX, -dispatchY, "scroll")
        // The position is written back without re-rendering so reads of scrollTop and scrollLeft
        // track the live position even when nobody listens for scroll.
        componentData.updateAttrsWithoutRender(
            utsMapOf(
                "scrollTop" to event.detail.scrollTop,
                "scrollLeft" to event.detail.scrollLeft
            )
        )
        if (containsEvent("scroll")) {
            sendEvent(event.type, event)
        }
    }

    override fun onScrollStopped(recyclerView: RecyclerView, x: Int, y: Int) {
        if (getRealView() == null || !containsEvent("scrollend")) {
            return
        }
        // x and y are used as offsets and the deltas are 0, since a stop has no movement.
        sendEvent("scrollend", getScrollEvent(x, y, 0, 0, "scrollend"))
    }

    override fun onScrollToUpper(
        recyclerView: RecyclerView,
        dx: Int,
        dy: Int,
        direction: String
    ) {
        if (getRealView() == null) {
            return
        }
        val cur = System.currentTimeMillis()
        // 50ms防抖处理
        if (sendTopTime == 0L || cur - sendTopTime > 50) {
            sendTopTime = cur
            if (containsEvent("scrolltoupper")) {
                val scrollToUpperEvent = UniScrollToUpperEvent(
                    "scrolltoupper",
                    UniScrollToUpperEventDetail(direction)
                )
                sendEvent("scrolltoupper", scrollToUpperEvent)
            }
        }
    }

    override fun onScrollToLower(
        recyclerView: RecyclerView,
        dx: Int,
        dy: Int,
        direction: String
    ) {
        if (getRealView() == null) {
            return
        }
        // 50ms防抖处理
        val cur = System.currentTimeMillis()
        // Same 50 ms debounce as scrolltoupper, with its own timestamp, so the two edges do not
        // suppress each other.
        if (sendBottomTime == 0L || cur - sendBottomTime > 50) {
            sendBottomTime = cur
            if (containsEvent("scrolltolower")) {
                val scrollToLowerEvent = UniScrollToLowerEvent(
                    "scrolltolower",
                    UniScrollToLowerEventDetail(direction)
                )
                dispatchEvent(scrollToLowerEvent.type, scrollToLowerEvent)
            }
        }
    }

    override fun setHostPadding(
        leftDptValue: Int,
        topDptValue: Int,
        rightDptValue: Int,
        bottomDptValue: Int,
        leftThresholdValue: Int,
        topThresholdValue: Int,
        rightThresholdValue: Int,
        bottomThresholdValue: Int
    ) {
        // The bounce host gets only the dpt values; the threshold values are added only when
        // padding the real view directly, so a left of 10 and a left threshold of 5 give 15 px.
        val host = hostView
        if (host is BounceSmartRecyclerView) {
            host.setContentPadding(leftDptValue, topDptValue, rightDptValue, bottomDptValue)
        } else {
            val realView = getRealView()
            if (realView != null) {
                realView.setPadding(
                    leftThresholdValue + leftDptValue, topThresholdValue + topDptValue,
                    rightThresholdValue + rightDptValue, bottomThresholdValue + bottomDptValue
                )
            }
        }
    }

    override fun getChildLayoutParams(
        childComponent: IComponent,
        childView: View,
        deltaLeft: Int,
        deltaTop: Int,
        layoutWidth: Int,
        layoutHeight: Int
    ): ViewGroup.LayoutParams {
        // Existing params are reused and resized in place; new RecyclerView params are created
        // only when the view has none.
        val params = childView.layoutParams
        if (params == null) {
            return RecyclerView.LayoutParams(layoutWidth, layoutHeight)
        }

        params.width = layoutWidth
        params.height = layoutHeight
        return params
    }

    override fun setAttrProperty(property: String?, value: Any?): Boolean {
        // Each key handled here returns true even when nothing could be applied yet; other keys go
        // to the superclass.
        when (property) {
            "rebound" -> {
                //ps:如果bounces已经设置过,rebound不再生效
                if (!componentData.attrsMap.containsKey("bounces")) {
                    setRebound(UniUtil.getBoolean(value, true))
                }
                return true
            }

            "bounces" -> {
                setRebound(UniUtil.getBoolean(value, true))
                return true
            }

            "scrollIntoView" -> {
                // A null value becomes an empty id, which setScrollIntoView ignores.
                val id = UniUtil.getString(value) ?: ""
                setScrollIntoView(id)
                return true
            }

            "scrollTop" -> {
                setScrollTop(UniUtil.value2px(value, 0f))
                return true
            }

            "scrollLeft" -> {
                setScrollLeft(UniUtil.value2px(value, 0f))
                return true
            }

            "scrollable" -> {
                val recyclerView = getRecyclerView()
                if (recyclerView != null) {
                    // The value is not stored, so it has no effect if the list component does not
                    // exist yet.
                    recyclerView.setScrollEnabled(UniUtil.getBoolean(value, true))
                }
                return true
            }

            "lowerThreshold" -> {
                // Thresholds pass 50f as the second argument to value2px, while the scroll
                // positions pass 0f.
                setLowerThreshold(UniUtil.value2px(value, 50f))
                return true
            }

            "upperThreshold" -> {
                setUpperThreshold(UniUtil.value2px(value, 50f))
                return true
            }

            "showScrollbar" -> {
                showScrollBar(UniUtil.getBoolean(value,true))
                return true
            }
        }
        return super.setAttrProperty(property, value)
    }

    fun initScrollBar() {
        // Reapplies the stored flag, for when the attribute arrived before the real view existed.
        showScrollBar(showScrollBar)
    }

    private fun setUpperThreshold(value: Float) {
        val listener = scrollListener
        // The value is not kept here, so with no listener it is dropped.
        listener?.setUpperThreshold(value)
    }

    private fun setLowerThreshold(value: Float) {
        val listener = scrollListener
        // The lower threshold is handed to the listener as its bottom offset.
        listener?.setBottomOffset(value)
    }

    private fun setScrollLeft(value: Float) {
        // scrollLeft applies only when the orientation is not vertical, and scrollTop only when it
        // is not horizontal.
        if (orientation != RecyclerView.VERTICAL) {
            val recyclerView = getRecyclerView()
            if (recyclerView != null) {
                recyclerView.setScrollLeft(value, this.isScrollWithAnimation())

            }
        }
    }

    private fun setScrollTop(value: Float) {
        if (orientation != RecyclerView.HORIZONTAL){
            val recyclerView = getRecyclerView()
            if (recyclerView != null) {
                recyclerView.setScrollTop(value, this.isScrollWithAnimation())
            }
        }
    }

    /**
     * Resolves the id to a descendant, climbs to the direct child holding it and scrolls to that
     * child's index. If the id is inside the third child, targetIndex is 2 and a vertical list
     * gets scrollTo(0, 2, animated, 200).
     */
    private fun setScrollIntoView(id: String, delay: Boolean = true) {
        val view = getRealView()
        if (view == null || TextUtils.isEmpty(id)) {
            return
        }
        val itemComponent = getItemComponentById(id)
        val targetIndex: Int = this.children.indexOf(
            if (itemComponent != null) this.getRecyclerItemComponent(
                itemComponent
            ) else null
        )
        // When nothing matches, one retry is posted on the view; the retry passes delay as false,
        // so there is never a second retry.
        if (targetIndex < 0) {
            view.post {
                if (delay) {
                    setScrollIntoView(id, false);
                }
            };
            return
        }
        if (orientation == RecyclerView.VERTICAL) {
            val recyclerView = getRecyclerView()
            if (recyclerView != null) {
                // The index, not a pixel offset, goes in the axis matching the orientation.
                recyclerView.scrollTo(0, targetIndex, this.isScrollWithAnimation(), 200)
            }
        } else {
            val recyclerView = getRecyclerView()
            if (recyclerView != null) {
                recyclerView.scrollTo(targetIndex, 0, this.isScrollWithAnimation(), 200)
            }
        }
    }

    private fun showScrollBar(showScrollbar: Boolean) {
        // The flag is stored before the null check so initScrollBar can apply it later; only the
        // scrollbar on the scrolling axis is changed.
        showScrollBar = showScrollbar
        if (orientation == RecyclerView.VERTICAL) {
            val realView = getRealView()
            if (realView != null) {
                realView.setVerticalScrollBarEnabled(showScrollbar)
            }
        } else {
            val realView = getRealView()
            if (realView != null) {
                realView.setHorizontalScrollBarEnabled(showScrollbar)
            }
        }
    }

    private fun getScrollEvent(
        offsetX: Int,
        offsetY: Int,
        deltaX: Int,
        deltaY: Int,
        type: String
    ): UniScrollEvent {
        val detail = UniScrollEventDetail()
        // The offsets passed in are fallbacks. With a list component, the offset on the scrolling
        // axis is replaced by its content offset plus inner padding, while the other axis keeps
        // the passed value.
        var scrollTop = offsetY
        var scrollWidth = 0
        var scrollLeft = offsetX
        // Without a list component, scrollHeight and scrollWidth stay 0.
        var scrollHeight = 0
        val listView = getRecyclerView()
        if (listView != null) {
            scrollHeight = listView.getScrollHeight()
            scrollWidth = listView.getScrollWidth()
            if (orientation == RecyclerView.VERTICAL) {
                scrollTop = listView.getContentOffsetY() + listView.getInnerView().paddingTop
            } else {
                scrollLeft = listView.getContentOffsetX() + listView.getInnerView().paddingLeft
            }
        }
        // Every value is in px up to here and is converted to dip for the event.
        detail.scrollTop = UniUtil.value2dip(scrollTop)
        detail.scrollLeft = UniUtil.value2dip(scrollLeft)
        detail.scrollHeight = UniUtil.value2dip(scrollHeight)
        detail.scrollWidth = UniUtil.value2dip(scrollWidth)
        detail.deltaY = UniUtil.value2dip(deltaY)
        detail.deltaX = UniUtil.value2dip(deltaX)
        return UniScrollEvent(type, detail)
    }

    override fun onGetChildDrawingOrder(childCount: Int, index: Int): Int {
        val realView = getRealView()
        if (realView == null) {
            return index
        }

        // Only the first child whose host view is a sticky header is considered.
        val uniStickyHeaderView =
            children.firstOrNull { it.hostView is UniStickyHeaderView }
        // originalIndex is the position, inside the real view, of the host view of the child whose
        // host view is the sticky header. It is -1 when that child or its host view is absent, and
        // then the default order is kept.
        val originalIndex =
            realView.indexOfChild(if (uniStickyHeaderView != null) uniStickyHeaderView.hostView else null)
        if (originalIndex == -1) {
            return index
        }

        // Children before the header keep their order. With 5 children and the header at 1, draw
        // slots map 0→0, 1→4, 2→3, 3→2, 4→1, so the header is drawn last.
        if (index < originalIndex) {
            return index
        }
        if (index < childCount - 1) {
            return originalIndex + childCount - 1 - index
        }
        return originalIndex
    }

    override fun setCustomNestedScroll(enable: Boolean) {
        val recyclerView = getRecyclerView()
        if (recyclerView != null) {
            recyclerView.setCustomNestedScroll(enable)
        }
    }

    fun getItemComponentById(targetId: String): IComponent? {
        // Depth-first over the children in order; the first match wins.
        for (item in this.children) {
            val targetComponent = findComponentById(item, targetId)
            if (targetComponent != null) {
                return targetComponent
            }
        }

        return null
    }

    private fun findComponentById(itemComponent: IComponent?, targetId: String): IComponent? {
        if (itemComponent == null) {
            return null
        }
        // A component matches by its own id or by an "id" attribute equal to the target.
        if (targetId == itemComponent.getId()) {
            return itemComponent
        }
        if (itemComponent.componentData.attrsMap.has("id")
            && targetId == itemComponent.componentData.attrsMap.getString("id")
        ) {
            return itemComponent
        }
        if (itemComponent is IContainerComponent) {
            for (child in itemComponent.children) {
                val targetComponent = findComponentById(child, targetId)
                if (targetComponent != null) {
                    return targetComponent
                }
            }
        }
        return null
    }

    private fun getRecyclerItemComponent(component: IComponent?): IComponent? {
        var component = component
        // Climbs parents until it reaches a direct child of this component, or returns null if the
        // chain never reaches one.
        while (component != null) {
            if (children.contains(component)) {
                return component
            }
            component = component.parent
        }
        return null
    }

    override fun scrollTo(x: Int, y: Int) {
        val recyclerView = getRecyclerView()
        if (recyclerView != null) {
            // Programmatic scrolls here are never animated, whatever isScrollWithAnimation says.
            recyclerView.scrollTo(x, y, false)
        }
    }

    override fun scrollBy(dx: Int, dy: Int) {
        val listView = getRealView()
        // Goes straight to the real view, bypassing the list component.
        listView?.scrollBy(dx, dy)
    }

    override fun scrollToTop() {
        val recyclerView = getRecyclerView()
        if (recyclerView != null) {
            // Returning to the top is left to the list component's resetScroll.
            recyclerView.resetScroll()
        }
    }

    override fun setRebound(open: Boolean) {
        super.setRebound(open)
        val host = hostView ?: return
        if (host is BounceSmartRecyclerView) {
            // Bounce overscroll on the smart layout is used only for a vertical list with the
            // refresher enabled; the native overscroll effect is then turned off so the two do not
            // combine.
            if (orientation == RecyclerView.VERTICAL && refresherEnabled) {
                //垂直方向时才支持overScroll
                host.setEnableOverScrollDrag(open)
                host.setEnableOverScrollBounce(open)
                host.setDragRate(1f)
                host.setReboundDuration(550)
                host.setReboundInterpolator(DecelerateInterpolator(1.3f))
                val realView = getRealView()
                realView?.overScrollMode = View.OVER_SCROLL_NEVER
            } else {
                // Smart-layout drag and bounce are switched off only if they are on, and native
                // overscroll then follows the open flag.
                if (host.isEnableOverScrollDrag) {
                    host.setEnableOverScrollDrag(false)
                    host.setEnableOverScrollBounce(false)
                }
                val realView = getRealView()
                realView?.overScrollMode =
                    if (open) View.OVER_SCROLL_ALWAYS else View.OVER_SCROLL_NEVER
            }

        } else {
            val realView = getRealView()
            realView?.overScrollMode =
                if (open) View.OVER_SCROLL_ALWAYS else View.OVER_SCROLL_NEVER

        }
    }

    fun clearModifyPositionArray() {
        removePositionArray.clear()
        insertedPositionArray.clear()
        rangeChangedPositionArray.clear()
    }

    fun setRangeChangedPosition(child: IComponent) {
        // Whatever the component's index is, it is stored, including -1 for a non-child.
        rangeChangedPositionArray.add(children.indexOf(child))
    }

    override fun addChildComponent(child: IComponent, anchor: IComponent?) {
        super.addChildComponent(child, anchor)
        // Recorded after super inserts, so the index is the child's new position.
        insertedPositionArray.add(children.indexOf(child))
    }

    override fun removeChildComponent(child: IComponent) {
        // Recorded before super removes the child, since afterwards indexOf would give -1.
        removePositionArray.add(children.indexOf(child))
        super.removeChildComponent(child)
    }

    override fun onRenderStart() {
        // Lists are emptied at each render start, so they only hold changes made after it.
        clearModifyPositionArray()
        super.onRenderStart()
    }

    override fun destroy() {
        super.destroy()
        // Clearing after super keeps recorded positions from outliving the component.
        clearModifyPositionArray()
    }
}
