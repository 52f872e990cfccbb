/*
 * Finds the UniRecyclerViewHolder for an adapter position, first among laid-out children and then
 * through RecyclerViewBase's position lookup; negative positions, misses and holders of other
 * types give null.
 */
package io.dcloud.animation

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerViewBase
import io.dcloud.uniapp.ui.view.list.UniRecyclerView
import io.dcloud.uniapp.ui.view.list.UniRecyclerViewHolder

class ViewHolderFinder(private val recyclerView: UniRecyclerView) {

    fun findViewHolder(position: Int): UniRecyclerViewHolder? {
        if (position < 0) return null

        // 情况 1：item 正在动画 / 已加入布局 → 直接找到
        var holder = (recyclerView as RecyclerView).findViewHolderForAdapterPosition(position)
        if (holder != null) return holder as? UniRecyclerViewHolder

        // 情况 2：item 在屏幕外但已预加载（在缓存中）
        holder = (recyclerView as RecyclerViewBase).getViewHolderForPosition(position)
        return holder as? UniRecyclerViewHolder
    }
}
