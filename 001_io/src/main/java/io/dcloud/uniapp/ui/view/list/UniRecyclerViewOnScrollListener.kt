/*
 * Turns a RecyclerView's scroll callbacks into scroll, reached-start, reached-end and stopped
 * events for a ScrollListener. Each onScrolled call reads the list's content offsets and checks
 * them against two thresholds. It fires onScrollToUpper when the list scrolls back within
 * upperThreshold of the start. It fires onScrollToLower when the list scrolls forward past content
 * range minus viewport minus bottomOffset, and then calls onScrollChanged. Two flags,
 * upperTriggered and lowerArmed, latch these events so each one fires once per approach.
 */
package io.dcloud.uniapp.ui.view.list

import androidx.recyclerview.widget.CustomLinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import io.dcloud.transition.ScrollListener
import io.dcloud.uniapp.util.UniUtil

import java.lang.ref.WeakReference

/**
 * [Description]
 * RecyclerView 的滚动监听，向监听者分发滚动、触顶、触底和停止滚动事件。
 */
class UniRecyclerViewOnScrollListener(
    listener: ScrollListener) : RecyclerView.OnScrollListener() {

    /**
     * Held weakly, so this scroll listener does not keep the ScrollListener alive; every callback
     * exits quietly once it has been collected.
     */
    private val listenerRef: WeakReference<ScrollListener> = WeakReference(listener)

    //上拉滚动的上阈值
    private var upperThreshold: Float = UniUtil.value2px(50)

    //下拉滚动的下阈值
    private var bottomOffset: Float = UniUtil.value2px(50)

    //是否允许触发 onScrollToUpper 'left' ,"top"
    private var upperTriggered = false

    //是否允许触发 onScrollToLower
    private var lowerArmed = true

    /**
     * Cached content offsets, refreshed from the list on each onScrolled before any threshold
     * check.
     */
    private var offsetX = 0

    private var offsetY = 0

    //纵向下拉极限值
    private var verticalLowerLimit = 0f

    //横向下拉极限值
    private var horizontalLowerLimit = 0f

    /**
     * Content scroll range seen on the last forward scroll; when it changes (for example after
     * more items load), the reached-end event is armed again.
     */
    private var lastScrollRange = 0


    /**
     * Compared directly against the content offsets, so it must be in the same pixel units that
     * getContentOffsetX/Y return.
     */
    fun setUpperThreshold(upperThreshold: Float) {
        this.upperThreshold = upperThreshold
    }

    /**
     * Distance before the true end at which onScrollToLower fires; it shrinks the lower limit
     * computed on each forward scroll.
     */
    fun setBottomOffset(lowerThreshold: Float) {
        this.bottomOffset = lowerThreshold
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        val scrollContainerHost = this.listenerRef.get()
        // Only ListComponent lists can report their offsets, so the stopped event is sent only for
        // them and only on the transition to idle.
        if (newState == RecyclerView.SCROLL_STATE_IDLE && scrollContainerHost != null && recyclerView is ListComponent) {
            scrollContainerHost.onScrollStopped(
                recyclerView,
                recyclerView.getContentOffsetX(), recyclerView.getContentOffsetY()
            )
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        if (recyclerView !is ListComponent) {
            return
        }
        if (!recyclerView.isScrollEventEnabled()) {
            return
        }
        offsetX = recyclerView.getContentOffsetX()
        offsetY = recyclerView.getContentOffsetY()
        // A callback with zero offsets and zero deltas carries no movement, so it is dropped and
        // onScrollChanged is not sent either.
        if (offsetY == 0 && offsetX == 0 && dx == 0 && dy == 0) {
            return
        }
        // 0 is RecyclerView.HORIZONTAL; the list's own orientation, not the delta, picks which
        // axis is checked.
        val isH = recyclerView.getOrientation() == 0
        val uniNvueListListener =
            this.listenerRef.get()
        val manager = recyclerView.layoutManager
        // Unsupported layout managers and a collected listener get no events at all, including
        // onScrollChanged.
        if (uniNvueListListener == null || (!(manager is CustomLinearLayoutManager) && !(manager is StaggeredGridLayoutManager))) {
            return
        }

        if (isH) {
            if (dx < 0) { //向左滚动
                //start 向左滚动时，判断事件下发

                if (upperTriggered) {
                    // Fires only if a forward scroll first moved past the threshold, and clears
                    // the flag so it cannot fire again until the list scrolls past the threshold
                    // once more.
                    if (offsetX <= upperThreshold) {
                        //左上拉滚动事件onScrollUpper left
                        upperTriggered = false
                        uniNvueListListener.onScrollToUpper(
                            recyclerView,
                            offsetX,
                            offsetY,
                            SCROLL_LEFT
                        )
                    }
                }

                //横坐标小于横向下拉极限值时 恢复允许下发触底事件
                if (offsetX < horizontalLowerLimit) lowerArmed = true
            } else if (dx > 0) { //向右滚动，判断事件下发

                //横向滚动范围变化时更新 lastScrollRange
                val scrollRange = recyclerView.computeHorizontalScrollRange()
                // The latch is reset before the limit check below, so new content makes the end
                // reachable again in the same callback.
                if (lastScrollRange != scrollRange) {
                    //如果极限值被更新，允许触发底部滚动事件
                    lastScrollRange = scrollRange
                    lowerArmed = true
                }

                if (offsetX > upperThreshold) {
                    upperTriggered = true
                }

                // Example: range 3000, width 1000, bottomOffset 50 gives 1950; offsetX 1960 fires
                // onScrollToLower once, and scrolling back below 1950 re-arms it.
                horizontalLowerLimit = scrollRange - recyclerView.width - bottomOffset

                //判断横向滚动 >  滚动极限值 && 允许触发底部滚动 && 极限值大于0
                if (horizontalLowerLimit > 0 && (offsetX > horizontalLowerLimit) && lowerArmed) {
                    lowerArmed = false
                    //下拉滚动
                    uniNvueListListener.onScrollToLower(
                        recyclerView,
                        offsetX,
                        offsetY,
                        SCROLL_RIGHT
                    )
                }
                //向右滚动end
            }
        } else {
            if (dy < 0) {
                //上拉滚动
                if (upperTriggered) {
                    if (offsetY <= upperThreshold) {
                        upperTriggered = false
                        uniNvueListListener.onScrollToUpper(
                            recyclerView,
                            offsetX,
                            offsetY,
                            SCROLL_TOP
                        )
                    }
                }
                //纵坐标小于纵向下拉极限值时 恢复允许下发触底事件
                if (offsetY < verticalLowerLimit) lowerArmed = true
            } else {
                if (dy > 0) {
                    val contentHeight = recyclerView.computeVerticalScrollRange()
                    if (lastScrollRange != contentHeight) {
                        lastScrollRange = contentHeight
                        lowerArmed = true
                    }
                    if (offsetY > upperThreshold) {
                        upperTriggered = true
                    }

                    // Same rule vertically: height 3000 with a 1000 viewport and a 50 offset gives
                    // a limit of 1950. A limit of 0 or less means the content barely overflows,
                    // and the end event is then suppressed.
                    verticalLowerLimit = (contentHeight
                            - recyclerView.height) - bottomOffset
                    if (verticalLowerLimit > 0 && (offsetY > verticalLowerLimit) && lowerArmed) {
                        lowerArmed = false
                        uniNvueListListener.onScrollToLower(
                            recyclerView,
                            offsetX,
                            offsetY,
                            SCROLL_BOTTOM
                        )
                    }
                }
            }
        }
        // Sent after any upper or lower event, for every movement that passed the early returns.
        uniNvueListListener.onScrollChanged(recyclerView, offsetX, offsetY, dx, dy)
    }

    /**
     * Direction strings passed with the reached-start and reached-end events.
     */
    companion object {
        private val SCROLL_TOP: String = "top"
        private val SCROLL_BOTTOM: String = "bottom"

        private val SCROLL_LEFT: String = "left"
        private val SCROLL_RIGHT: String = "right"
    }
}
