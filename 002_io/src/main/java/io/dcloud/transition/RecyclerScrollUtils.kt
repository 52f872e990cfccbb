/*
 * Reports facts about a RecyclerView's layout manager: whether it scrolls vertically or
 * horizontally, and whether it is a LinearLayoutManager.
 */
package io.dcloud.transition

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

object RecyclerScrollUtils {

    fun canScrollVertically(recyclerView: RecyclerView): Boolean {
        val layoutManager = recyclerView.layoutManager
        // With no layout manager set, both scroll checks return false.
        return layoutManager?.canScrollVertically() ?: false
    }

    fun canScrollHorizontally(recyclerView: RecyclerView): Boolean {
        val layoutManager = recyclerView.layoutManager
        return layoutManager?.canScrollHorizontally() ?: false
    }

    fun isLinearLayout(recyclerView: RecyclerView): Boolean {
        val layoutManager = recyclerView.layoutManager
        return layoutManager is LinearLayoutManager
    }
}
