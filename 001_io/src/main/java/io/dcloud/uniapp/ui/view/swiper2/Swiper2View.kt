/*
 * Combines a ViewPager2 of child pages, a circle indicator and a timed autoplay into one swiper
 * view, and routes overflow clipping and touch handling through OverflowHost.OverflowHelper.
 * Children are kept by MainPagerAdapter, which also maps virtual pages to real ones in circular
 * mode. Two page-change callbacks drive reporting: one turns scroll events into change and
 * transition callbacks through TransitionAction, and the other restores the page after an
 * orientation change recorded by setVertical. Programmatic moves (autoplay, setCurrent) first open
 * a transition with requestTransition and then scroll through ViewPager2SlowScrollHelper, so the
 * idle state can close it with the final position.
 */
package io.dcloud.uniapp.ui.view.swiper2

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback
import io.dcloud.animation.BorderDrawable
import io.dcloud.animation.SwiperChangeListener
import io.dcloud.animation.SwiperTransitionListener
import io.dcloud.uniapp.ui.component.swiper.ViewPager2SlowScrollHelper
import io.dcloud.uniapp.ui.view.OverflowHost
import io.dcloud.uniapp.util.UniUtil
import java.lang.ref.WeakReference

/**
 * The circular constructor argument only seeds the adapter; setCircle switches it later through
 * posted helpers.
 */
