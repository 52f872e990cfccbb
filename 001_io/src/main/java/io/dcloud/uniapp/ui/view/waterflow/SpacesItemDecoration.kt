/*
 * Computes per-item spacing for the water-flow grid. Each item's left and right offsets come from
 * the free width its column leaves beside the inner flow item view, split according to the item's
 * column. The first row gets top padding, later rows get the main-axis gap, and the last item gets
 * bottom padding. It reads span data from either staggered or grid layout params.
 */
package io.dcloud.uniapp.ui.view.waterflow

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

internal class SpacesItemDecoration(var mainAxisGap: Float, var crossAxisGap: Float, var spanCount: Int, var padding: FloatArray) : RecyclerView.ItemDecoration() {

    /**
     * Replaces all four settings in place. Nothing here requests a new layout, so the values are
     * only read on the next getItemOffsets pass.
     */
    fun updateSpacing(
        mainAxisGap: Float,
        crossAxisGap: Float,
        spanCount: Int,
        padding: FloatArray,
    ) {
        this.mainAxisGap = mainAxisGap
        this.crossAxisGap = crossAxisGap
        this.spanCount = spanCount
        this.padding = padding
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State,
    ) {
        var spanIndex = 0
        var position = 0
        val layoutParams = view.layoutParams
        // With layout params of any other type, spanIndex and position stay 0, so the item is
        // treated as the leftmost cell of the first row.
        if (layoutParams is StaggeredGridLayoutManager.LayoutParams) {
            spanIndex = layoutParams.spanIndex
            position = layoutParams.viewLayoutPosition
        } else if (layoutParams is GridLayoutManager.LayoutParams) {
            spanIndex = layoutParams.spanIndex
            position = layoutParams.viewLayoutPosition
        }
        // Item views that are not a UniFlowHolderView keep zero offsets.
        var flowItemView = (view as? UniFlowHolderView)?.getFlowItemView() ?: return
        val rvWidth = parent.width - parent.paddingLeft - parent.paddingRight
        // This is integer division, so spanCount must be nonzero. Example: 1000 px usable width, 3
        // spans and a 300 px item width leave 333 - 300 = 33 px for the two sides.
        var horizontalMargin = (rvWidth / spanCount) - flowItemView.getLayoutParams().width
        if (horizontalMargin < 0) {
            horizontalMargin = 0
        }
        // padding must hold at least four entries: index 0 is used for the first row, 1 for the
        // left edge, 2 for the last item and 3 for the right edge.
        if (spanIndex == 0) {//最左边
            outRect.right = horizontalMargin - padding[1].toInt()
            outRect.left = padding[1].toInt()
            if (position < spanCount) {
                outRect.top = padding[0].toInt()
            } else {
                if (position == state.getItemCount() - 1) {//最后一个
                    outRect.bottom = padding[2].toInt()
                }
                outRect.top = mainAxisGap.toInt()
            }
        } else if (spanIndex == spanCount - 1) {//最右边
            outRect.left = horizontalMargin - padding[3].toInt()
            outRect.right = padding[3].toInt()
            if (position < spanCount) {
                outRect.top = padding[0].toInt()
            } else {
                if (position == state.getItemCount() - 1) {//最后一个
                    outRect.bottom = padding[2].toInt()
                }
                outRect.top = mainAxisGap.toInt()
            }
        } else {
            // Example: spanIndex 1, crossAxisGap 20, margin 33 and padding[1] 10 give left 10 +
            // (20 - 33) = -3 and right 33 + 3 - 10 = 26.
            outRect.left = padding[1].toInt() + (crossAxisGap.toInt() - horizontalMargin) * spanIndex
            outRect.right = horizontalMargin - (padding[1].toInt() + (crossAxisGap.toInt() - horizontalMargin) * spanIndex) - padding[1].toInt()
            if (position < spanCount) {
                outRect.top = padding[0].toInt()
            } else {
                if (position == state.getItemCount() - 1) {//最后一个
                    outRect.bottom = padding[2].toInt()
                }
                outRect.top = mainAxisGap.toInt()
            }
        }
        // Repeats the bottom padding for a last item that sits in the first row, because the
        // branches above skip that case.
        if (position == state.getItemCount() - 1) {//最后一个
            outRect.bottom = padding[2].toInt()
        }
    }
}
