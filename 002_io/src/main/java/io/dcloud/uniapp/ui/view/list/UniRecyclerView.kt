/*
 * Shows a list component's item nodes in a RecyclerView laid out by a single-orientation linear
 * layout manager and a RecyclerListAdapter, and lets callers scroll by offset or by item index.
 * bindComponent must run first, because it installs the layout manager and adapter that most other
 * methods dereference with !!. Item changes arrive through updateItems, which updates the adapter,
 * lays out at once, replays any scroll offset saved by an orientation switch, and moves the sticky
 * headers. Touch handling negotiates interception with a swiper ancestor found on attach and with
 * an optional gesture dispatcher. Keyboard focus, overflow clipping and sticky headers are handed
 * to helper objects.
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
import android.widget.LinearLayout

import androidx.recyclerview.widget.CustomRecyclerViewBase
import androidx.recyclerview.widget.ICustomItemViewHolder
import androidx.recyclerview.widget.IViewAboundListener
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.UniRecyclerBase

import io.dcloud.transition.FocusHelper
import io.dcloud.transition.LayoutListener
import io.dcloud.transition.RecyclerScrollUtils
import io.dcloud.uniapp.ui.component.BasicContainerComponent
import io.dcloud.uniapp.ui.gesture.GestureDispatcher
import io.dcloud.uniapp.ui.view.OverflowView
import io.dcloud.uniapp.ui.view.list.sticky.StickyHeaderManager
import io.dcloud.uniapp.ui.view.sticky.UniStickyProxyView
import io.dcloud.uniapp.ui.view.swiper2.SwiperScrollFrame
import io.dcloud.uniapp.util.UniUtil

import java.lang.ref.WeakReference

import kotlin.math.abs
import kotlin.math.max

class UniRecyclerView(
  context: Context,
  componentId: String,
) : UniRecyclerBase(context, componentId), IViewAboundListener, IListView, OverflowView {

    companion object {
        private fun runCallback(function: () -> Unit) = function()

        /**
         * Runs dispatchLayout straight away rather than waiting for the next layout pass;
         * requestLayoutDispatch posts this so it runs after the current scroll call has started.
         */
        private fun layoutNow(view: UniRecyclerView) = (view as CustomRecyclerViewBase).dispatchLayout()
    }

    val TAG = "UniRecyclerView"
    private var adapter: RecyclerListAdapter<*>? = null
    private var enableScroll = true
    private var stickyHeaderManager: StickyHeaderManager? = null
    /**
     * Node count cached from the adapter at the last item update; isAllNodesRendered compares it
     * with the adapter's live count.
     */
    var nodeCount = 0
    /**
     * Must be set before bindComponent, since focusHelper is only created there and
     * dispatchKeyEvent dereferences it with !!.
     */
    var keyboardEnabled = false
    var focusHelper: FocusHelper? = null
        private set
    override var customNestedScroll: Boolean = false
    override var weakOverflowChildren: MutableList<WeakReference<ViewGroup>>? = null
    private var orientation = LinearLayout.VERTICAL
    /**
     * Scroll offset saved by setOrientation from the old axis and applied to the new axis by
     * applyPendingScroll once items exist.
     */
    var pendingScrollOffset = 0
    /**
     * Node count from the previous notifyItemsChanged, which chooses between a full refresh and
     * per-position notifications.
     */
    private var lastNodeCount = 0
    var mGestureDispatcher: GestureDispatcher? = null
    var parentSwiperScrollFrame: ViewGroup? = null
    /**
     * Touch-down coordinates used by dispatchTouchEvent to decide which axis a drag follows.
     */
    var startX = 0
    var startY = 0

    init {
        initScrollbars()
    }

    fun initScrollbars() {
        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY)
        try {
            // Calls the hidden View.initializeScrollbars through reflection
            val m = View::class.java.getDeclaredMethod("initializeScrollbars", TypedArray::class.java)
            m.isAccessible = true
            // A null TypedArray is passed; any reflection failure is printed and ignored, leaving
            // the default scrollbar setup.
            m.invoke(this, null as TypedArray?)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun applyPendingScroll() {
        val offset = pendingScrollOffset
        // Waits until nodes exist and children are laid out; the offset is cleared afterwards so
        // it is applied only once. Example: switching a list scrolled 300 px vertically to
        // horizontal stores 300 and later scrolls x to 300.
        if (nodeCount > 0 && childCount > 0 && offset > 0) {
            if (orientation == LinearLayout.HORIZONTAL) {
                scrollToOffset(offset.toFloat(), 0f, false, null)
            } else {
                scrollToOffset(0f, offset.toFloat(), false, null)
            }
            pendingScrollOffset = 0
        }
    }

    fun isAllNodesRendered(): Boolean {
        // Throws if called before an adapter is set; scrollToOffset uses this to ignore offset
        // scrolls while the cached count is behind the adapter.
        return nodeCount == adapter!!.getItemNodeCount()
    }

    fun scrollByOffset(dx: Int, dy: Int, duration: Int) {
        if (dx == 0 && dy == 0) return
        // A zero duration uses the default smooth scroll; any other duration scrolls only when
        // didStructureChange() returns false, otherwise the request is dropped.
        if (duration == 0) {
            super.smoothScrollBy(dx, dy)
            requestLayoutDispatch()
        } else if (!didStructureChange()) {
            super.smoothScrollBy(dx, dy, duration)
            requestLayoutDispatch()
        }
    }

    fun requestLayoutDispatch() {
        post { layoutNow(this) }
    }

    /**
     * Walks up the ancestors looking for a SwiperScrollFrame. Started at depth 1 from
     * onAttachedToWindow, it checks at most four ancestors (depths 1 to 4) before returning null.
     */
    fun findSwiperScrollFrame(
      parent: ViewParent,
      depth: Int,
    ): ViewGroup? {
        if (parent is SwiperScrollFrame) {
            return parent as ViewGroup
        } else if (depth > 3) {
            return null
        } else {
            val parentParent = parent.parent
            return findSwiperScrollFrame(parentParent, depth + 1)
        }

    }

    override fun isScrollEnabled(): Boolean {
        return this.enableScroll
    }

    override fun setEnableScroll(enable: Boolean) {
        this.enableScroll = enable
    }

    override fun refreshStickyHeader() {
        if (stickyHeaderManager != null) {
            stickyHeaderManager?.refresh()
        }
    }

    override fun getAdapter(): RecyclerListAdapter<*>? {
        return adapter
    }

    override fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
        // Only a RecyclerListAdapter or null is accepted, because the cast fails for any other
        // adapter type.
        this@UniRecyclerView.adapter = adapter as RecyclerListAdapter<*>?
        super.setAdapter(adapter)
    }

    fun bindComponent(component: BasicContainerComponent, orientation: Int) {
        initRecyclerViewBase(
          component.getProxy().getPageId(), component.getId(), this
        )
        val context = context
        val manager = UniLinearLayoutManager(context)
        if (orientation == LinearLayout.HORIZONTAL) {
            manager.orientation = LinearLayout.HORIZONTAL
        }

        this.layoutManager = manager
        // With no item animator, adapter notifications take effect without animated transitions.
        itemAnimator = null
        this@UniRecyclerView.orientation = orientation
        setAdapter(RecyclerListAdapter(this, component))
        // Keeps up to eight off-screen item views cached before they go back to the shared pool.
        setItemViewCacheSize(8)
        if (keyboardEnabled) {
            focusHelper = FocusHelper(this)
            isFocusableInTouchMode = true
        }

    }

    /**
     * Replaces the layout manager whenever the orientation changes, then rebinds every item.
     */
    fun setOrientation(or: Int) {
        if (or != orientation) {
            orientation = or
            val context = context
            val manager = UniLinearLayoutManager(context)
            if (or == LinearLayout.HORIZONTAL) {
                manager.orientation = LinearLayout.HORIZONTAL
                // The old manager is still in place here, so the offset is read along the old
                // axis: switching to horizontal saves the vertical offset, and switching to
                // vertical saves the horizontal one.
                pendingScrollOffset = getContentOffsetY()
            } else {
                manager.orientation = LinearLayout.VERTICAL
                pendingScrollOffset = getContentOffsetX()
            }

            layoutManager = manager
            getAdapter()?.notifyDataSetChanged()
        }
    }

    override fun getOrientation(): Int {
        return orientation
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val la = super.onInterceptTouchEvent(ev)
        return la
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val consumed = super.onTouchEvent(e)
        val gestureConsumed = mGestureDispatcher?.onTouchEvent(this, e) == true
        val result = consumed || gestureConsumed
        // On a consumed down event, interception is blocked for this view and its ancestors so the
        // rest of the gesture reaches the list.
        if (result && (e.action and MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            requestDisallowInterceptTouchEvent(true)
            parent.requestDisallowInterceptTouchEvent(true)
        }
        return result
    }

    fun notifyItemsChanged(
      insertedPositionList: List<*>,
      removePositionList: List<*>,
      rangeChangedPositionArray: List<*>,
    ) {
        // Positions arrive as untyped lists and are cast to Number, so every element must be
        // numeric.
        this.nodeCount = adapter!!.getItemNodeCount()
        // While the previous count is under 3, a full refresh replaces per-position notifications;
        // otherwise removals are sent first, then insertions, then changes.
        if (lastNodeCount < 3) {
            adapter?.notifyDataSetChanged()
        } else {
            for (position in removePositionList) {
                adapter?.notifyItemRemoved((position as Number).toInt())
            }
            for (position2 in insertedPositionList) {
                adapter?.notifyItemInserted((position2 as Number).toInt())
            }
            for (range2 in rangeChangedPositionArray) {
                getAdapter()?.notifyItemChanged((range2 as Number).toInt())
            }
        }
        lastNodeCount = nodeCount
        if (keyboardEnabled) {
            focusHelper?.onDataSetChanged()
        }
        // Lays out synchronously so that applyPendingScroll sees the new children and the sticky
        // manager sees their final positions.
        dispatchLayout()
        applyPendingScroll()
        stickyHeaderManager?.onScrolled(this, scrollX, scrollY)
    }

    override fun getContentOffsetY(): Int {
        // Returns 0 when the list cannot scroll vertically, so in a horizontal list the y offset
        // is always 0.
        return if (RecyclerScrollUtils.canScrollVertically(this)) computeVerticalScrollOffset() else 0
    }

    override fun getContentOffsetX(): Int {
        return if (RecyclerScrollUtils.canScrollHorizontally(this)) computeHorizontalScrollOffset() else 0
    }

    /**
     * Sums the sizes of all items before position along the scrolling axis. Example: heights 100,
     * 50 and 80 give 230 for position 3; position 0 gives 0.
     */
    fun computeOffsetOf(position: Int): Int {
        var offset = 0
        val isVertical = RecyclerScrollUtils.canScrollVertically(this)
        for (index in 0 until position) {
            val v = if (isVertical) adapter!!.getItemHeight(index) else adapter!!.getItemWidth(index)
            offset += v
        }
        return offset
    }

    fun mapPosition(position: Int): Int {
        return position
    }

    /**
     * Only the index on the scrolling axis is used. The target is turned into a delta from the
     * current offset, so a list at 120 px whose target item starts at 230 scrolls by 110.
     */
    override fun scrollToIndex(xIndex: Int, yIndex: Int, animated: Boolean, duration: Int) {
        val horizontal = RecyclerScrollUtils.canScrollHorizontally(this)
        val index = if (horizontal) xIndex else yIndex
        val mappedPosition = mapPosition(index)
        var dx = 0
        var dy = 0
        if (horizontal) {
            dx = computeOffsetOf(mappedPosition) - computeHorizontalScrollOffset()
        } else {
            dy = computeOffsetOf(mappedPosition) - computeVerticalScrollOffset()
        }
        if (animated) {
            scrollByOffset(dx, dy, duration)
        } else {
            // Without animation the duration is 1, which goes through the same
            // didStructureChange() check as an animated scroll.
            scrollByOffset(dx, dy, 1)
        }
        requestLayoutDispatch()
    }

    override fun scrollToOffset(
      xOffset: Float,
      yOffset: Float,
      animated: Boolean,
      callback: (() -> Unit)?,
    ) {
        // Returns without running the callback while some nodes are not yet rendered.
        if (!isAllNodesRendered()) return
        // Any running scroll is stopped first so the current offsets used for the delta are not
        // still changing.
        stopScroll()
        // Targets are absolute, so the deltas are relative: target y 500 with current offset 200
        // gives offsetY 300.
        val offsetX = xOffset.toInt() - getContentOffsetX()
        val offsetY = yOffset.toInt() - getContentOffsetY()

        if (animated) {
            // Duration is derived from the larger of the two delta magnitudes, capped by the 200
            // argument of calculateAnimationTime.
            val duration = UniUtil.calculateAnimationTime(max(abs(offsetX), abs(offsetY)), 200).toInt()
            scrollByOffset(offsetX, offsetY, duration)
            // The callback is posted to run after the computed duration rather than on actual
            // scroll completion.
            callback?.also { callbackLambda -> postDelayed({ runCallback(callbackLambda) }, duration.toLong()) }
        } else {
            // The non-animated path scrolls immediately and runs the callback at once.
            scrollBy(offsetX, offsetY)
            callback?.invoke()
        }
    }

    override fun scrollToY(top: Float, animated: Boolean, callback: (() -> Unit)?) {
        // Keeps the current x offset so only the vertical position changes.
        scrollToOffset(getContentOffsetX().toFloat(), top, animated, callback)
    }

    override fun scrollToX(left: Float, animated: Boolean, callback: (() -> Unit)?) {
        scrollToOffset(left, getContentOffsetY().toFloat(), animated, callback)
    }

    override fun getInnerView(): RecyclerView {
        return this
    }

    override fun scrollToStart() {
        if (RecyclerScrollUtils.canScrollHorizontally(this)) {
            // Smooth-scrolls back by the full current offset on whichever axis scrolls.
            super.smoothScrollBy(-getContentOffsetX(), 0)
        } else {
            super.smoothScrollBy(0, -getContentOffsetY())
        }
        requestLayoutDispatch()
    }

    /**
     * Called when an item view is abandoned; the node goes back to the adapter unless it is
     * already destroyed, and a holder without a node is ignored.
     */
    override fun onViewAbound(viewHolder: ICustomItemViewHolder) {
        val node = if (viewHolder.getNode() != null) {
            viewHolder.getNode()!!
        } else {
            return
        }

        if (!node.isDestroy) {
            adapter!!.recycleItemNode(viewHolder.getNode()!!)
        }
    }

    fun isSameNode(
      aboundHeader: UniRecyclerViewHolder,
      viewHolder: UniRecyclerViewHolder,
    ): Boolean {
        // Returns false when either holder has no node.
        return if (viewHolder.node != null && aboundHeader.node != null) viewHolder.node!!
            .get__id() === aboundHeader.node!!.get__id()
        else false
    }

    // Focus 拦截
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && keyboardEnabled) {
            // Key-down events reach the focus helper first, and the normal dispatch still runs
            // afterwards.
            focusHelper!!.onKeyDown(event.keyCode)
        }
        return super.dispatchKeyEvent(event)
    }

    override fun requestChildFocus(child: View, focused: View) {
        super.requestChildFocus(child, focused)
        if (keyboardEnabled) {
            focusHelper?.onRequestChildFocus(child, focused)
        }
    }

    override fun requestChildRectangleOnScreen(
      child: View,
      rect: Rect,
      immediate: Boolean,
    ): Boolean {
        return if (keyboardEnabled) {
            // If the focus helper is absent, the default RecyclerView behavior is used.
            focusHelper?.requestChildRectangleOnScreen(child, rect, immediate) ?: super.requestChildRectangleOnScreen(child, rect, immediate)
        } else {
            super.requestChildRectangleOnScreen(child, rect, immediate)
        }
    }

    override fun getChildDrawingOrder(childCount: Int, i: Int): Int {
        return if (keyboardEnabled) {
            focusHelper?.getChildDrawingOrder(childCount, i) ?: super.getChildDrawingOrder(childCount, i)
        } else {
            super.getChildDrawingOrder(childCount, i)
        }
    }

    override fun focusSearch(focused: View, direction: Int): View? {
        return if (keyboardEnabled) {
            focusHelper?.focusSearch(focused, direction) ?: super.focusSearch(focused, direction)
        } else {
            super.focusSearch(focused, direction)
        }
    }

    override fun registerGesture(gesture: GestureDispatcher?) {
        mGestureDispatcher = gesture
    }

    override fun getGestureDispatcher(): GestureDispatcher? = mGestureDispatcher

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Looked up again on every attach, so moving the list under another parent refreshes the
        // swiper reference.
        parentSwiperScrollFrame = findSwiperScrollFrame(parent, 1)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val swiperParent = parentSwiperScrollFrame
        if (swiperParent != null) {
            // The raw action is compared, so pointer down and up events of extra fingers match
            // none of these cases.
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    startX = ev.x.toInt()
                    startY = ev.y.toInt()
                    // The swiper is blocked on touch down, and each move decides again who gets
                    // the drag.
                    swiperParent.requestDisallowInterceptTouchEvent(true)
                }

                MotionEvent.ACTION_UP -> {
                    swiperParent.requestDisallowInterceptTouchEvent(false)
                }

                MotionEvent.ACTION_MOVE -> {
                    val endX = ev.x.toInt()
                    val endY = ev.y.toInt()
                    val disX = abs(endX - startX)
                    val disY = abs(endY - startY)
                    // The swiper may intercept only while movement along the list's own axis does
                    // not dominate. Example: a horizontal list moved 30 px in x and 10 px in y
                    // keeps the swiper blocked.
                    if (orientation == LinearLayout.HORIZONTAL) {
                        swiperParent.requestDisallowInterceptTouchEvent(disX > disY)
                    } else {
                        swiperParent.requestDisallowInterceptTouchEvent(disY > disX)
                    }
                }

                MotionEvent.ACTION_CANCEL -> {
                    swiperParent.requestDisallowInterceptTouchEvent(false)
                }
            }
        }
        // When the gesture dispatcher consumes the event, it is not passed to RecyclerView and
        // false is returned.
        val consumed = mGestureDispatcher?.dispatchPointerEvent(ev) == true
        return if (consumed) {
            false
        } else {
            val handled = super.dispatchTouchEvent(ev)
            // Hover-class handling runs after normal dispatch, whatever RecyclerView returned.
            mGestureDispatcher?.dispatchHoverClass(ev)
            handled
        }
    }

    override fun getScrollHeight(): Int {
        // Along the scrolling axis this is the content range; on the other axis it is just the
        // view size.
        return if (orientation == LinearLayout.VERTICAL) computeVerticalScrollRange() else getHeight()
    }

    override fun getScrollWidth(): Int {
        return if (orientation == LinearLayout.HORIZONTAL) computeHorizontalScrollRange() else getWidth()
    }

    override fun dispatchDraw(canvas: Canvas) {
        // The overflow clip is applied before children are drawn so it limits their drawing.
        drawOverflow(canvas)
        super.dispatchDraw(canvas)
    }

    override fun toString(): String {
        return "${UniRecyclerView::class.java.simpleName}{nodeCount:${nodeCount},state:${getStateInfo()}}"
    }

    var stickyEnable = false
    /**
     * Creates the sticky manager once and needs the adapter to exist. Enabling again removes and
     * re-adds the listener so it is not registered twice. Disabling only removes the listener, so
     * refreshStickyHeader and notifyItemsChanged still reach the kept manager.
     */
    fun configureSticky(enable: Boolean, headerHost: LayoutListener) {
        stickyEnable = enable
        if (enable) {
            if (stickyHeaderManager == null) {
                stickyHeaderManager = StickyHeaderManager(this, adapter!!, headerHost)
                addOnScrollListener(stickyHeaderManager!!)
            } else {
                stickyHeaderManager?.also { removeOnScrollListener(it); addOnScrollListener(it) }
            }
        } else {
            stickyHeaderManager?.also { removeOnScrollListener(it) }
        }
    }

    fun createFullLayoutParams(): FrameLayout.LayoutParams {
        return FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    fun createStickyProxy(context: Context, renderView: View): ViewGroup {
        return UniStickyProxyView(context).apply { addContent(renderView, createFullLayoutParams()) }
    }

    override fun dispatchNestedPreScroll(
      dx: Int,
      dy: Int,
      consumed: IntArray?,
      offsetInWindow: IntArray?,
      type: Int,
    ): Boolean {
        // With scrolling disabled, the whole delta is reported as consumed, so RecyclerView has
        // nothing left to scroll by itself and nested parents receive nothing.
        if (!isScrollEnabled() && consumed != null) {
            consumed[0] = dx
            consumed[1] = dy
            return true
        }
        return super.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow, type)
    }

    override fun fling(velocityX: Int, velocityY: Int): Boolean {
        // No fling starts while scrolling is disabled.
        if (!isScrollEnabled()) return false
        return super.fling(velocityX, velocityY)
    }

    override fun updateItems(
      insertedPositionList: List<*>,
      removePositionList: List<*>,
      rangeChangedPositionArray: List<*>,
    ) {
        notifyItemsChanged(insertedPositionList, removePositionList, rangeChangedPositionArray)
    }

    override fun getNodeId(): String {
        return (this as CustomRecyclerViewBase).getRecyclerId()
    }

    override fun updateOverflow(overflow: String, canOverflowVisible: Boolean, parentView: ViewGroup?) {
        OverflowView.OverflowHelper.applyOverflow(this, overflow, canOverflowVisible, parentView)
    }

    override fun drawOverflow(canvas: Canvas) {
        OverflowView.OverflowHelper.applyOverflowClip(this, canvas)
    }

    override fun dispatchOverflowTouchEvent(event: MotionEvent): Boolean {
        return OverflowView.OverflowHelper.dispatchTouchToChildren(this, event)
    }

    override fun getImplView(): ViewGroup {
        return this
    }

    override fun dispatchSubViews(event: MotionEvent): Boolean {
        return OverflowView.OverflowHelper.dispatchOverflowTouchInOrder(this, event)
    }

    override fun transformTouchEvent(event: MotionEvent, view: View): MotionEvent? {
        return OverflowView.OverflowHelper.offsetTouchEvent(this, event, view)
    }

    override fun isTouchInView(view: View, x: Int, y: Int): Boolean {
        return OverflowView.OverflowHelper.isPointInView(this, view, x, y)
    }

    override fun consumeTouchEvent(event: MotionEvent): Boolean {
        return OverflowView.OverflowHelper.dispatchTouchToOverflowChildren(this, event)
    }

    /**
     * Defaults to "hidden"; each assignment is pushed to the overflow helper immediately.
     */
    override var overflow: String = "hidden"
        set(value) {
            field = value
            OverflowView.OverflowHelper.applyOverflow(this, value)
        }

    override var canOverflowVisible: Boolean = false

    override var overflowPath: Path? = null

    override var overflowRect: RectF? = null
}
