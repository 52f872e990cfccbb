/*
 * A staggered grid manager that replaces the vertical scroll offset. It counts the items before
 * the first visible child. If getPositionItemSize returns cached size data for that count, the
 * offset is that item's cachedStart, plus how far the first child sits above the padded start,
 * minus its offset. Otherwise it multiplies the average size of the visible children by the item
 * count and adds the same gap. The base getPositionItemSize returns null, so only the estimate
 * runs unless a subclass overrides it.
 */
package androidx.recyclerview.widget

import android.view.View
import kotlin.math.abs

/**
 * 瀑布流滚动优化
 */
open class CustomStaggeredGridLayoutManager(spanCount: Int, orientation: Int) :
    StaggeredGridLayoutManager(spanCount, orientation) {
    private val TAG = "CustomStaggeredGridLayoutManager"

    /**
     * Only cachedStart and offset are read in this code.
     */
    class GridItemSize(
        var spanIndex: Int,
        var cachedStart: Int,
        var cachedEnd: Int,
        var offset: Int,
        var position: Int
    )

    private fun computeScrollOffset(
        state: RecyclerView.State,
        orientation: OrientationHelper,
        startChild: View?,
        endChild: View?,
        lm: RecyclerView.LayoutManager,
        reverseLayout: Boolean
    ): Int {
        if ((lm.childCount == 0)
            || (state.itemCount == 0)
            || (startChild == null)
            || (endChild == null)
        ) {
            return 0
        }
        val minPosition = Math.min(
            lm.getPosition(startChild),
            lm.getPosition(endChild)
        )

        val maxPosition = Math.max(
            lm.getPosition(startChild),
            lm.getPosition(endChild)
        )
        val itemsBefore = if (reverseLayout) {
            // In a reversed layout, the items after the highest visible position count as the
            // items before.
            Math.max(0, state.itemCount - maxPosition - 1)
        } else {
            Math.max(0, minPosition)
        }
        /**
         * The item count is passed as the position to look up.
         */
        val gridItemSize = getPositionItemSize(itemsBefore)

        if (gridItemSize != null) {
            // For example, with cachedStart 1200, padding start 0, first child start -40 and
            // offset 0, the result is 1240.
            return gridItemSize.cachedStart + (orientation.startAfterPadding - orientation.getDecoratedStart(
                startChild
            )) - gridItemSize.offset
        }

        val widthHeight = abs(
            orientation.getDecoratedEnd(
                endChild
            ) - orientation.getDecoratedStart(
                startChild
            )
        ).toFloat()
        /**
         * The visible range counts both end positions.
         */
        val mHelperWidth = (abs(lm.getPosition(startChild) - lm.getPosition(endChild)) + 1)
        val avgWidth = widthHeight / mHelperWidth
        /**
         * For example, if children span from -50 to 950 over positions 10 to 19, the average is
         * 100 per item, so 10 items before give 1000 + 50 = 1050.
         */
        val ans =
            avgWidth * itemsBefore.toFloat() + (orientation.startAfterPadding - orientation.getDecoratedStart(
                startChild
            ))
        return Math.round(ans)
    }

    open fun getPositionItemSize(position: Int): GridItemSize? {
        return null
    }

    /**
     * 同步RecyclerView的大小
     */
    override fun setExactMeasureSpecsFrom(recyclerView: RecyclerView) {
        super.setExactMeasureSpecsFrom(recyclerView)
    }

    override fun computeVerticalScrollOffset(state: RecyclerView.State): Int {
        // Passing false lets partly visible children serve as the first and last visible items.
        return if ((childCount > 0) && (itemCount > 0)) computeScrollOffset(state,
            mPrimaryOrientation,
            findFirstVisibleItemClosestToStart(false),
            findFirstVisibleItemClosestToEnd(false),
            this,
            mShouldReverseLayout) else 0
    }
}
