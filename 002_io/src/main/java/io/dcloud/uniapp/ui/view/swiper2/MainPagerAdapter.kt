/*
 * Holds an ordered list of page views and serves them to a ViewPager2 through identical full-size
 * FrameLayout holders. Pages are not placed at bind time but when a holder attaches to the window.
 * In circular mode the adapter reports a large fixed virtual count and maps each position to a
 * page index by modulo, so several holders can stand for the same page view. Because a view can
 * have only one parent, a detaching holder hands its page to another attached, empty holder for
 * the same index. Adding or removing a page triggers a full data-set change.
 */
package io.dcloud.uniapp.ui.view.swiper2

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

class MainPagerAdapter : RecyclerView.Adapter<SwiperViewHolder>() {

    private var viewPager: ViewPager2? = null
    private var recyclerView: RecyclerView? = null
    private val pages = mutableListOf<View>()
    /**
     * Reported as the item count in circular mode: 40 * 1024 = 40960 virtual positions.
     */
    private val virtualCount = 40 * 1024

    var circular = false

    fun bindViewPager(viewPager2: ViewPager2) {
        viewPager = viewPager2
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    /**
     * The ID is the page index, so virtual positions that map to one page share an ID; with 3
     * pages, positions 1 and 4 both give 1.
     */
    override fun getItemId(position: Int): Long {
        // 计算基于真实数据索引的 ID，保证与实际页面内容绑定
        return wrapPosition(position, pages.size).toLong()
    }

    override fun getItemViewType(position: Int): Int = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SwiperViewHolder {
        val frame = FrameLayout(parent.context)
        frame.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        return SwiperViewHolder(frame)
    }

    override fun onBindViewHolder(holder: SwiperViewHolder, position: Int) {
        // holder 已有固定容器，无需重新绑定
    }

    // 将对应的真实页面挂载到容器中
    override fun onViewAttachedToWindow(holder: SwiperViewHolder) {
        super.onViewAttachedToWindow(holder)
        // layoutPosition is mapped to a page index; the page is first detached from any previous
        // holder, because addView fails on a view that already has a parent.
        val pageIndex = wrapPosition(holder.layoutPosition, pages.size)
        val page = pages[pageIndex]
        (page.parent as? ViewGroup)?.removeView(page)
        (holder.itemView as? FrameLayout)?.let {
            it.removeAllViews()
            it.addView(page)
        }
    }

    // 容器离开窗口时，把页面交还给仍在显示且为空的同页容器
    override fun onViewDetachedFromWindow(holder: SwiperViewHolder) {
        super.onViewDetachedFromWindow(holder)
        // Only the first child is taken, as attach always leaves exactly the page in the frame.
        val page = (holder.itemView as? FrameLayout)?.getChildAt(0) ?: return
        val rv = recyclerView ?: return
        val pageIndex = pages.indexOf(page)
        // Looks for another attached holder that is empty and whose position maps to the same
        // page, so a still-visible duplicate position is not left blank.
        for (i in 0 until rv.childCount) {
            val frame = rv.getChildAt(i) as? FrameLayout ?: continue
            if (frame === holder.itemView || frame.childCount > 0) continue
            val other = rv.getChildViewHolder(frame)
            if (pageIndex == wrapPosition(other.layoutPosition, pages.size)) {
                (page.parent as? ViewGroup)?.removeView(page)
                frame.addView(page)
                break
            }
        }
    }

    // 返回 Swiper 数量
    override fun getItemCount(): Int {
        // Circular mode with no pages falls back to pages.size, which is 0.
        return if (circular && pages.isNotEmpty()) {
            virtualCount // 无限伪循环
        } else {
            pages.size
        }
    }

    // 根据虚拟索引计算真实索引
    fun wrapPosition(virtualIndex: Int, size: Int): Int {
        // Adding size first keeps one step below zero valid: with size 3, index -1 gives 2 and
        // index 7 gives 1.
        if (size == 0) return 0
        return (virtualIndex + size) % size
    }

    // 将目标页索引转换为虚拟列表中间附近对应的位置
    fun toCircularIndex(targetItem: Int): Int {
        if (getPageCount() == 0) return 0
        // Starts at the middle of the virtual range so there is room in both directions. With 3
        // pages and target 1, 20480 % 3 is 2; the loop moves to 20481 (0), then 20482 (1) and
        // returns 20482. It takes at most pageCount - 1 steps.
        val targetPosition = targetItem % getPageCount()
        var circularStart = virtualCount / 2
        if (circularStart % getPageCount() == targetPosition) return circularStart
        while (circularStart % getPageCount() != targetPosition) circularStart += 1
        return circularStart
    }

    // ViewPager 当前索引转换为逻辑索引
    fun getCurrentRealIndex(): Int {
        if (getPageCount() == 0) return 0
        // Needs bindViewPager to have been called first. In linear mode currentItem is already
        // below the page count, so the modulo leaves it unchanged.
        return viewPager!!.currentItem % getPageCount()
    }


    fun getPageCount(): Int {
        return pages.size
    }

    fun addPage(view: View, index: Int) {
        // Adding a view that is already present moves it. The index is checked against the list
        // after the removal, and an out-of-range index appends.
        if (pages.contains(view)) {
            pages.remove(view)
        }
        if (index < 0 || index > pages.size) {
            pages.add(view)
        } else {
            pages.add(index, view)
        }
        notifyDataSetChanged()
    }

    fun removePage(view: View) {
        pages.remove(view)
        notifyDataSetChanged()
    }

}
