/*
 * A vertical or horizontal list view that shows container components through a RecyclerListAdapter
 * and a UniLinearLayoutManager, and adds scroll offsets, zIndex drawing order, sticky headers,
 * overflow drawing and touch coordination with an enclosing SwiperScrollFrame. initComponent must
 * run first, because it installs the layout manager and the adapter that most other methods read.
 * Data changes go through handleItemsChanged, which resyncs nodeCount, lays out at once and then
 * applies any offset left by an orientation switch. Scroll requests turn target offsets or item
 * indexes into pixel deltas and share smoothScrollByOffset and a posted dispatchLayout. Touch
 * events pass through parent-intercept control and the GestureDispatcher before the RecyclerView's
 * own handling.
 */
package io.dcloud.uniapp.ui.view.list

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.FrameLayout

import androidx.recyclerview.widget.ICustomItemViewHolder
import androidx.recyclerview.widget.IViewAboundListener
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.UniRecyclerBase

import io.dcloud.animation.FocusKeyHandler
import io.dcloud.animation.LayoutObserver
import io.dcloud.transition.RecyclerScrollUtils
import io.dcloud.uniapp.ui.component.BasicContainerComponent
import io.dcloud.uniapp.ui.gesture.GestureDispatcher
import io.dcloud.uniapp.ui.view.OverflowHost
import io.dcloud.uniapp.ui.view.list.sticky.StickyHeaderManager
import io.dcloud.uniapp.ui.view.sticky.UniStickyProxyView
import io.dcloud.uniapp.ui.view.swiper2.SwiperScrollFrame
import io.dcloud.uniapp.util.UniUtil

import java.lang.ref.WeakReference

import kotlin.math.abs
import kotlin.math.max

