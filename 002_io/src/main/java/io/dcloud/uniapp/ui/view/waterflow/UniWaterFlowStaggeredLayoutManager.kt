/*
 * Lays out the water flow as a staggered grid, taking each position's item size and the vertical
 * scroll range from UniWaterFlowView. It also makes RecyclerView recompute item decoration insets
 * when simple animations run or are requested, through a private RecyclerView method found by
 * reflection. The lookup happens once, on the first layout; if the method is missing,
 * reflectionFailed stops further attempts and invalidation does nothing.
 */
package io.dcloud.uniapp.ui.view.waterflow

import androidx.recyclerview.widget.CustomStaggeredGridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

class UniWaterFlowStaggeredLayoutManager(
    recyclerView: UniWaterFlowView,
    spanCount: Int,
    orientation: Int,
) :
    CustomStaggeredGridLayoutManager(spanCount, orientation) {
    /**
     * Stays null until the first onLayoutChildren, so invalidation requested before any layout has
     * no effect.
     */
    var markDirtyMethod: Method? = null
    var reflectionFailed: Boolean = false
    val waterFlowView: UniWaterFlowView = recyclerView

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        // 反射获取方法，仅执行一次
        if (markDirtyMethod == null && !reflectionFailed) {
            try {
                markDirtyMethod =
                    RecyclerView::class.java.getDeclaredMethod("markItemDecorInsetsDirty")
                markDirtyMethod!!.setAccessible(true)
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
                reflectionFailed = true
            }
        }

        // Marks the insets dirty before the superclass lays out children, so the decoration
        // offsets are computed again during this pass.
        if (state != null && state.willRunSimpleAnimations()) {
            invalidateItemDecorInsets(waterFlowView)
        }
        super.onLayoutChildren(recycler, state)
    }

    // 调用反射方法，标记ItemDecor为脏数据
    fun invalidateItemDecorInsets(recyclerView: RecyclerView) {
        if (markDirtyMethod != null) {
            try {
                markDirtyMethod!!.invoke(recyclerView)
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
            }
        }
    }

    override fun requestSimpleAnimationsInNextLayout() {
        super.requestSimpleAnimationsInNextLayout()
        invalidateItemDecorInsets(waterFlowView)
    }

    override fun getPositionItemSize(position: Int): CustomStaggeredGridLayoutManager.GridItemSize {
        return waterFlowView.getGridItemSize(position)
    }


    /**
     * Returns the view's own range instead of the superclass estimate.
     */
    override fun computeVerticalScrollRange(state: RecyclerView.State): Int {
        return waterFlowView.waterFlowVerticalScrollRange
    }
}
