/*
 * Wraps a ViewPager2 fed by MainPagerAdapter, plus a SwiperCircleIndicator, into a swiper with
 * autoplay, programmatic selection, orientation and circular switching, rebound and overflow
 * clipping. Programmatic moves go through ViewPager2SlowScrollHelper. Each move is recorded in a
 * TransitionAction: it is started before the scroll, fed offsets from onPageScrolled, and finished
 * when the pager goes idle, which reports to transitionListener. Page selection is reported to
 * changeListener with a "touch" or "autoplay" source. Autoplay is a main-looper Handler message
 * that reposts itself every intervalTime until stopAutoplay clears it.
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
import io.dcloud.transition.IntStringListener
import io.dcloud.transition.ScrollAndMessageListener
import io.dcloud.uniapp.ui.component.swiper.ViewPager2SlowScrollHelper
import io.dcloud.uniapp.ui.view.OverflowView
import io.dcloud.uniapp.util.UniUtil
import java.lang.ref.WeakReference

class Swiper2View(context: Context, circular: Boolean) : FrameLayout(context),
    OverflowView, SwiperScrollFrame {

    val mainViewPager = ViewPager2(context)

    var mainAdapter = MainPagerAdapter()

    /**
     * Stays GONE until configureIndicator makes it visible.
     */
    private val indicator = SwiperCircleIndicator(context)

    /**
     * Set only by startAutoplay and stopAutoplay; read only for the linear wrap-around in
     * throttleScrollToNext.
     */
    private var running = false
    val SCROLL_TO_NEXT = 1
    var intervalTime: Long = 3000L
    /**
     * Each SCROLL_TO_NEXT moves one page and queues the next message. intervalTime is read at each
     * repost, so a change applies from the next tick.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == SCROLL_TO_NEXT) {
                throttleScrollToNext()
                sendEmptyMessageDelayed(SCROLL_TO_NEXT,  intervalTime)
            } else {
                super.handleMessage(msg)
            }
        }
    }

    /**
     * Recorded on ACTION_DOWN and compared on ACTION_MOVE to tell drag direction.
     */
    private  var lastTouchY = 0f


    /**
     * Tracks one move in progress: the virtual position it started from, whether it is active, and
     * the source label reported when it ends.
     */
    class TransitionAction {
        var position: Int = 0
        var offset: Float = 0f
        var active = false
        var source = ""

        fun isActive(): Boolean {
            return active
        }

        /**
         * A non-forced start is ignored while a move is active, so a drag that begins mid-autoplay
         * keeps the autoplay start position and source.
         */
        fun start(position: Int, force: Boolean, source: String) {
            if (!force && active) {
                return
            }
            this.position = position
            this.active = true
            this.offset = 0.0f
            this.source = source
        }

        /**
         * Reports at most once per start; the position passed in is reported, not the stored start
         * position.
         */
        fun finish(position: Int, transitionListener: ScrollAndMessageListener?) {
            if (!this.active) {
                return
            }
            this.active = false
            transitionListener?.onMessage(position, source)
        }

        /**
         * Turns the pager callback into a pixel distance from the start. Starting at 5, a callback
         * of position 6 with offset 0.25 on a 1000 px wide pager gives (1 + 0.25) * 1000 = 1250 on
         * x; vertical uses height on y.
         */
        fun dispatchScroll(position: Int, offset: Float, viewPager: ViewPager2, transitionListener: ScrollAndMessageListener?) {
            val offsetPosition: Int = position - this.position
            if (viewPager.orientation == ViewPager2.ORIENTATION_HORIZONTAL) {
                transitionListener?.onScroll(((offsetPosition.toDouble() + offset) * viewPager.width).toFloat(), 0f)
            } else {
                transitionListener?.onScroll(0f, ((offsetPosition.toDouble() + offset) * viewPager.height).toFloat())
            }
        }
    }

    var currentTranAction = TransitionAction()
    var scrollHelper: ViewPager2SlowScrollHelper

    /**
     * -1 means nothing to restore; setVertical stores the current item here for the second page
     * callback.
     */
    var resetViewPager2Index = -1
    var swiperVertical: Boolean = false

    var changeListener: IntStringListener? = null

    var transitionListener: ScrollAndMessageListener? = null

    init {
        mainViewPager.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        scrollHelper = ViewPager2SlowScrollHelper(mainViewPager, 250)
        addView(mainViewPager)

        // 初始化回弹状态
        setRebound(true)

        // Must precede any getCurrentRealIndex call, which dereferences the bound pager with !!.
        mainAdapter.bindViewPager(mainViewPager)
        // Set before the adapter is attached, so the first item count already reflects the mode.
        mainAdapter.circular = circular
        mainViewPager.adapter = mainAdapter
        addView(indicator)
        indicator.visibility = GONE

        mainViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            var userDragging = false
            var stateChanged: Boolean = false
            var scrollState: Int = 0
            var settledPosition: Int = 0
            var selectedPosition: Int = 0

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                // stateChanged stays false until the first scroll-state change, so callbacks from
                // the initial layout are not reported.
                if (stateChanged && currentTranAction.isActive()) {
                    // 如果当前有过渡动作，则更新过渡动作的偏移量
                    currentTranAction.dispatchScroll(position, positionOffset, mainViewPager,transitionListener)
                }
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                selectedPosition = position
                // userDragging is true only for a real finger drag; moves by the slow-scroll
                // helper and setCurrent are reported as "autoplay".
                if (stateChanged && changeListener != null) {
                    val circleChange = mainAdapter.getCurrentRealIndex()
                    val source =  if (userDragging) "touch"
                    else "autoplay"
                    changeListener?.onMessage(circleChange, source)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                scrollState = state
                stateChanged = true
                when (state) {
                    ViewPager2.SCROLL_STATE_DRAGGING -> {
                        // state=1, 用户开始手动拖动页面
                        // 开始过渡动作,当前状态页面的 position
                        currentTranAction.start(selectedPosition, false, "touch")
                        // 标记用户正在拖动 (a fake drag is autoplay or setCurrent moving the pages)
                        userDragging = !mainViewPager.isFakeDragging
                    }
                    ViewPager2.SCROLL_STATE_SETTLING -> {
                        // 页面正在自动滚动到最终位置
                    }
                    // Idle ends the move: in circular mode the real page index is reported, while
                    // in linear mode selectedPosition already is the page index.
                    ViewPager2.SCROLL_STATE_IDLE -> {
                        // 页面处于空闲状态
                        userDragging = false
                        // 判断是否是循环模式
                        if (mainAdapter.circular) {
                            // 循环模式下，使用循环索引作为 position
                            val circleChange = mainAdapter.getCurrentRealIndex()
                            currentTranAction.finish(circleChange, transitionListener)
                        } else {
                            // 非循环模式下，使用当前页面索引作为 position
                            currentTranAction.finish(selectedPosition, transitionListener)
                        }
                        if (selectedPosition != settledPosition) {
                            settledPosition = selectedPosition
                        }
                    }
                }
            }
        })

        // Restores the item saved by setVertical once the orientation change selects a different
        // page. The jump is posted so it runs after this callback returns, and the marker is
        // cleared either way.
        mainViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                if (resetViewPager2Index > 0) {
                    if (resetViewPager2Index == position) {
                        resetViewPager2Index = -1
                        return
                    }
                    mainViewPager.post {
                        // 页面设置索引
                        mainViewPager.setCurrentItem(resetViewPager2Index, false)
                        resetViewPager2Index = -1
                    }
                }
            }
        })
    }

    /**
     * In linear mode on the last page, autoplay jumps back to page 0 only while running, without
     * starting a transition. Otherwise it starts an autoplay transition at the current virtual
     * item and slow-scrolls one step forward.
     */
    private fun throttleScrollToNext() {
        val currentRealIndex = mainAdapter.getCurrentRealIndex()
        val count = mainAdapter.getPageCount()
        if (!mainAdapter.circular && currentRealIndex == count - 1) {
            if (running) {
                mainViewPager.setCurrentItem(0)
            }
            return
        }
        val position = mainViewPager.currentItem
        currentTranAction.start(position, false, "autoplay")
        scrollHelper.smoothScrollTo( position + 1)
    }

    /**
     * For a vertical, linear swiper, a move past either end (finger up on the last page, down on
     * the first) is intercepted, so the pager does not receive that drag. In linear mode itemCount
     * equals the page count.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (ev != null && ev.action == MotionEvent.ACTION_DOWN) {
            lastTouchY = ev.y
        } else if (ev != null && ev.action == MotionEvent.ACTION_MOVE
            && mainViewPager.orientation == ViewPager2.ORIENTATION_VERTICAL
            && !mainAdapter.circular
        ) {
            // 当前滑动到底部的情况
            if (mainViewPager.currentItem == mainAdapter.itemCount - 1) {
                if (ev.y < lastTouchY) {
                    return true
                }
            } else if (mainViewPager.currentItem == 0 && ev.y > lastTouchY) {
                return true
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    fun addPageView(
        view: View,
        index: Int,
    ) {
        mainAdapter.addPage(view, index)
    }

    fun removePageView(view: View) {
        mainAdapter.removePage(view)
    }

    /**
     * Rebuilds the indicator only if it is showing, so a hidden indicator stays hidden.
     */
    fun updateIndicator() {
        if (indicator.visibility == View.VISIBLE) {
            hideIndicator()
            configureIndicator()
        }
    }

    /**
     * Reads the orientation at call time. A vertical pager gets a strip 10 units wide on the right
     * edge; a horizontal one gets a strip 10 units tall along the bottom. The dot radius is half
     * of 8 units.
     */
    override fun configureIndicator() {
        indicator.setViewPager(mainViewPager)
        indicator.radius = (UniUtil.value2px(8) / 2)
        if (mainViewPager.orientation == ViewPager2.ORIENTATION_VERTICAL) {
            indicator.layoutParams = LayoutParams(
                UniUtil.value2px(10).toInt(), ViewGroup.LayoutParams.MATCH_PARENT
            ).apply {
                gravity = Gravity.RIGHT
                rightMargin = UniUtil.value2px(10).toInt()
                indicator.vertical = true
            }
        } else {
            indicator.layoutParams = LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, UniUtil.value2px(10).toInt()
            ).apply {
                gravity = Gravity.BOTTOM
                bottomMargin = UniUtil.value2px(10).toInt()
                indicator.vertical = false
            }
        }
        indicator.visibility = View.VISIBLE
    }

    override fun hideIndicator() {
        indicator.visibility = View.GONE
    }

    // 设置回弹状态
    fun setRebound(rebound: Boolean) {
        // Turning rebound off disables over-scroll but leaves the custom edge-effect factory
        // installed.
        if (rebound) {
            // 开启回弹
            mainViewPager.overScrollMode = View.OVER_SCROLL_ALWAYS
            // 获取内部的 RecyclerView 并设置
            val recyclerView = mainViewPager.getChildAt(0)
            if (recyclerView is RecyclerView) {
                recyclerView.overScrollMode = View.OVER_SCROLL_ALWAYS
                // 使用自定义边缘效果工厂
                recyclerView.edgeEffectFactory = GlowingEdgeEffectFactory()
            }
        } else {
            // 关闭回弹
            mainViewPager.overScrollMode = View.OVER_SCROLL_NEVER
            // 同步禁用 RecyclerView 的回弹
            val recyclerView = mainViewPager.getChildAt(0)
            if (recyclerView is RecyclerView) {
                recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
            }
        }
    }

    /**
     * The switch is posted to the pager's queue. Both modes stop the helper and re-seat the
     * current item without animation.
     */
    fun setCircle(
        circular: Boolean,
    ) {
        if (circular) {
            mainViewPager.post {
                applyCircularMode(this, circular)
            }
        } else {
            mainViewPager.post {
                applyLinearMode(this, circular)
            }
        }
    }

    /**
     * Does nothing if the orientation already matches. Otherwise it saves the current item first,
     * so the restore callback can return to it after the switch.
     */
    fun setVertical(vertical: Boolean) {
        val currentType = mainViewPager.orientation
        if ((vertical && currentType != ViewPager2.ORIENTATION_VERTICAL)
            || (!vertical && currentType != ViewPager2.ORIENTATION_HORIZONTAL)
        ) {
            // 获取当前索引
            resetViewPager2Index = mainViewPager.currentItem

            if (vertical) {
                swiperVertical = true
                mainViewPager.orientation = ViewPager2.ORIENTATION_VERTICAL
            } else {
                swiperVertical = false
                mainViewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
            }
        }
    }

    /**
     * Pending messages are cleared first, so repeated starts do not run parallel loops.
     */
    fun startAutoplay() {
        running = true
        handler.removeCallbacksAndMessages(null)
        handler.sendEmptyMessageDelayed(SCROLL_TO_NEXT, intervalTime)
    }

    fun stopAutoplay() {
        running = false
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * In circular mode the real index is compared, and the target is the position near the middle
     * of the virtual range, not the nearest one. With 3 pages and target 1, it scrolls to 20482
     * from wherever the pager is. In linear mode the raw item is compared and scrolled to.
     */
    fun setCurrent(current: Int) {
        if (mainAdapter.circular) {
            if (mainAdapter.getCurrentRealIndex() != current) {
                currentTranAction.start(mainViewPager.currentItem, false, "autoplay")
                val circularValue = mainAdapter.toCircularIndex(current)
                if (mainViewPager.orientation == ViewPager2.ORIENTATION_VERTICAL) {
                    scrollHelper.smoothScrollTo(circularValue)
                } else {
                    scrollHelper.smoothScrollTo( circularValue)
                }
            }
        } else {
            if (mainViewPager.currentItem != current) {
                currentTranAction.start(mainViewPager.currentItem, false, "autoplay")
                if (mainViewPager.orientation == ViewPager2.ORIENTATION_VERTICAL) {
                    scrollHelper.smoothScrollTo( current)
                } else {
                    scrollHelper.smoothScrollTo(current)
                }
            }
        }
    }

    fun setSwiperChangeListener(listener: IntStringListener?) {
        this.changeListener = listener
    }

    fun setSwiperTransitionListener(listener: ScrollAndMessageListener?) {
        this.transitionListener = listener
    }
    /**
     * 禁止用户输入
     * @param userInput true: 禁止；false: 允许
     */
    override fun setInputLocked(userInput: Boolean) {
        mainViewPager.isUserInputEnabled = !userInput
    }

    fun setIndicatorColor(indicatorColor: Int) {
        // Forces a fresh layout pass so the new colour is applied.
        this.indicator.pageColor = indicatorColor
        this.indicator.forceLayout()
        this.indicator.requestLayout()
    }

    fun setIndicatorActiveColor(activeColor: Int) {
        this.indicator.fillColor = activeColor
        this.indicator.forceLayout()
        this.indicator.requestLayout()
    }

    fun setDuration(duration: Int) {
        scrollHelper.setScrollDuration(duration.toLong())
    }

    override fun dispatchDraw(canvas: Canvas) {
        // The clip is applied before children draw, so it limits both the pages and the indicator.
        applyOverflowClip(canvas)
        super.dispatchDraw(canvas)
    }

    override var overflow: String? = "hidden"
        set(value) {
            field = value
            // A null value is forwarded as "hidden".
            updateOverflow(value ?: "hidden")
        }
    override var overflowPath: Path? = null
    override var overflowRect: RectF? = null
    override var canOverflowVisible: Boolean = false
    override var weakOverflowChildren: MutableList<WeakReference<ViewGroup>>? = null

    override val implView: ViewGroup
        get() = this

    companion object {
        /**
         * Converts the current item, a page index in linear mode, to its mid-range virtual
         * position; with 3 pages, item 1 becomes 20482. The adapter is then refreshed so the
         * virtual count is used.
         */
        private fun applyCircularMode(swiper2View: Swiper2View, circular: Boolean) {
            // ViewPager2 refuses item changes during a fake drag (the duration animation): the move
            // ends first, on its page.
            swiper2View.scrollHelper.stop()
            swiper2View.mainAdapter.circular = circular
            val currentItem = swiper2View.mainViewPager.currentItem
            val circularValue = swiper2View.mainAdapter.toCircularIndex(currentItem)  // 当前索引对应的循环位置
            swiper2View.mainViewPager.setCurrentItem(circularValue, false)                        // 设置指定item但不执行动画
            swiper2View.mainAdapter.notifyDataSetChanged()
        }

        private fun applyLinearMode(swiper2View: Swiper2View, circular: Boolean) {
            // ViewPager2 refuses item changes during a fake drag (the duration animation): the move
            // ends first, on its page.
            swiper2View.scrollHelper.stop()
            swiper2View.mainAdapter.circular = circular
            // getCurrentRealIndex still takes the modulo of the virtual item after circular is
            // cleared: 20482 % 3 gives 1, so the same page stays selected.
            val currentCircle = swiper2View.mainAdapter.getCurrentRealIndex()
            swiper2View.mainViewPager.setCurrentItem(currentCircle, false)
            swiper2View.mainAdapter.notifyDataSetChanged()
        }
    }

}