@Suppress("DEPRECATION")
class Swiper2View(context: Context, circular: Boolean) :
    FrameLayout(context), OverflowHost {
    val mainViewPager: ViewPager2 = ViewPager2(context).apply { tag = "uni-x-swiperComponent" }
    var mainAdapter = MainPagerAdapter()
    private val indicator = SwiperCircleIndicator(context)
    private var autoPlaying = false
    /**
     * Message code handled by autoPlayHandler. Other codes fall through to the default handling.
     */
    val SCROLL_TO_NEXT = 1
    /**
     * Delay in milliseconds, both before the first autoplay step and between later steps.
     */
    var intervalTime = 3000L
    /**
     * Y of the last ACTION_DOWN, compared on each move to tell an upward drag from a downward one.
     */
    private var touchStartY: Float = 0.0f
    /**
     * Holds the transition in progress and is shared by the page callbacks, autoplay and
     * setCurrent.
     */
    var currentTranAction = TransitionAction()
    var scrollHelper = ViewPager2SlowScrollHelper(mainViewPager, 250)
    /**
     * Pager item to restore after an orientation change. -1 means nothing is pending.
     */
    var resetViewPager2Index = -1
    var swiperVertical: Boolean = false
    var changeListener: SwiperChangeListener? = null
    var transitionListener: SwiperTransitionListener? = null

    // Overflow support (via OverflowHost delegation)
    private var overflow: String = "hidden"
    /**
     * Overflow state is stored here but read and written by OverflowHost.OverflowHelper through
     * the accessor overrides below. The cached sizes start at -1.
     */
    private var overflowPath: Path? = null
    private var overflowRect: RectF? = null
    private var canOverflowVisible = false
    private var weakOverflowChildren: MutableList<WeakReference<ViewGroup>>? = null
    private var overflowPathCachedWidth: Float = -1f
    private var overflowPathCachedHeight: Float = -1f
    private var explicitOverflowHidden = false

    /**
     * Runs on the main thread and re-posts itself after each step, so autoplay continues until
     * removeCallbacksAndMessages clears the queue.
     */
    private val autoPlayHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == SCROLL_TO_NEXT) {
                autoScroll(this@Swiper2View)
                sendEmptyMessageDelayed(SCROLL_TO_NEXT, intervalTime)
            } else {
                super.handleMessage(msg)
            }
        }
    }

    init {
        mainViewPager.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        addView(mainViewPager)
        setRebound(true)
        // The adapter needs the pager before anything calls getCurrentRealPosition, which
        // dereferences it.
        mainAdapter.setViewPager(mainViewPager)
        mainAdapter.setCircular(circular)
        mainViewPager.adapter = mainAdapter
        addView(indicator)
        indicator.visibility = View.GONE
        
        // 注册第一个页面变化监听器 - 处理滑动逻辑
        mainViewPager.registerOnPageChangeCallback(object : OnPageChangeCallback() {
            private var selectedPosition = 0
            private var scrollState: Int = 0
            // Until the first scroll-state change, selections and scroll progress are not
            // reported, so positioning done before any scroll fires no listeners.
            private var scrollStarted = false
            private var settledPosition: Int = 0
            private var userTouch = false
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                // 当前页面滚动的时候才去判断是否回调
                if (scrollStarted && currentTranAction.pending) {
                    currentTranAction.dispatchTransitionProgress(
                        position, positionOffset, mainViewPager, transitionListener
                    )
                }
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                selectedPosition = position
                // 当前页面滚动的时候才去判断是否回调
                if (scrollStarted && changeListener != null) {
                    // The real index is the pager's current item modulo the view count, so
                    // circular mode reports a value in 0..count-1. The source is "touch" when a
                    // drag started the move.
                    val currentReelPosition = mainAdapter.getCurrentRealPosition()
                    changeListener?.onChange(currentReelPosition, if (userTouch) "touch" else "autoplay")
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                scrollState = state
                scrollStarted = true
                when (state) {
                    // On settling, any pending transition ends. Circular mode reports the real
                    // index, and linear mode reports the selected page, which is already real.
                    ViewPager2.SCROLL_STATE_IDLE -> {
                        userTouch = false
                        // offset和positionOffsetPixels为0时候表示完全来到了真正位置
                        if (mainAdapter.isCircular()) {
                            val currentPosition = mainAdapter.getCurrentRealPosition()
                            currentTranAction.completeTransition(currentPosition, transitionListener)
                        } else {
                            currentTranAction.completeTransition(selectedPosition, transitionListener)
                        }
                        if (selectedPosition != settledPosition) {
                            settledPosition = selectedPosition
                        }
                    }

                    ViewPager2.SCROLL_STATE_DRAGGING -> {
                        // Not forced, so a transition already pending from autoplay or setCurrent
                        // keeps its start page and source.
                        currentTranAction.requestTransition(selectedPosition, false,"touch")
                        userTouch = true
                    }
                }
            }
        })
        
        // 注册第二个页面变化监听器 - 处理 viewPager2Index 重置
        mainViewPager.registerOnPageChangeCallback(object : OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // A positive pending index that differs from the newly selected page is re-applied
                // in a posted task. When the selection matches, the pending index is only cleared.
                if (resetViewPager2Index > 0 && resetViewPager2Index != position) {
                    // 有些时候，改变横竖需要重置状态，如果下次重置状态并没有回调目标index，则手动进行状态重置
                    mainViewPager.post({ resetMainPage(this@Swiper2View) })
                } else if (resetViewPager2Index == position) {
                    resetViewPager2Index = -1
                }
            }
        })
        
        resetViewPager2Index = -1
        overflow = "hidden"
        overflowPathCachedWidth = -1f
        overflowPathCachedHeight = -1f
    }

    /**
     * Does nothing with one page. In circular mode, or before the last linear page, it advances
     * one item through the slow scroll helper and passes smooth only when there are fewer than 3
     * real pages. On the last linear page during autoplay it returns to page 0.
     */
    private fun scrollToNext() {
        val currentRealPosition = mainAdapter.getCurrentRealPosition()
        val realCount = mainAdapter.getRealCount()
        if (realCount != 1) {
            if (mainAdapter.isCircular() || currentRealPosition != realCount - 1) {
                val currentItem = mainViewPager.currentItem
                currentTranAction.requestTransition(currentItem, false,"autoplay")
                val isSmooth = realCount < 3
                scrollHelper.scrollToItem(currentItem + 1, isSmooth)
            } else if (autoPlaying) {
                mainViewPager.setCurrentItem(0)
            }
        }
    }

    /**
     * Only a vertical, non-circular pager gets special handling: a drag up on the last page, or
     * down on the first, is taken from the pager, which then receives ACTION_CANCEL. Every other
     * move follows the default path.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            touchStartY = ev.y
        } else if (ev?.action == MotionEvent.ACTION_MOVE) {
            // 纵向且未循环时特殊处理，末项上滑或首项下滑则拦截，其他滑动放开
            if (mainViewPager.orientation == ViewPager2.ORIENTATION_VERTICAL && !mainAdapter.isCircular()) {
                if (mainViewPager.currentItem == mainAdapter.itemCount - 1) {
                    if (ev.y < touchStartY) {
                        return true
                    }
                } else if (mainViewPager.currentItem == 0) {
                    if (ev.y > touchStartY) {
                        return true
                    }
                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    fun addChildView(view: View, index: Int) {
        mainAdapter.insertView(view, index)
    }

    fun removeChildView(view: View) {
        mainAdapter.removeView2(view)
    }

    /**
     * Docks the indicator as a strip along the right edge when vertical or the bottom edge when
     * horizontal, sized and inset through UniUtil.value2px, then shows it.
     */
    fun layoutIndicator() {
        indicator.setViewPager(mainViewPager)
        indicator.setRadius(UniUtil.value2px(8) / 2)
        if (mainViewPager.orientation == ViewPager2.ORIENTATION_VERTICAL) {
            val layoutParams = FrameLayout.LayoutParams(
                UniUtil.value2px(10).toInt(),
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            layoutParams.gravity = Gravity.RIGHT
            layoutParams.rightMargin = UniUtil.value2px(10).toInt()
            indicator.setVertical(true)
            indicator.layoutParams = layoutParams
        } else {
            val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                UniUtil.value2px(10).toInt()
            )
            layoutParams.gravity = Gravity.BOTTOM
            layoutParams.bottomMargin = UniUtil.value2px(10).toInt()
            indicator.setVertical(false)
            indicator.layoutParams = layoutParams
        }
        indicator.visibility = View.VISIBLE
    }

    /**
     * Re-docks the indicator only if it is visible, for example after the orientation changes. A
     * hidden indicator stays hidden.
     */
    fun updateIndicator() {
        if (indicator.visibility == View.VISIBLE) {
            hideIndicator()
            layoutIndicator()
        }
    }

    override fun hideIndicator() {
        indicator.visibility = View.GONE
    }

    /**
     * The pager's first child is its internal RecyclerView, which does the actual overscrolling.
     * The mode is therefore applied there too, and the glow factory is installed only when rebound
     * is on.
     */
    fun setRebound(rebound: Boolean) {
        if (rebound) {
            mainViewPager.overScrollMode = View.OVER_SCROLL_ALWAYS
            mainViewPager.getChildAt(0).let { child ->
                if (child is RecyclerView) {
                    child.overScrollMode = View.OVER_SCROLL_ALWAYS
                    child.edgeEffectFactory = GlowingEdgeEffectFactory()
                }
            }
        } else {
            mainViewPager.overScrollMode = View.OVER_SCROLL_NEVER
            mainViewPager.getChildAt(0).let { child ->
                if (child is RecyclerView) {
                    child.overScrollMode = View.OVER_SCROLL_NEVER
                }
            }
        }
    }

    /**
     * Posted so the switch runs after pending pager work. The companion helpers remap the current
     * item between real and virtual numbering.
     */
    fun setCircle(circular: Boolean) {
        if (circular) {
            mainViewPager.post { refreshCircular(this, circular) }
        } else {
            mainViewPager.post { refreshLinear(this, circular) }
        }
    }

    fun setVertical(vertical: Boolean) {
        val currentOrientation = mainViewPager.orientation
        if ((vertical && currentOrientation == ViewPager2.ORIENTATION_VERTICAL) || (!vertical && currentOrientation == ViewPager2.ORIENTATION_HORIZONTAL)) {
            return
        }
        // Saved before the orientation changes so the second page callback can put the pager back
        // on this item.
        resetViewPager2Index = mainViewPager.currentItem
        if (vertical) {
            swiperVertical = true
            mainViewPager.orientation = ViewPager2.ORIENTATION_VERTICAL
        } else {
            swiperVertical = false
            mainViewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        }
    }

    fun startAutoPlay() {
        autoPlaying = true
        // Clearing the queue first keeps repeated calls from stacking several timer chains.
        autoPlayHandler.removeCallbacksAndMessages(null)
        autoPlayHandler.sendEmptyMessageDelayed(SCROLL_TO_NEXT, intervalTime)
    }

    fun stopAutoPlay() {
        autoPlaying = false
        autoPlayHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Circular mode compares and targets real positions and converts the target with toLoopIndex.
     * For example, with 3 views, current item 20482 (real 1) and current 0, it scrolls to 20481.
     * Linear mode compares and targets pager items directly. In both cases a transition is opened
     * first so the idle callback can close it.
     */
    fun setCurrent(current: Int) {
        if (mainAdapter.isCircular()) {
            // 检查当前的实际位置是否和目标值已经一致
            if (mainAdapter.getCurrentRealPosition() != current) {
                currentTranAction.requestTransition(mainViewPager.currentItem, false,"autoplay")
                val targetCurrent = mainAdapter.toLoopIndex(current)
                if (mainViewPager.orientation == ViewPager2.ORIENTATION_VERTICAL) {
                    scrollHelper.scrollToItem(targetCurrent)
                } else {
                    scrollHelper.scrollToItem(targetCurrent)
                }
            }
        } else if (mainViewPager.currentItem != current) {
            currentTranAction.requestTransition(mainViewPager.currentItem, false,"autoplay")
            if (mainViewPager.orientation == ViewPager2.ORIENTATION_VERTICAL) {
                scrollHelper.scrollToItem(current)
            } else {
                scrollHelper.scrollToItem(current)
            }
        }
    }

    fun setSwiperChangeListener(listener: SwiperChangeListener) {
        changeListener = listener
    }

    fun setSwiperTransitionListener(listener: SwiperTransitionListener) {
        transitionListener = listener
    }

    override fun setUserInputBlocked(userInput: Boolean) {
        // The parameter means blocked, so it is inverted for ViewPager2.
        mainViewPager.isUserInputEnabled = !userInput
    }

    fun setIndicatorColor(indicatorColor: Int) {
        indicator.setPageColor(indicatorColor)
        // forceLayout plus requestLayout makes the indicator measure and lay out again after the
        // color change.
        indicator.forceLayout()
        indicator.requestLayout()
    }

    fun setIndicatorActiveColor(activeColor: Int) {
        indicator.setFillColor(activeColor)
        indicator.forceLayout()
        indicator.requestLayout()
    }

    /**
     * The duration goes to the slow scroll helper, which performs the programmatic page scrolls.
     */
    fun setDuration(duration: Int) {
        // 自行实现滚动效果
        scrollHelper.setDuration(duration)
    }

    override fun release() {
        stopAutoPlay()
    }

    override fun getOverflow(): String = overflow
    override fun setOverflow(value: String) {
        // A value the helper judges unchanged is ignored.
        if (shouldSkipOverflow(value)) return
        overflow = value
        OverflowHost.OverflowHelper.applyOverflow(this, getOverflow())
    }

    override fun getOverflowPath(): Path? = overflowPath
    override fun setOverflowPath(path: Path?) {
        overflowPath = path
    }

    override fun getOverflowRect(): RectF? = overflowRect
    override fun setOverflowRect(rect: RectF?) {
        overflowRect = rect
    }

    override fun getCanOverflowVisible(): Boolean = canOverflowVisible
    override fun setCanOverflowVisible(visible: Boolean) {
        canOverflowVisible = visible
    }

    override fun getWeakOverflowChildren(): MutableList<WeakReference<ViewGroup>>? = weakOverflowChildren
    override fun setWeakOverflowChildren(children: MutableList<WeakReference<ViewGroup>>?) {
        weakOverflowChildren = children
    }

    override fun getOverflowPathCachedWidth(): Float = overflowPathCachedWidth
    override fun setOverflowPathCachedWidth(width: Float) {
        overflowPathCachedWidth = width
    }

    override fun getOverflowPathCachedHeight(): Float = overflowPathCachedHeight
    override fun setOverflowPathCachedHeight(height: Float) {
        overflowPathCachedHeight = height
    }

    override fun isExplicitOverflowHidden(): Boolean = explicitOverflowHidden
    override fun setExplicitOverflowHidden(hidden: Boolean) {
        explicitOverflowHidden = hidden
    }

    override fun getImplView(): ViewGroup = this

    override fun dispatchDraw(canvas: Canvas) {
        // The clip is applied before the children draw, so it bounds them.
        drawOverflow(canvas)
        super.dispatchDraw(canvas)
    }

    override fun updateOverflow(overflowValue: String?, visible: Boolean, view: ViewGroup?) {
        OverflowHost.OverflowHelper.applyOverflow(this, overflowValue, visible, view)
    }

    override fun updateOverflowChildren(view: ViewGroup?, removTransformParent: Boolean): OverflowHost.OverflowChildrenUpdateResult {
        return OverflowHost.OverflowHelper.updateOverflowChildren2(this, view, removTransformParent)
    }

    override fun invalidateOverflowPath() {
        OverflowHost.OverflowHelper.resetOverflowPath(this)
    }

    override fun cleanupOverflowChildren(): Boolean {
        return OverflowHost.OverflowHelper.hasOverflowChildren(this)
    }

    override fun needsVisibleOverflow(): Boolean {
        return OverflowHost.OverflowHelper.canShowOverflow(this)
    }

    override fun shouldSyncOverflowChain(): Boolean {
        return OverflowHost.OverflowHelper.isOverflowVisible(this)
    }

    override fun shouldSkipOverflow(overflowValue: String?): Boolean {
        return OverflowHost.OverflowHelper.isOverflowUnchanged(this, overflowValue)
    }

    override fun syncOverflowChain() {
        OverflowHost.OverflowHelper.updateClipping(this)
    }

    override fun dispatchSubViews(receiver: MotionEvent?): Boolean {
        return OverflowHost.OverflowHelper.dispatchOverflowTouch(this, receiver)
    }

    override fun computeAndClipOverflowPath(canvas: Canvas, borderDrawable: BorderDrawable, scrollX: Float, scrollY: Float) {
        OverflowHost.OverflowHelper.clipOverflowPath(this, canvas, borderDrawable, scrollX, scrollY)
    }

    override fun drawOverflow(canvas: Canvas) {
        OverflowHost.OverflowHelper.applyOverflowClip(this, canvas)
    }

    override fun dispatchOverflowTouchEvent(event: MotionEvent?): Boolean {
        return OverflowHost.OverflowHelper.dispatchTouchEventToSubViews(this, event)
    }

    override fun transformTouchEvent(event: MotionEvent?, child: View?): MotionEvent? {
        return OverflowHost.OverflowHelper.transformTouchEventForView(this, event, child)
    }

    override fun isTouchInView(view: View?, x: Int, y: Int): Boolean {
        return OverflowHost.OverflowHelper.isPointInView(this, view, x, y)
    }

    override fun consumeTouchEvent(event: MotionEvent?): Boolean {
        return OverflowHost.OverflowHelper.dispatchTouchEventToOverflowChildren(this, event)
    }

    /**
     * Tracks one transition: the pager item where it started, whether it is still open and what
     * caused it.
     */
    class TransitionAction {
        var pending = false
            private set
        private var index = 0
        private var offset = 0f
        private var source = ""
        fun requestTransition(newIndex: Int, force: Boolean, source: String) {
            // An open transition is kept unless force is set. Every call in this class passes
            // false.
            if (pending && !force) {
                return
            }
            index = newIndex
            pending = true
            offset = 0f
            this.source = source
        }

        /**
         * Ends the transition at most once. A later idle state without a new request reports
         * nothing.
         */
        fun completeTransition(position: Int, listener: SwiperTransitionListener?) {
            if (pending) {
                pending = false
                listener?.onTransitionEnd(position, source)
            }
        }

        fun dispatchTransitionProgress(
            position: Int, positionOffset: Float, pager: ViewPager2, callback: SwiperTransitionListener?
        ) {
            // The offset is measured from the start item, in pixels along the pager's axis.
            // Starting at 5, position 5 with offset 0.25 on a 400 px wide pager gives 100, and
            // position 4 with offset 0.75 gives -100.
            val relativeItem = position - index
            if (pager.orientation == ViewPager2.ORIENTATION_HORIZONTAL) {
                val offsetX = (relativeItem.toDouble() + positionOffset) * pager.width
                callback?.onTransition(offsetX.toFloat(), 0f)
            } else {
                val offsetY = (relativeItem.toDouble() + positionOffset) * pager.height
                callback?.onTransition(0f, offsetY.toFloat())
            }
        }
    }

    companion object {
        /**
         * Jumps to the saved item without animation, then clears the pending index.
         */
        private fun resetMainPage(view: Swiper2View) {
            view.mainViewPager.setCurrentItem(view.resetViewPager2Index, false)
            view.resetViewPager2Index = -1
        }

        /**
         * The flag is set first so getItemCount already reports the virtual count when the pager
         * is positioned. For example, real item 1 of 3 becomes 20482.
         */
        private fun refreshCircular(view: Swiper2View, circular: Boolean) {
            view.mainAdapter.setCircular(circular)
            val currentItem = view.mainViewPager.currentItem
            val newCurrentItem = view.mainAdapter.toLoopIndex(currentItem)
            view.mainViewPager.setCurrentItem(newCurrentItem, false)
            view.mainAdapter.notifyDataSetChanged()
        }

        /**
         * Maps the virtual item back to its real index before the count drops to the real size.
         * For example, 20482 with 3 views becomes 1.
         */
        private fun refreshLinear(view: Swiper2View, circular: Boolean) {
            view.mainAdapter.setCircular(circular)
            val currentRealPosition = view.mainAdapter.getCurrentRealPosition()
            view.mainViewPager.setCurrentItem(currentRealPosition, false)
            view.mainAdapter.notifyDataSetChanged()
        }

        /**
         * Called from autoPlayHandler on each tick.
         */
        private fun autoScroll(view: Swiper2View) {
            view.scrollToNext()
        }
    }
}
