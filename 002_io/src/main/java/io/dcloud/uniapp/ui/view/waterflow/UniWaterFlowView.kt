/*
 * Hosts the waterflow's staggered grid in a RecyclerView and serves it to the component through
 * ListComponent and IRecyclerView. configure must run first: it builds the layout manager, the
 * spacing decoration and the adapter, and keeps them in fields. reconfigure and setScrollEnabled
 * later update those fields in place, and before configure they do nothing. Programmatic scrolls
 * turn absolute targets into deltas against the current content offset. Touches go both to the
 * RecyclerView and to any registered gesture dispatcher.
 */
package io.dcloud.uniapp.ui.view.waterflow

import android.content.Context
import android.view.MotionEvent
import androidx.recyclerview.widget.CustomStaggeredGridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import io.dcloud.uniapp.ui.component.waterflow.WaterFlowComponent
import io.dcloud.uniapp.ui.gesture.GestureDispatcher
import io.dcloud.uniapp.ui.view.list.IRecyclerView
import io.dcloud.uniapp.ui.view.list.ListComponent
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

/**
 * The waterflow's RecyclerView: a staggered grid of the flow-items (columns, gaps and padding),
 * whose scroll range and item offsets come from the element's own grid layout rather than from
 * the items on screen.
 */
class UniWaterFlowView(context: Context, private val componentId: String) : RecyclerView(context),
    ListComponent, IRecyclerView {

    /**
     * Weak, so this view doesn't keep the component alive; once it is gone, getItemSizeAt reads no
     * layout and gives zero sizes.
     */
    private var componentRef: WeakReference<WaterFlowComponent>? = null
    private var flowLayoutManager: UniWaterFlowStaggeredLayoutManager? = null
    private var spacesItemDecoration: SpacesItemDecoration? = null
    private var flowAdapter: UniWaterFlowAdapter? = null
    private var flowOrientation = VERTICAL
    private var scrollEnabled = true
    private var customNestedScroll = false
    private var verticalScrollRange = 0
    private var mGestureDispatcher: GestureDispatcher? = null

    /** Sets up layout manager, spacing and adapter for the component's flow-items. */
    fun configure(
        component: WaterFlowComponent, orientation: Int, type: String, crossAxisCount: Int,
        mainAxisGap: Float, crossAxisGap: Float, padding: FloatArray
    ) {
        componentRef = WeakReference(component)
        flowOrientation = orientation
        // With no item animator, rebinding after notifyDataSetChanged runs without change
        // animations.
        itemAnimator = null
        // The manager is built with the current scrollEnabled, so a setScrollEnabled call made
        // before configure still reaches it.
        val manager = UniWaterFlowStaggeredLayoutManager(this, crossAxisCount, orientation, scrollEnabled)
        // With GAP_HANDLING_NONE the staggered manager doesn't move items between columns to close
        // gaps after scrolling.
        manager.gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_NONE
        flowLayoutManager = manager
        layoutManager = manager
        val decoration = SpacesItemDecoration(mainAxisGap, crossAxisGap, crossAxisCount, padding)
        spacesItemDecoration = decoration
        addItemDecoration(decoration)
        val flow = UniWaterFlowAdapter(component, type)
        flowAdapter = flow
        adapter = flow
    }

    /** Applies changed columns, gaps or padding to the existing grid. */
    fun reconfigure(
        orientation: Int, type: String, crossAxisCount: Int,
        mainAxisGap: Float, crossAxisGap: Float, padding: FloatArray
    ) {
        flowOrientation = orientation
        // Orientation and span count change on the live manager, so the grid is laid out again
        // without building a new manager.
        flowLayoutManager?.let {
            it.orientation = orientation
            it.spanCount = crossAxisCount
        }
        spacesItemDecoration?.setSpacing(mainAxisGap, crossAxisGap, crossAxisCount, padding)
        flowAdapter?.updateLayoutType(type)
        // Decorations are invalidated so the cached item offsets are measured again with the new
        // spacing; notifyDataSetChanged then rebinds every item for the new layout type.
        invalidateItemDecorations()
        adapter?.notifyDataSetChanged()
    }

    fun setWaterFlowVerticalScrollRange(range: Int) {
        verticalScrollRange = range
    }

    fun getWaterFlowVerticalScrollRange(): Int = verticalScrollRange

    /** Where the item at position lies along the scroll axis, from its component's layout. */
    fun getItemSizeAt(position: Int): CustomStaggeredGridLayoutManager.GridItemSize {
        // Reads the child's laid-out position from the component: y and height when vertical, x
        // and width when horizontal, each rounded. Example: layoutY 120.4 and layoutHeight 80.6
        // give start 120, size 81 and end 201. A missing component, child or data gives 0 for both
        // start and end.
        val data = componentRef?.get()?.getChildAt(position)?.componentData
        val start = (if (flowOrientation == VERTICAL) data?.layoutY else data?.layoutX)?.roundToInt() ?: 0
        val size = (if (flowOrientation == VERTICAL) data?.layoutHeight else data?.layoutWidth)?.roundToInt() ?: 0
        return CustomStaggeredGridLayoutManager.GridItemSize(0, start, start + size, 0, position)
    }

    override fun isScrollEnabled(): Boolean = scrollEnabled

    override fun setScrollEnabled(enabled: Boolean) {
        scrollEnabled = enabled
        flowLayoutManager?.setScrollEnabled(enabled)
    }

    override fun getCustomNestedScroll(): Boolean = customNestedScroll

    override fun setCustomNestedScroll(enabled: Boolean) {
        customNestedScroll = enabled
        isNestedScrollingEnabled = true
    }

    override fun getContentOffsetX(): Int = computeHorizontalScrollOffset()

    override fun getContentOffsetY(): Int = computeVerticalScrollOffset()

    override fun getOrientation(): Int = flowOrientation

    override fun getScrollHeight(): Int = computeVerticalScrollRange()

    override fun getScrollWidth(): Int = computeHorizontalScrollRange()

    override fun setScrollTop(scrollTop: Float, animated: Boolean, callback: (() -> Unit)?) {
        // Turns the absolute target into a delta: at offset 100, scrollTop 250.6 gives dy 151. The
        // callback runs at once, before a smooth scroll has ended.
        scrollByOffset(0, scrollTop.roundToInt() - getContentOffsetY(), animated)
        callback?.invoke()
    }

    override fun setScrollLeft(scrollLeft: Float, animated: Boolean, callback: (() -> Unit)?) {
        scrollByOffset(scrollLeft.roundToInt() - getContentOffsetX(), 0, animated)
        callback?.invoke()
    }

    /** Scrolls the item at the index along the scroll axis to the start. */
    override fun scrollTo(scrollX: Int, scrollY: Int, animated: Boolean, duration: Int) {
        // The arguments are an item index, not pixels: only the value on the scroll axis is used
        // and the other is ignored, and a negative index does nothing.
        val position = if (flowOrientation == VERTICAL) scrollY else scrollX
        if (position < 0) return
        if (animated) smoothScrollToPosition(position) else scrollToPosition(position)
    }

    override fun scrollToContentOffset(x: Float, y: Float, animated: Boolean, callback: (() -> Unit)?) {
        // Both axes move in one scroll; the callback runs right after the scroll is started, not
        // when it ends.
        scrollByOffset(x.roundToInt() - getContentOffsetX(), y.roundToInt() - getContentOffsetY(), animated)
        callback?.invoke()
    }

    private fun scrollByOffset(dx: Int, dy: Int, animated: Boolean) {
        // A zero delta on both axes starts no scroll at all.
        if (dx == 0 && dy == 0) return
        if (animated) smoothScrollBy(dx, dy) else scrollBy(dx, dy)
    }

    override fun resetScroll() {
        // Jumps to the first item without animation.
        scrollToPosition(0)
    }

    override fun getInnerView(): RecyclerView = this

    /** The lists of changed positions aren't needed: the adapter reads the items anew. */
    override fun setData(varData: List<Int>?, styles: List<Int>?, classList: List<Int>?) {
        // Every item is rebound, whatever changed.
        adapter?.notifyDataSetChanged()
    }

    override fun getNodeId(): String = componentId

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // The RecyclerView handles the event first. Kotlin's `or` on Booleans doesn't
        // short-circuit, so a registered dispatcher always sees the event too, and the event
        // counts as consumed when either side consumed it.
        var result = super.onTouchEvent(e)
        mGestureDispatcher?.let { result = result or it.onTouchEvent(this, e) }
        return result
    }

    override fun registerGesture(gesture: GestureDispatcher?) {
        mGestureDispatcher = gesture
    }

    override fun getGestureDispatcher(): GestureDispatcher? = mGestureDispatcher
}