class UniRecyclerView(
    context: Context, componentId: String
) : UniRecyclerBase(context, componentId), IViewAboundListener, ListComponent, IRecyclerView, OverflowHost {
    val TAG = "UniRecyclerView"
    /**
     * Typed copy of the adapter, kept in step with the base adapter by setAdapter.
     */
    private var mAdapter: RecyclerListAdapter<*>? = null
    private var scrollEnable: Boolean = true

    private var mStickyHeaderManager: StickyHeaderManager? = null

    /**
     * Number of components counted at the last handleItemsChanged; isAllNodesRendered compares it
     * with the adapter's current count.
     */
    private var nodeCount = 0

    private var focusEnable: Boolean = false
    private var focusKeyHandler: FocusKeyHandler? = null

    private var needNestedScroll: Boolean = false

    override var weakOverflowChildren: MutableList<WeakReference<ViewGroup>>? = null

    /**
     * Reusable buffers for zIndex ordering: the first holds child indexes in draw order, the
     * second holds each child's zIndex by child index; they grow but never shrink.
     */
    private var childDrawingOrderArray: IntArray? = null
    private var childDrawingIndexed: IntArray? = null
    /**
     * True only when at least one child had a non-zero zIndex on the last recompute; otherwise the
     * default draw order is used.
     */
    private var hasDrawOrder: Boolean = false

    private var orientation = LinearLayoutManager.VERTICAL
    /**
     * Scroll distance along the old axis saved by setOrientation and replayed on the new axis by
     * applyPendingScroll.
     */
    private var pendingScrollOffset = 0
    private var mGestureDispatcher: GestureDispatcher? = null

    // 父组件 SwiperScrollFrame
    var parentSwiperScrollFrame: ViewGroup? = null

    // 触摸位置记录
    private var startX = 0

    /**
     * startX and startY store the touch-down point that dispatchTouchEvent measures later moves
     * against.
     */
    fun setStartY(startY: Int) {
        this.startY = startY
    }

    fun getStartY(): Int {
        return startY
    }

    fun setStartX(startX: Int) {
        this.startX = startX
    }

    fun getStartX(): Int {
        return startX
    }

    private var startY = 0

    override var overflow: String = "hidden"
        set(value) {
            // Assigning a value the host already treats as the same is skipped, so updateOverflow
            // runs only on a real change.
            if (hasSameOverflow(value)) {
                return
            }
            field = value
            updateOverflow(value)
        }
    override var overflowPath: Path? = null
    override var overflowRect: RectF? = null
    override var canOverflowVisible = false
    override var overflowPathCachedWidth = -1f
    override var overflowPathCachedHeight = -1f
    override var isExplicitOverflowHidden = false

    init {
        initScrollbars()
        // Required for getChildDrawingOrder to be called at all; without it the zIndex ordering is
        // ignored.
        isChildrenDrawingOrderEnabled = true
    }

    fun initScrollbars() {
        // Calls View's non-public initializeScrollbars through reflection with a single null
        // TypedArray argument; any exception is printed and the view continues without it.
        scrollBarStyle = SCROLLBARS_OUTSIDE_OVERLAY
        try {
            val initializeScrollbarsMethod = View::class.java.getDeclaredMethod(
                "initializeScrollbars", TypedArray::class.java
            )
            initializeScrollbarsMethod.isAccessible = true
            initializeScrollbarsMethod.invoke(this, *arrayOfNulls<Any>(1))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** 补偿方向切换的滚动偏移。 */
    fun applyPendingScroll() {
        // Called from handleItemsChanged after layout; it needs laid-out children and nodeCount
        // already synced, and a zero or negative value does nothing.
        val scrollValue = pendingScrollOffset
        val hasData = nodeCount > 0 && childCount > 0

        // When there is no data yet, the pending value is kept, so the next data change tries
        // again.
        if (!hasData || scrollValue <= 0) return

        if (orientation == LinearLayoutManager.HORIZONTAL) {
            // Example: a vertical list scrolled 300 px and switched to horizontal leaves 300
            // pending, which becomes scrollToContentOffset(300, 0).
            scrollToContentOffset(scrollValue.toFloat(), 0f, false, null)
        } else {
            scrollToContentOffset(0f, scrollValue.toFloat(), false, null)
        }

        // 应用一次后清零
        pendingScrollOffset = 0
    }

    /**
     * 检查是否所有节点都已渲染。
     */
    val isAllNodesRendered: Boolean
        get() = nodeCount == adapter!!.getComponentCount()

    fun smoothScrollByOffset(dx: Int, dy: Int, duration: Int) {
        if (dx == 0 && dy == 0) {
            // 没有移动
            return
        }

        // Duration 0 uses RecyclerView's default smooth scroll timing instead of a fixed duration.
        if (duration == 0) {
            smoothScrollBy(dx, dy)
            // 刷新布局
            this.requestLayoutSafely()
            return
        }

        // With a nonzero duration the scroll runs only when didStructureChange reports false;
        // otherwise the request is dropped without scrolling.
        if (!didStructureChange()) {
            smoothScrollBy(dx, dy, null, duration)
            // 刷新布局
            this.requestLayoutSafely()
        }
    }

    // 辅助方法：post 一次 dispatchLayout
    fun requestLayoutSafely() {
        // Posting delays the layout pass until the current call stack returns, so it runs after
        // the scroll has been started.
        post { this.dispatchLayout() }
    }

    /**
     * Returns 0 for a missing child, a child without an adapter position, no adapter, no
     * component, or a null zIndex, so such children keep their default place.
     */
    fun getChildZIndex(index: Int): Int {
        val child = getChildAt(index) ?: return 0
        val position: Int = getChildAdapterPosition(child)

        if (position == NO_POSITION) return 0

        val adapter = mAdapter ?: return 0
        val component = adapter.getComponentAt(position) ?: return 0
        val zIndex = component.zIndex
        return zIndex ?: 0
    }

    /**
     * 更新子视图的绘制顺序。
     */
    fun updateChildDrawingOrder(childCount: Int) {
        // 1. 确保缓存数组容量
        if (childDrawingOrderArray == null || childDrawingOrderArray!!.size < childCount) {
            childDrawingOrderArray = IntArray(childCount)
            childDrawingIndexed = IntArray(childCount)
        }

        val drawOrder = childDrawingOrderArray!!
        val indexedArray = childDrawingIndexed!!

        // 2. 初始化索引
        var hasNonZero = false

        for (i in 0 until childCount) {
            drawOrder[i] = i

            val indexedValue = getChildZIndex(i)
            indexedArray[i] = indexedValue

            // 标记是否存在非零值
            if (indexedValue != 0) {
                hasNonZero = true
            }
        }

        hasDrawOrder = hasNonZero

        // All-zero zIndex leaves hasDrawOrder false and skips the sort entirely.
        if (!hasNonZero) return

        // 3. 绘制顺序排序 (插入排序，按 zIndex 升序)
        for (i in 1 until childCount) {
            val currentDrawIndex = drawOrder[i]
            val currentZ = indexedArray[currentDrawIndex]

            var j = i - 1

            // 前一个的 Z 值大于当前的，则后移
            while (j >= 0) {
                val prevDrawIndex = drawOrder[j]
                if (indexedArray[prevDrawIndex] > currentZ) {
                    drawOrder[j + 1] = prevDrawIndex
                    j--
                } else {
                    break
                }
            }
            drawOrder[j + 1] = currentDrawIndex
        }
    }

    /**
     * 核心辅助函数：向上遍历，查找第一个满足条件的 SwiperScrollFrame 父组件。
     * @param view 当前视图
     * @param depth 当前遍历深度
     * @return 找到的 SwiperScrollFrame 或 null
     */
    fun findSwiperScrollFrame(view: ViewParent, depth: Int): ViewGroup? {
        // The type is checked before the depth, so with a start depth of 1 the parent and up to
        // three further ancestors are examined before giving up.
        if (view is SwiperScrollFrame) {
            // 找到目标，返回
            return view as ViewGroup
        } else if (depth > 3) {
            // 超过最大深度，停止查找，返回 null
            return null
        } else {
            // 继续向上遍历
            val currentParent = view.parent
            return findSwiperScrollFrame(currentParent, depth + 1)
        }
    }

    override fun isScrollEnabled(): Boolean {
        return scrollEnable
    }

    override fun setScrollEnabled(value: Boolean) {
        this.scrollEnable = value
        // 更新 LayoutManager 的滚动状态
        val manager = layoutManager
        // Other layout manager types keep their own scroll setting; only the flag here changes for
        // them.
        if (manager is UniLinearLayoutManager) {
            manager.setScrollEnabled(value)
        }
    }

    fun getNodeCount(): Int {
        return nodeCount
    }

    fun setNodeCount(nodeCount: Int) {
        this.nodeCount = nodeCount
    }

    override fun getCustomNestedScroll() = needNestedScroll

    override fun setCustomNestedScroll(isContainer: Boolean) {
        this.needNestedScroll = isContainer
    }

    override fun getScrollHeight(): Int {
            // On the cross axis the view's own size is reported, since nothing scrolls that way.
            if (orientation == LinearLayoutManager.VERTICAL) {
                return computeVerticalScrollRange()
            } else {
                return height
            }
        }

    override fun getScrollWidth(): Int {
            if (orientation == LinearLayoutManager.HORIZONTAL) {
                return computeHorizontalScrollRange()
            } else {
                return width
            }
        }

    fun refreshStickyHeader() {
        // Only clears headers; the manager and its scroll listener stay registered.
        mStickyHeaderManager?.clearStickyHeaders()
    }

    override fun getAdapter(): RecyclerListAdapter<*>? {
        return mAdapter
    }

    override fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
        // Accepts only a RecyclerListAdapter or null; any other adapter type throws
        // ClassCastException before the base adapter is replaced.
        this.mAdapter = adapter as RecyclerListAdapter<*>?
        super.setAdapter(adapter)
    }

    /**
     * The three change lists are passed on, but handleItemsChanged rebuilds everything from the
     * adapter's full count.
     */
    override fun setData(
        insertedPositionList: MutableList<LcpRecyclerData?>,
        removePositionList: MutableList<LcpRecyclerData>,
        rangeChangedPositionArray: MutableList<LcpRecyclerData?>
    ) {
        handleItemsChanged(insertedPositionList,removePositionList,rangeChangedPositionArray)
    }

    fun initComponent(component: BasicContainerComponent<*>, orientation: Int) {
        // Links this view to the component's page and id in the base class before layout manager
        // and adapter are created.
        this.initRecyclerViewBase(component.proxy.pageId, component.id, this)

        // The layout manager is created with the current scroll flag so setScrollEnabled calls
        // made before init are kept.
        val layoutManager = UniLinearLayoutManager(this.context, isScrollEnabled())
        // 处理初始方向
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL)
        }
        this.layoutManager = layoutManager

        // Removing the item animator makes notifyDataSetChanged rebind items in place without
        // change animations.
        this.itemAnimator = null

        this.orientation = orientation

        this.setAdapter(RecyclerListAdapter<UniRecyclerView>(this, component))
        // Keeps up to eight off-screen item views ready for rebinding without going through the
        // shared pool.
        this.setItemViewCacheSize(8)

        // The focus handler is created only if focus mode was already on at this point; turning it
        // on later leaves the handler null.
        if (this.focusEnable) {
            this.focusKeyHandler = FocusKeyHandler(this)
            this.isFocusableInTouchMode = true
        }

    }

    override fun getNodeId(): String {
        return getRecyclerId()
    }

    fun setOrientation(newOrientation: Int) {
        // Same orientation returns early, so the layout manager and scroll position stay
        // untouched.
        if (newOrientation == this.orientation) return

        this.orientation = newOrientation
        val newLayoutManager = UniLinearLayoutManager(this.context, isScrollEnabled())

        // 记录方向切换前的偏移量
        if (newOrientation == LinearLayoutManager.HORIZONTAL) {
            newLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL)
            // The offset is read before the new layout manager is installed, while it still
            // reflects the old axis.
            pendingScrollOffset = this.contentOffsetY
        } else {
            newLayoutManager.setOrientation(LinearLayoutManager.VERTICAL)
            pendingScrollOffset = this.contentOffsetX
        }

        this.layoutManager = newLayoutManager
        // Only triggers a rebind; the saved offset waits for the next handleItemsChanged.
        adapter?.notifyDataSetChanged()

        // 偏移在数据变化流程 (handleItemsChanged) 中应用
    }

    override fun getOrientation(): Int {
        return orientation
    }

    override fun getContentOffsetY(): Int {
            // Returns 0 when RecyclerScrollUtils reports no vertical scrolling, instead of the
            // RecyclerView's computed offset.
            return if (RecyclerScrollUtils.canScrollVertically(this)) {
                this.computeVerticalScrollOffset()
            } else {
                0
            }
        }

    override fun getContentOffsetX(): Int {
            return if (RecyclerScrollUtils.canScrollHorizontally(this)) {
                this.computeHorizontalScrollOffset()
            } else {
                0
            }
        }

    /**
     * 根据position获取相应的偏移量
     */
    fun getOffsetForPosition(position: Int): Int {
        var offset = 0
        val isVertical = RecyclerScrollUtils.canScrollVertically(this)

        for (i in 0..<position) {
            offset += if (isVertical) {
                mAdapter!!.getItemHeight(i)
            } else {
                mAdapter!!.getItemWidth(i)
            }
        }
        return offset
    }

    fun toScrollIndex(position: Int): Int {
        return position
    }

    /**
     * The index on the scroll axis is chosen, turned into a pixel offset, and the difference from
     * the current offset is scrolled. Example: target offset 150 with current offset 40 gives dy =
     * 110.
     */
    override fun scrollTo(xIndex: Int, yIndex: Int, animated: Boolean, duration: Int) {
        var position = xIndex
        val isHorizontal = RecyclerScrollUtils.canScrollHorizontally(this)

        if (!isHorizontal) {
            // 垂直滚动，使用 yIndex
            position = yIndex
        }

        position = this.toScrollIndex(position)
        val dx: Int
        val dy: Int

        if (isHorizontal) {
            val scrollOffset = getOffsetForPosition(position)
            dx = scrollOffset - computeHorizontalScrollOffset()
            dy = 0
        } else {
            val scrollOffset = getOffsetForPosition(position)
            dx = 0
            dy = scrollOffset - computeVerticalScrollOffset()
        }

        // 滚动
        if (animated) {
            this.smoothScrollByOffset(dx, dy, duration)
        } else {
            // Duration 1 still goes through the timed path, so the same didStructureChange check
            // applies as for animated scrolls.
            this.smoothScrollByOffset(dx, dy, 1) // 使用 duration=1 模拟瞬间滚动
        }

        // 确保即使滚动量为 0 也能触发 layout (如果滚动量为0，smoothScrollByOffset会提前return)
        requestLayoutSafely()
    }

    override fun scrollToContentOffset(
        offsetX: Float, offsetY: Float, animated: Boolean, callback: (() -> Unit)?
    ) {
        // Requests made while nodeCount differs from the adapter count are dropped, and the
        // callback is not invoked.
        if (this.isAllNodesRendered) {
            // 确保停止任何可能的惯性滚动
            this.stopScroll()

            // Targets are absolute content offsets, so the current offsets are subtracted to get
            // the deltas passed to scrolling.
            val deltaX = offsetX.toInt() - this.contentOffsetX
            val deltaY = offsetY.toInt() - this.contentOffsetY
            if (animated) {
                val minAnimationTime = 200
                // The time depends on the longer of the two deltas and is passed a minimum of 200
                // ms.
                val animationTime =
                    UniUtil.calculateAnimationTime(max(abs(deltaX), abs(deltaY)).toFloat(), minAnimationTime)
                val intTime = animationTime.toInt()
                smoothScrollByOffset(deltaX, deltaY, intTime)
                if (callback != null) {
                    // The callback is timed by the computed duration, not by the scroll actually
                    // ending.
                    postDelayed({ callback.invoke() }, intTime.toLong())
                }
            } else {
                this.scrollBy(deltaX, deltaY)
                callback?.invoke()
            }
        }
    }

    override fun setScrollTop(top: Float, animated: Boolean, callback: (() -> Unit)?) {
        // Keeps the current horizontal offset and changes only the vertical one.
        this.scrollToContentOffset(this.contentOffsetX.toFloat(), top, animated, callback)
    }

    override fun setScrollLeft(left: Float, animated: Boolean, callback: (() -> Unit)?) {
        this.scrollToContentOffset(left, this.contentOffsetY.toFloat(), animated, callback)
    }

    override fun getInnerView(): RecyclerView {
        return this
    }

    override fun resetScroll() {
        // Scrolls back to the start only on the axis that RecyclerScrollUtils reports as
        // scrollable.
        if (RecyclerScrollUtils.canScrollHorizontally(this)) {
            this.smoothScrollBy(-this.contentOffsetX, 0)
        } else {
            this.smoothScrollBy(0, -this.contentOffsetY)
        }
        // 确保即使滚动量为 0 也能触发 layout (如果滚动量为0，smoothScrollBy会提前return)
        requestLayoutSafely()
    }

    /**
     * Releases the node held by a view holder the base class reports; nodes already destroyed are
     * skipped.
     */
    override fun onViewAbound(viewHolder: ICustomItemViewHolder) {
        val childNode = viewHolder.node
        if (childNode != null && !childNode.isDestroy) {
            adapter!!.releaseItemNode(childNode)
        }
    }

    /**
     * 根据 ID 比较两个 ViewHolder 所持有的 Node 是否相同。
     */
    fun isSameNode(
        aboundHeader: UniRecyclerViewHolder,
        viewHolder: UniRecyclerViewHolder
    ): Boolean {
        // Returns false when either holder has no node, even if both are empty.
        if (viewHolder.node != null && aboundHeader.node != null) {
            return viewHolder.node!!.__id == aboundHeader.node!!.__id
        }
        return false
    }

    /**
     * 输入事件分发
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The focus handler sees the key first, but its result is ignored and normal dispatch
        // always follows.
        if (event.action == KeyEvent.ACTION_DOWN && this.focusEnable) {
            focusKeyHandler!!.onKeyDown(event.keyCode)
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * 焦点进入
     */
    override fun requestChildFocus(child: View, focused: View) {
        // The base class handles focus first, then the focus handler is told about the new focused
        // child.
        super.requestChildFocus(child, focused)
        if (this.focusEnable) {
            focusKeyHandler?.onRequestChildFocus(child, focused)
        }
    }

    /**
     * 当子视图（view）尝试使其自身的某个区域（rectangle）在屏幕上可见时被调用。
     */
    override fun requestChildRectangleOnScreen(
        child: View, rect: Rect, immediate: Boolean
    ): Boolean {
        return if (this.focusEnable) {
            // Uses the handler's answer when it gives one, and falls back to the default behaviour
            // when it returns null.
            focusKeyHandler?.requestChildRectangleOnScreen(child, rect, immediate) ?: return super.requestChildRectangleOnScreen(child, rect, immediate)
        } else {
            super.requestChildRectangleOnScreen(child, rect, immediate)
        }
    }

    /**
     * 控制 ViewGroup 中子 View 的绘制顺序，用于支持 zIndex。
     */
    override fun getChildDrawingOrder(childCount: Int, i: Int): Int {
        // In focus mode the handler's order replaces the zIndex order; a null answer falls back to
        // the default order.
        if (this.focusEnable) {
            return focusKeyHandler?.getChildDrawingOrder(childCount, i)
                ?: return super.getChildDrawingOrder(childCount, i)
        }

        // 处理 zIndex 绘制顺序
        if (i == 0) {
            updateChildDrawingOrder(childCount)
        }

        val drawingOrderArray = childDrawingOrderArray

        // The size check guards against a slot outside the cached array; such slots use the
        // default order.
        if (hasDrawOrder && drawingOrderArray != null && i < drawingOrderArray.size) {
            return drawingOrderArray[i]
        } else {
            return super.getChildDrawingOrder(childCount, i)
        }
    }

    override fun focusSearch(focused: View, direction: Int): View? {
        if (this.focusEnable) {
            // A null result from the handler falls through to the normal focus search.
            val nextView = focusKeyHandler?.focusSearch(focused, direction)
            if (nextView != null) {
                return nextView
            }
        }
        return super.focusSearch(focused, direction)
    }

    fun getMGestureDispatcher(): GestureDispatcher? {
        return mGestureDispatcher
    }

    fun setMGestureDispatcher(mGestureDispatcher: GestureDispatcher?) {
        this.mGestureDispatcher = mGestureDispatcher
    }

    override fun getGestureDispatcher(): GestureDispatcher? {
        return mGestureDispatcher
    }

    override fun registerGesture(dispatcher: GestureDispatcher?) {
        mGestureDispatcher = dispatcher
    }

    /**
     * onAttachedToWindow 重写：在视图挂载到窗口时执行，用于初始化父组件引用
     */
    override fun onAttachedToWindow() {
        // The view has a parent at this point, so the lookup for the swiper frame starts at the
        // direct parent.
        super.onAttachedToWindow()
        // 在视图挂载时，向上遍历视图树，找到最近的 SwiperScrollFrame 父组件
        // 查找深度从 1 开始，表示直接父视图是第一层
        parentSwiperScrollFrame = findSwiperScrollFrame(this@UniRecyclerView.parent, 1)
    }

    /**
     * dispatchTouchEvent 重写：用于手动控制拦截权和处理 Hover Class
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // 1. 【拦截权控制】处理父视图拦截权
        parentSwiperScrollFrame?.let { parent ->
            when (ev.action) {
                // The raw action value is compared, so pointer-down and pointer-up events of extra
                // fingers match none of these branches.
                MotionEvent.ACTION_DOWN -> {
                    startX = ev.x.toInt()
                    startY = ev.y.toInt()
                    // 按下时，请求父视图不要拦截事件
                    parent.requestDisallowInterceptTouchEvent(true)
                }

                MotionEvent.ACTION_MOVE -> {
                    val currentX = ev.x.toInt()
                    val currentY = ev.y.toInt()
                    // Example: on a horizontal list a move of 30 px in x and 10 px in y keeps the
                    // parent from intercepting; equal movement lets the parent take over.
                    val dx = abs(currentX - startX)
                    val dy = abs(currentY - startY)

                    // 移动时，确定父视图是否需要让出事件
                    // 横向滚动（HORIZONTAL）优先处理 X 轴偏移
                    // 纵向滚动（VERTICAL）优先处理 Y 轴偏移
                    val disallowIntercept =
                        if (orientation == LinearLayoutManager.HORIZONTAL) {
                            // 横向滚动，X 偏移大则 RecyclerView 处理
                            dx > dy
                        } else {
                            // 纵向滚动，Y 偏移大则 RecyclerView 处理
                            dy > dx
                        }
                    parent.requestDisallowInterceptTouchEvent(disallowIntercept)
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                    // 抬起或取消时，归还事件处理权给父视图
                    parent.requestDisallowInterceptTouchEvent(false)
            }
        }

        // 2. GestureDispatcher 处理了指针事件时直接返回 false
        if (mGestureDispatcher != null && mGestureDispatcher!!.dispatchPointerEvent(ev)) {
            // When the dispatcher consumes the event, the RecyclerView's own dispatch and the
            // hover-class update are both skipped and false is returned.
            return false
        }

        // 3. 调用父类分发逻辑
        val dispatchEvent = super.dispatchTouchEvent(ev)

        // 4. 分发 Hover/Touch Class 变化
        mGestureDispatcher?.dispatchHoverClass(ev)

        return dispatchEvent
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // With scrolling off the base touch handling is skipped, so drags do not scroll; only the
        // dispatcher may consume the event.
        if (!isScrollEnabled()) {
            return if (mGestureDispatcher != null) mGestureDispatcher!!.onTouchEvent(
                this, e
            ) else false
        }

        var isConsumed = super.onTouchEvent(e)
        // The dispatcher always sees the event after the RecyclerView, and either one consuming it
        // counts as consumed.
        isConsumed = isConsumed or (if (mGestureDispatcher != null) mGestureDispatcher!!.onTouchEvent(
            this, e
        ) else false)

        // A consumed down event stops ancestors from intercepting the rest of the gesture.
        if (isConsumed && (e.action and MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            this.requestDisallowInterceptTouchEvent(true)
            parent.requestDisallowInterceptTouchEvent(true)
            return isConsumed
        }
        return isConsumed
    }

    fun handleItemsChanged(
        insertedPositionList: List<LcpRecyclerData?>,
        removePositionList: List<LcpRecyclerData?>,
        rangeChangedPositionArray: List<LcpRecyclerData?>
    ) {
        // Syncing nodeCount first makes isAllNodesRendered true, which applyPendingScroll needs in
        // order to scroll.
        nodeCount = adapter!!.getComponentCount()
        this.mAdapter?.notifyDataSetChanged()

        // 焦点模式下通知数据变化
        if (this.focusEnable) {
            focusKeyHandler?.onDataChanged()
        }
        // 立即完成布局计算
        this.dispatchLayout()

        // 在数据稳定后尝试应用上次的滚动位置。
        this.applyPendingScroll()

        // 确保 StickyHeaderManager 在布局稳定后更新 UI
        mStickyHeaderManager?.onScrolled(this,scrollX,scrollY)
    }

    fun getStickyEnable(): Boolean {
        return stickyEnabled
    }

    private var stickyEnabled = false

    fun setStickyEnable(enable: Boolean) {
        stickyEnabled = enable
    }

    /**
     * 配置 Sticky 功能。
     */
    fun configureStickyHeader(
        enable: Boolean,
        headerHost: LayoutObserver
    ) {
        stickyEnabled = enable
        if (enable) {
            if (this.mStickyHeaderManager == null) {
                mStickyHeaderManager = StickyHeaderManager(
                    this, mAdapter!!, headerHost
                )
            }
            // 注册滚动监听
            this.removeOnScrollListener(mStickyHeaderManager!!)
            this.addOnScrollListener(mStickyHeaderManager!!)
        } else if (mStickyHeaderManager != null) {
            // Disabling only detaches the listener; the existing manager is kept for a later
            // re-enable.
            this.removeOnScrollListener(mStickyHeaderManager!!)
        }
    }

    fun createOverflowLayoutParams(): FrameLayout.LayoutParams {
        return FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        )
    }

    /**
     * Wraps the rendered view in a sticky proxy that fills its parent.
     */
    fun createStickyProxy(context: Context, renderView: View?): ViewGroup {
        val stickyProxyView = UniStickyProxyView(context)
        stickyProxyView.attachContent(renderView, createOverflowLayoutParams())
        return stickyProxyView
    }

    override val implView: ViewGroup
        get() = this

    override fun dispatchDraw(canvas: Canvas) {
        // The overflow drawing runs before the children are drawn, so it applies to all of them.
        drawOverflow(canvas)
        super.dispatchDraw(canvas)
    }

    override fun toString(): String {
        // Shows the synced node count and the base class state info, for logging.
        return (this::class.java.simpleName
                + "{"
                + "nodeCount:"
                + nodeCount
                + ","
                + "state:"
                + this.getStateInfo()
                + "}")
    }

    companion object
}
