/*
 * Computes insets for each item of a water-flow grid, so that the gaps and the outer padding fall
 * between and around the columns. getItemOffsets reads the span index and layout position from
 * staggered-grid or grid layout params. It subtracts the inner item view's set width from the
 * column width and spreads that leftover over the left and right insets by column. setSpacing
 * replaces the values it uses, and they take effect on the next offsets pass.
 */
package io.dcloud.uniapp.ui.view.waterflow

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * The padding array is read at index 0 for the first-row top, 1 for the first-column left, 2 for
 * the last item's bottom and 3 for the last-column right, so it needs at least four entries.
 */
class SpacesItemDecoration(
  var mainAxisGap: Float,
  var crossAxisGap: Float,
  var spanCount: Int,
  var padding: FloatArray,
) : RecyclerView.ItemDecoration() {

  fun setSpacing(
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
    var column: Int
    var viewLayoutPosition: Int
    // Views whose params are neither kind count as column 0 at position 0, so they get first-row,
    // first-column insets.
    when (val layoutParams: Any? = view.getLayoutParams()) {
      is StaggeredGridLayoutManager.LayoutParams -> {
        column = (layoutParams as StaggeredGridLayoutManager.LayoutParams).getSpanIndex()
        viewLayoutPosition = (layoutParams as StaggeredGridLayoutManager.LayoutParams)
          .getViewLayoutPosition()
      }

      is GridLayoutManager.LayoutParams -> {
        column = (layoutParams as GridLayoutManager.LayoutParams).getSpanIndex()
        viewLayoutPosition = (layoutParams as GridLayoutManager.LayoutParams)
          .getViewLayoutPosition()
      }
      else -> {
        column = 0
        viewLayoutPosition = 0
      }
    }
    // Column width is the parent's width inside its padding, divided evenly by spanCount; a
    // spanCount of 0 throws on this integer division.
    val innerWidth: Int =
      (parent.getWidth() - parent.getPaddingLeft()
        - parent.getPaddingRight()) / spanCount
    // Leftover width in the column after the item's own width, never below 0. For example, 500 -
    // 480 gives 20. Item views that are not a UniFlowHolderView keep zero offsets.
    val flowItemView = (view as? UniFlowHolderView)?.flowItemView ?: return
    var width: Int =
      innerWidth - flowItemView.getLayoutParams().width
    if (width < 0) {
      width = 0
    }
    val offsets = width

    // The branches exclude each other, so with spanCount 1 the single column is always treated as
    // the first column and never as the last.
    if (column == 0) {
      // 第一列左侧为左内边距 并为右侧设置间隔
      outRect.right = offsets - padding[1].toInt()
      outRect.left = padding[1].toInt()
      // Items at layout position spanCount or later get mainAxisGap above them; earlier positions
      // get padding[0].
      if (viewLayoutPosition >= spanCount) {
        // 非第一行 顶部使用主轴间隔
        if (viewLayoutPosition == state.getItemCount() - 1) {
          // Only the last adapter item gets bottom padding.
          outRect.bottom = padding[2].toInt()
        }
        outRect.top = mainAxisGap.toInt()
      } else {
        outRect.top = padding[0].toInt()
      }
    } else if (column == spanCount - 1) {
      // 最后一列右侧为右内边距 并设置左侧间隔
      outRect.left = offsets - padding[3].toInt()
      outRect.right = padding[3].toInt()
      if (viewLayoutPosition >= spanCount) {
        // 非第一行 顶部使用主轴间隔
        if (viewLayoutPosition == state.getItemCount() - 1) {
          outRect.bottom = padding[2].toInt()
        }
        outRect.top = mainAxisGap.toInt()
      } else {
        outRect.top = padding[0].toInt()
      }
    } else {
      // With crossAxisGap 10, leftover 20, column 1 and padding[1] 8, left is (10 - 20) * 1 + 8 =
      // -2 and right is 20 + 2 - 8 = 14.
      outRect.left = (crossAxisGap.toInt() - offsets) * column + padding[1].toInt()
      outRect.right = offsets - outRect.left - padding[1].toInt()
      if (viewLayoutPosition >= spanCount) {
        // 非第一行 顶部使用主轴间隔
        if (viewLayoutPosition == state.getItemCount() - 1) {
          outRect.bottom = padding[2].toInt()
        }
        outRect.top = mainAxisGap.toInt()
      } else {
        outRect.top = padding[0].toInt()
      }
    }
    if (viewLayoutPosition == state.getItemCount() - 1) {
      outRect.bottom = padding[2].toInt()
    }
  }
}
