/*
 * Staggered layout manager for the water-flow view that can switch scrolling off. It takes item
 * sizes and the vertical scroll range from the view instead of measuring them. It also reaches
 * RecyclerView's private markItemDecorInsetsDirty by reflection, looked up once at the first
 * layout, so item decoration offsets are recomputed around simple animations.
 */
package io.dcloud.uniapp.ui.view.waterflow

import androidx.recyclerview.widget.CustomStaggeredGridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

internal class UniWaterFlowStaggeredLayoutManager(
    val waterFlowView: UniWaterFlowView,
    spanCount: Int,
    orientation: Int,
    isScrollEnabled: Boolean = true,
) : CustomStaggeredGridLayoutManager(spanCount, orientation) {
    private var scrollEnabled = true
    /**
     * Set when the reflective lookup fails, so the lookup is not retried on every layout.
     */
    private var reflectionFailed = false
    private var markItemDecorInsetsDirtyMethod: Method? = null

    init {
        scrollEnabled = isScrollEnabled
    }

    fun setScrollEnabled(enabled: Boolean) {
        scrollEnabled = enabled
    }

    override fun canScrollHorizontally(): Boolean {
        return scrollEnabled && super.canScrollHorizontally()
    }

    override fun canScrollVertically(): Boolean {
        return scrollEnabled && super.canScrollVertically()
    }

    override fun getPositionItemSize(position: Int): CustomStaggeredGridLayoutManager.GridItemSize {
        return waterFlowView.getItemSizeAt(position)
    }

    override fun computeVerticalScrollRange(state: RecyclerView.State): Int {
        return waterFlowView.getWaterFlowVerticalScrollRange()
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        // Once the method is found it is cached for all later layouts. Only NoSuchMethodException
        // marks the lookup as failed.
        if (markItemDecorInsetsDirtyMethod == null && !reflectionFailed) {
            try {
                markItemDecorInsetsDirtyMethod = RecyclerView::class.java.getDeclaredMethod("markItemDecorInsetsDirty")
                markItemDecorInsetsDirtyMethod!!.isAccessible = true
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
                reflectionFailed = true
            }
        }
        // Marking the insets dirty before this layout makes RecyclerView request every child's
        // decoration offsets again while items animate.
        if (state != null && state.willRunSimpleAnimations()) {
            invokeMarkItemDecorInsetsDirty(waterFlowView)
        }
        super.onLayoutChildren(recycler, state)
    }

    fun invokeMarkItemDecorInsetsDirty(recyclerView: RecyclerView) {
        // This does nothing before onLayoutChildren has found the method, or after the lookup
        // failed. Invocation errors are printed and ignored.
        if (markItemDecorInsetsDirtyMethod != null) {
            try {
                markItemDecorInsetsDirtyMethod!!.invoke(recyclerView)
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Before the first layout the method has not been looked up yet, so this call then changes
     * nothing.
     */
    override fun requestSimpleAnimationsInNextLayout() {
        super.requestSimpleAnimationsInNextLayout()
        invokeMarkItemDecorInsetsDirty(waterFlowView)
    }
}
