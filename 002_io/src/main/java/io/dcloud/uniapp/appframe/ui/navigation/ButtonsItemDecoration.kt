package io.dcloud.uniapp.appframe.ui.navigation

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import io.dcloud.uniapp.util.UniUtil

/**
 * Spaces the bar's buttons: every button but the first keeps a gap to the one before it, toward
 * the bar's middle. The right list is laid out reversed, its first button at the far right.
 */
class ButtonsItemDecoration(private val float: String) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) <= 0) {
            return
        }
        val gap = UniUtil.value2px(5).toInt()
        if (float == "left") {
            outRect.left = gap
        } else {
            outRect.right = gap
        }
    }
}
