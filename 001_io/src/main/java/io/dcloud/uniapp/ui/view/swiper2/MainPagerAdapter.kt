/*
 * Shows a list of caller-supplied views as ViewPager2 pages, each inside a blank full-size
 * FrameLayout holder. A page gets its view when its holder attaches to the window, not in
 * onBindViewHolder: the view for the wrapped position is moved into that holder. In circular mode
 * the adapter reports a large virtual count and maps virtual positions to real ones by modulo.
 * setViewPager must be called before getCurrentRealPosition.
 */
package io.dcloud.uniapp.ui.view.swiper2

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

class MainPagerAdapter : RecyclerView.Adapter<SwiperViewHolder>() {
    private var circular = false
    private var viewPager: ViewPager2? = null
    private val views: MutableList<View> = mutableListOf()

    // 循环模式下对外报告的虚拟条目数
    private val loopCount: Int = 40960

    fun isCircular(): Boolean = circular

    fun setCircular(value: Boolean) {
        circular = value
    }

    fun setViewPager(viewPager2: ViewPager2) {
        viewPager = viewPager2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SwiperViewHolder {
        val frameLayout = FrameLayout(parent.context)
        frameLayout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        return SwiperViewHolder(frameLayout)
    }

    /**
     * A single view yields one page, so a lone page never loops. Circular mode with two or more
     * views reports the virtual count.
     */
    override fun getItemCount(): Int {
        val count = when {
            views.size == 1 -> 1
            circular && views.isNotEmpty() -> loopCount
            else -> views.size
        }
        return count
    }

    override fun onBindViewHolder(holder: SwiperViewHolder, position: Int) {
    }

    override fun onViewAttachedToWindow(holder: SwiperViewHolder) {
        super.onViewAttachedToWindow(holder)
        val index = wrapPosition(holder.layoutPosition, views.size)
        if (index < 0 || index >= views.size) {
            return
        }

        // A view can have only one parent, so it is first detached from any holder that showed it
        // before, since addView would otherwise throw.
        val targetView = views[index]
        (targetView.parent as? ViewGroup)?.removeView(targetView)
        (holder.itemView as? FrameLayout)?.apply {
            removeAllViews()
            addView(targetView)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getItemId(position: Int): Long {
        val index = wrapPosition(position, views.size)
        return index.toLong()
    }

    /**
     * Returns the first virtual index at or after the midpoint whose remainder matches the target.
     * With 3 views and target 1, 20480 % 3 is 2, so it steps up to 20482.
     */
    fun toLoopIndex(targetItem: Int): Int {
        if (getRealCount() == 0) {
            return 0
        }

        val normalizedTarget = targetItem % getRealCount()
        var start = loopCount / 2
        if (start % getRealCount() == normalizedTarget) {
            return start
        }
        while (start % getRealCount() != normalizedTarget) {
            start++
        }
        return start
    }

    fun getCurrentRealPosition(): Int {
        if (getRealCount() == 0) {
            return 0
        }
        // Throws if setViewPager was never called. The modulo turns a virtual position into a real
        // one.
        return viewPager!!.currentItem % getRealCount()
    }

    fun getRealCount(): Int {
        return views.size
    }

    /**
     * Inserting a view that is already present moves it, and an index outside 0..size appends.
     */
    fun insertView(view: View, index: Int) {
        if (views.contains(view)) {
            views.remove(view)
        }

        if (index >= 0 && index <= views.size) {
            views.add(index, view)
        } else {
            views.add(view)
        }

        notifyDataSetChanged()
    }

    fun removeView2(view: View) {
        views.remove(view)
        viewPager?.let { pager ->
            if (pager.currentItem >= itemCount && views.isNotEmpty()) {
                pager.post { scrollToLast(pager, this) }
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Adds pageSize before taking the remainder so positions down to -pageSize wrap forward. For
     * example, 5 with size 3 gives 8 % 3 = 2.
     */
    fun wrapPosition(position: Int, pageSize: Int): Int {
        if (pageSize == 0) {
            return 0
        }
        return (position + pageSize) % pageSize
    }

    companion object {
        private fun scrollToLast(pager: ViewPager2, adapter: MainPagerAdapter) {
            pager.setCurrentItem(adapter.views.size - 1, false)
        }
    }
}
