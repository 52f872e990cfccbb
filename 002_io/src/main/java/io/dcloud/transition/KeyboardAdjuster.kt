/*
 * Moves or resizes the activity's content when the soft keyboard opens, and puts it back when the
 * keyboard closes. attach captures the activity, decor view and content view, and
 * registerLayoutListener installs a global layout listener. On each layout the listener compares
 * the visible display height with the last one it saw, then posts a show or hide runnable on the
 * main-thread handler. Those runnables call adjustForKeyboard, which acts only when the activity's
 * resolved mode is the resize name. It then shrinks the content view, shrinks and scrolls the
 * focused view's scrolling ancestor, or translates the render container, and stores the ancestor's
 * prior state as an IntArray view tag so hiding can undo it.
 */
package io.dcloud.transition

import android.app.Activity
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ListView
import android.widget.ScrollView
import androidx.core.view.ScrollingView
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import io.dcloud.uniapp.appframe.ui.RenderContainer
import io.dcloud.uniapp.ui.view.input.UniEditText
import io.dcloud.uniapp.ui.view.list.UniRecyclerView
import io.dcloud.uniapp.util.UniUtil
import java.lang.ref.SoftReference
import java.lang.ref.WeakReference

class KeyboardAdjuster {
    /**
     * Created in attach but added to the tree only by registerLayoutListener, so both calls are
     * needed before any layout is seen.
     */
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var decorView: View? = null
    private var contentView: View? = null
    /**
     * Screen y that the focused view's bottom, plus focusOffset, should reach, clamped to the
     * content height; scheduleAdjust sets it back to 0 when the keyboard hides.
     */
    private var translationOffset = 0f
    private var isFocusTracking = false
    /**
     * Strong reference used while focus tracking is on; focusedViewRef is the weak fallback used
     * when this has been cleared.
     */
    private var focusedView: View? = null
    private var inputType = "text"
    /**
     * Soft input mode resolved from the activity in attach; adjustForKeyboard returns early unless
     * this equals the resize name.
     */
    private var adjustMode = ""
    /**
     * Last display height seen by the layout listener; 0 means the first layout has not yet primed
     * it.
     */
    private var baseHeight = 0

    /**
     * Per-focus mode passed to setFocusTarget, which picks resize, translate/shrink or nothing in
     * applyAdjust.
     */
    private var currentMode: String? = null
    var enabled: Boolean = true

    // 是否已注册布局监听等资源
    var attached: Boolean = false
        private set

    private val handler: Handler = Handler(Looper.getMainLooper())

    /**
     * showRunnable is shared by the layout listener and setFocusTarget, so a new show request from
     * either one cancels a pending one from the other.
     */
    private var showRunnable: Runnable? = null
    private var hideRunnable: Runnable? = null

    private var allScreenDevice = false

    private var activityRef: SoftReference<Activity?>? = null

    private var started = false
    /**
     * Set whenever focus changes or the keyboard hides, so the next show recomputes
     * translationOffset from the focused view's current position.
     */
    private var needsScrollReset = false
    private var focusOffset = 0f

    private var focusedViewRef: WeakReference<View?>? = null
    /**
     * Scroll ancestor that is currently shrunk; switching to another ancestor restores this one
     * first.
     */
    private var pushedViewRef: WeakReference<View?>? = null

    /**
     * Returns content height minus visible frame height. Outside full screen the navigation bar
     * height is added back when that still fits within the content. Example: content 2000, frame
     * 1200, bar 100 gives 1300 visible, so 700; with no keyboard, 1900 + 100 = 2000 gives 0.
     * Returns 0 when the content view or activity is gone.
     */
    private fun computeKeyboardHeight(): Int {
        val activity = activityRef
        val content = contentView
        if (content == null || activity == null || activity.get() == null) {
            return 0
        }
        val isFullScreen = UniUtil.isFullScreen(activity.get()!!)
        val frameRect = Rect()
        content.getWindowVisibleDisplayFrame(frameRect)
        var visibleHeight: Int = frameRect.height()
        val contentHeight = content.height
        if (!isFullScreen) {
            val navBarHeight = NavigationBarHelper.getNavigationBarHeight()
            if (visibleHeight + navBarHeight <= contentHeight) {
                visibleHeight += navBarHeight
            }
        }
        return contentHeight - visibleHeight
    }

    /**
     * Does nothing once attached is false, so resetInternal must call this before clearing the
     * flag.
     */
    private fun unregisterLayoutListener() {
        if (!this.attached) {
            return
        }
        decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
    }

    /**
     * A height of at most 0 takes the hide path and a positive height the show path. If either
     * path throws, control falls through to clear currentMode and focusedView.
     */
    private fun adjustForKeyboard(keyboardHeight: Int, forceTranslation: Boolean) {
        val contentView = this.contentView
        if (!this.enabled || contentView == null) {
            return
        }
        val mode = this.adjustMode
        if (mode != modeResize) {
            return
        }
        // With the "nothing" mode the keyboard is only reported to the focused edit text's
        // listener, and no view is moved.
        if (keyboardHeight > 1 && this.currentMode == modeNothing) {
            val focused = this.focusedView
            if (focused is UniEditText && focused.keyboardHeightChangeListener != null) {
                focused.keyboardHeightChangeListener?.onKeyboardHeightChanged(true, keyboardHeight)
            }
            return
        }
        val contentHeight = contentView.height
        // Falls back to the content view itself when no RenderContainer lies in its subtree.
        var renderContainer = findRenderContainer(contentView)
        if (renderContainer == null) {
            renderContainer = contentView
        }
        if (keyboardHeight <= 0) {
            try {
                var target = focusedView
                // focusedView may already be cleared by a non-tracked show, so the weak reference
                // from setFocusTarget is tried to still notify the edit text.
                if (target == null && focusedViewRef != null && focusedViewRef?.get() != null) {
                    target = focusedViewRef?.get()
                }
                if (target is UniEditText && target.keyboardHeightChangeListener != null) {
                    target.keyboardHeightChangeListener?.onKeyboardHeightChanged(false, keyboardHeight)
                }
                // 隐藏键盘（延迟执行）
                scheduleAdjust(renderContainer, this.currentMode)
                this.needsScrollReset = true
                return
            } catch (_: Exception) {
            }
        } else {
            try {
                if (this.isFocusTracking) {
                    if (focusedView != null) {
                        if (this.needsScrollReset) {
                            val location: IntArray = IntArray(2)
                            this.focusedView!!.getLocationOnScreen(location)
                            // Bottom of the focused view on screen plus the extra offset. Example:
                            // y 1500, height 100, offset 50 gives 1650; with content height 1600
                            // the first scrollable view scrolls 50, and the target is clamped to
                            // 1600.
                            val targetY: Float =
                                (location.get(1) + this.focusedView!!.height + this.focusOffset).toFloat()
                            this.translationOffset = targetY
                            val contentY: Float = contentHeight.toFloat()
                            if (targetY > contentY) {
                                val scrollDelta = (targetY - contentY).toInt()
                                val scrollTarget = findScrollableView(renderContainer)
                                if (scrollTarget != null) {
                                    // 滚动目标以使其可见
                                    scrollTarget.scrollBy(0, scrollDelta)
                                }
                                this.translationOffset = contentY
                            }
                            this.needsScrollReset = false
                        }
                        if (this.focusedView is UniEditText) {
                            if ((this.focusedView as UniEditText).keyboardHeightChangeListener != null) {
                                (this.focusedView as UniEditText).keyboardHeightChangeListener
                                    ?.onKeyboardHeightChanged(true, keyboardHeight)
                            }
                        }
                        applyAdjust(renderContainer, keyboardHeight, this.currentMode, true)
                        return
                    }
                }
                // Without a tracked view the target is dropped, and the next show recomputes the
                // offset.
                this.focusedView = null
                this.needsScrollReset = true
                applyAdjust(renderContainer, keyboardHeight, this.currentMode, false)
                return
            } catch (_: Exception) {
            }
        }
        this.currentMode = null
        this.focusedView = null
    }

    /**
     * Clears translationOffset at once, but posts the layout restore so it runs after the current
     * layout pass.
     */
    private fun scheduleAdjust(target: View, capturedMode: String?) {
        if (!this.enabled) {
            return
        }
        translationOffset = 0f
        contentView?.post(Runnable {
            // In pan mode a tagged (shrunk) scroll ancestor is restored; otherwise the target's
            // translation is reset.
            if (capturedMode == modePan) {
                var activeFocused = this.focusedView
                if (activeFocused == null) {
                    activeFocused = this.focusedViewRef?.get()
                }
                val scrollable = this.findScrollingAncestor(activeFocused)
                if (scrollable != null && scrollable.tag != null) {
                    this.restoreViewHeight(scrollable)
                } else {
                    target.translationY = 0.0f
                }
            }
            // Undoes the explicit height that resize mode set on the content view.
            contentView?.let {
                val layoutParams: ViewGroup.LayoutParams = it.layoutParams as ViewGroup.LayoutParams
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                it.layoutParams = layoutParams
            }
            this.focusedViewRef = null
        })
    }

    /**
     * Depth-first search over view groups only. A group is returned if it can scroll down, or if
     * it cannot scroll down but can scroll up; otherwise its children are searched in order. Plain
     * views and exceptions give null.
     */
    private fun findScrollableView(view: View?): View? {
        if (view is ViewGroup) {
            try {
                if (!view.canScrollVertically(1)) {
                    if (view.canScrollVertically(-1)) {
                        return view
                    }
                    val childCount = view.childCount
                    for (i in 0..<childCount) {
                        val child = view.getChildAt(i)
                        val scrollable = findScrollableView(child)
                        if (scrollable != null) {
                            return scrollable
                        }
                    }
                    return null
                }
                return view
            } catch (_: Exception) {
                return null
            }
        } else {
            return null
        }
    }

    /**
     * Unregisters before detachViews clears decorView and before attached is cleared, since
     * unregistering needs both. Focus fields and started are left as they are.
     */
    fun resetInternal() {
        unregisterLayoutListener()
        detachViews()
        activityRef = null
        layoutListener = null
        this.attached = false
        adjustMode = ""
        allScreenDevice = false
    }

    /**
     * A second attach first resets the previous activity's state. The layout listener is only
     * built here, not added to the tree.
     */
    fun attach(activity: Activity) {
        if (this.started) {
            this.resetInternal()
        }
        this.started = true
        adjustMode = resolveSoftInputMode(activity)
        this.attached = true
        activityRef = SoftReference<Activity?>(activity)
        decorView = activity.window.decorView
        contentView = activity.findViewById<View?>(16908290)
        allScreenDevice = UniUtil.isAllScreenDevice(activity)
        NavigationBarHelper.initialize(activity)
        this.layoutListener = ViewTreeObserver.OnGlobalLayoutListener { onGlobalLayout(this, activity) }
    }

    private fun detachViews() {
        unregisterLayoutListener()
        contentView = null
        decorView = null
    }

    /**
     * No-op before attach or after resetInternal, because attached is false then.
     */
    fun registerLayoutListener() {
        if (!this.attached) {
            return
        }
        contentView?.viewTreeObserver?.addOnGlobalLayoutListener(this.layoutListener)
    }

    fun setInputType(type: String) {
        inputType = type
    }

    /**
     * Always records the weak reference and the mode, but keeps a strong focusedView only when
     * tracking is enabled. If the keyboard is already open, a refresh is posted 100 ms later,
     * replacing any pending show runnable; the "nothing" mode skips the refresh.
     */
    fun setFocusTarget(view: View?, enabled: Boolean, mode: String, offset: Float) {
        focusedViewRef = WeakReference<View?>(view)
        this.isFocusTracking = enabled
        this.needsScrollReset = true
        this.focusedView = null
        this.currentMode = mode

        if (enabled) {
            this.focusedView = view
            this.focusOffset = offset
            if (mode == modeNothing) {
                return
            }
            if (NavigationBarHelper.isKeyboardVisible()) {
                if (showRunnable != null) {
                    handler.removeCallbacks(showRunnable!!)
                }

                showRunnable = Runnable { refreshAdjust(this@KeyboardAdjuster) }
                handler.postDelayed(showRunnable!!, 100L)
            }
        }
    }

    /**
     * Changes the target without touching currentMode or tracking; needsScrollReset forces a new
     * offset on the next show.
     */
    fun pinFocusedView(view: View?, offset: Float) {
        this.focusedView = view
        this.focusOffset = offset
        this.needsScrollReset = true
    }

    fun getFocusedView(): View? {
        return focusedView
    }

    /**
     * Example in resize mode: content 2000 with keyboard 700 sets the content height to 1300.
     * Other non-"nothing" modes shrink a scroll ancestor or translate the view in
     * moveViewForKeyboard.
     */
    private fun applyAdjust(
        view: View,
        keyboardHeight: Int,
        capturedMode: String?,
        immediate: Boolean
    ) {
        if (capturedMode == modeNothing) {
            return
        }
        val contentView = this.contentView
        if (!this.enabled || contentView == null) {
            return
        }
        val contentHeight = contentView.height
        if (capturedMode == modeResize) {
            val params: ViewGroup.LayoutParams = contentView.layoutParams as ViewGroup.LayoutParams
            params.height = contentHeight - keyboardHeight
            contentView.layoutParams = params
            return
        }

        val availableHeight = contentHeight - keyboardHeight
        var translationY = 0f

        val scrollAncestor = findScrollingAncestor(this.focusedView)
        // When the focused view moves into a different scroll ancestor, the old ancestor is
        // restored before the new one is remembered.
        if (scrollAncestor != null && scrollAncestor !== pushedViewRef?.get()) {
            val previous = pushedViewRef?.get()
            if (previous != null) {
                restoreViewHeight(previous)
            }
            pushedViewRef = WeakReference(scrollAncestor)
        }

        val keyboardVisible = NavigationBarHelper.isKeyboardVisible()
        if (NavigationBarHelper.isKeyboardVisible() && scrollAncestor == null) {
            // Counts a translation that is already applied. Example: view.translationY −300 makes
            // translationY 300, so translationOffset 1600 compared with available 1300 gives 1300
            // < 1300, which is false, and the view is not moved again.
            translationY -= view.translationY
        }

        val isHeightChanged = BooleanArray(1)
        if (scrollAncestor != null) {
            // Tag index 2 holds the keyboard height used for the last shrink; a different height
            // means the ancestor must be resized.
            val y = getTagInt(scrollAncestor, 2) ?: -1
            if (y != -1) {
                isHeightChanged[0] = y != keyboardHeight
            }
        }

        if (availableHeight < translationOffset - translationY || isHeightChanged[0]) {
            // Posted so the move runs after layout. It receives the available height and the
            // visible flag read before posting.
            contentView.post(Runnable {
                moveViewForKeyboard(
                    availableHeight,
                    this,
                    scrollAncestor,
                    view,
                    keyboardVisible,
                    isHeightChanged,
                    keyboardHeight
                )
            })
        }
    }

    /**
     * Content height minus the view's bottom in window coordinates. Example: content 2000, top
     * 300, height 1500 gives 200. Returns 0 when the activity or content view is gone.
     */
    private fun distanceToBottom(view: View): Int {
        val location = IntArray(2)
        view.getLocationInWindow(location)
        val top = location[1]
        val activity = this.activityRef?.get() ?: return 0
        val content = activity.findViewById<View>(16908290) ?: return 0
        return content.height - (top + view.height)
    }

    /**
     * Reads the tag written by moveViewForKeyboard: index 0 is the scrolled amount, undone with a
     * negative scroll, and index 1 is the original height. Clearing the tag makes a second call a
     * no-op.
     */
    private fun restoreViewHeight(view: View) {
        if (view.tag != null) {
            val paddingValue = getTagInt(view, 0) ?: 0
            val originalHeight = getTagInt(view, 1) ?: -1
            view.scrollBy(0, -paddingValue)
            if (originalHeight != -1) {
                val params: ViewGroup.LayoutParams = view.layoutParams
                params.height = originalHeight
                view.layoutParams = params
                if (view is UniRecyclerView) {
                    MainThreadHandler.post(Runnable { layoutRecyclerView(view) })
                    // The focused view is captured now, so the posted refocus targets the view
                    // focused at restore time.
                    val focused = this.focusedView
                    MainThreadHandler.post(Runnable { focusEditText(focused) })
                }
            }
            view.tag = null
        }
    }

    /**
     * True for the scroll ancestor that is currently shrunk for the keyboard.
     */
    fun matchesView(view: View): Boolean {
        return pushedViewRef?.get() === view
    }

    /**
     * True when the height equals the one the view had before it was shrunk (tag index 1).
     */
    fun matchesHeight(view: View, height: Int): Boolean {
        return getTagInt(view, 1) == height
    }

    /**
     * Null when the tag is not an IntArray or the index is out of range.
     */
    private fun getTagInt(view: View, index: Int): Int? {
        val tag = view.tag
        if (tag != null && tag is IntArray) {
            return tag.getOrNull(index)
        } else {
            return null
        }
    }

    /**
     * Starts with the view itself and walks up the parents. Returns null when the view is null or
     * no container is found.
     */
    private fun findScrollingAncestor(view: View?): View? {
        var view = view
        while (view != null && !isScrollContainer(view)) {
            val parent = view.parent
            view = if (parent is View) parent else null
        }
        return view
    }

    private fun isScrollContainer(view: View?): Boolean {
        if (view == null) {
            return false
        }
        return view is ScrollView ||
                view is ScrollingView ||
                view is ViewPager2 ||
                view is ViewPager ||
                view is ListView
    }

    /**
     * Depth-first search that visits children from last to first and descends only into view
     * groups; returns the first RenderContainer found, or null.
     */
    fun findRenderContainer(viewGroup: View?): View? {
        if (viewGroup is ViewGroup) {
            try {
                if (viewGroup is RenderContainer) {
                    return viewGroup
                }
                var childCount = viewGroup.childCount
                while (--childCount >= 0) {
                    val child = viewGroup.getChildAt(childCount)
                    if (child is ViewGroup) {
                        val recursiveResult = findRenderContainer(child)
                        if (recursiveResult != null) {
                            return recursiveResult
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }
        return null
    }

    /**
     * Masks the adjust bits and maps each known value to a mode name. Any other value uses the
     * DCLOUD_INPUT_MODE meta-data string as it is, or the resize name if that is empty.
     */
    fun resolveSoftInputMode(activity: Activity): String {
        val softInputMode: Int =
            activity.window.attributes.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST
        when (softInputMode) {
            48 -> return modeNothing
            16 -> return modeResize
            32 -> return modePan
            else -> {
                val metaModeName =
                    AppMetaData.getMetaDataValue("DCLOUD_INPUT_MODE")
                if (!TextUtils.isEmpty(metaModeName)) {
                    return metaModeName!!
                }
                return modeResize
            }
        }
    }

    companion object {
        private var modeResize = "adjustResize"
        private var modePan = "adjustPan"
        private var modeNothing = "nothing"

        /**
         * Lazily created on first read; assigning null makes the next read build a fresh instance.
         */
        var instance: KeyboardAdjuster? = null
            get() {
                if (field == null) {
                    field = KeyboardAdjuster()
                }
                return field
            }

        fun getModeNothingName(): String {
            return modeNothing
        }

        fun getModePanName(): String {
            return modePan
        }

        fun getModeResize(): String {
            return modeResize
        }

        private fun refreshAdjust(adjuster: KeyboardAdjuster) {
            val keyboardHeight = adjuster.computeKeyboardHeight()
            adjuster.adjustForKeyboard(keyboardHeight, true)
        }

        /**
         * The keyboardHeight parameter receives the available height. translation = available −
         * translationOffset, for example 1300 − 1600 = −300, which moves the target up 300.
         */
        private fun moveViewForKeyboard(
            keyboardHeight: Int,
            adjuster: KeyboardAdjuster,
            scrollAncestor: View?,
            target: View,
            immediate: Boolean,
            heightChanged: BooleanArray,
            fullKeyboardHeight: Int
        ) {
            val translation = keyboardHeight - adjuster.translationOffset
            if (scrollAncestor != null) {
                val location = IntArray(2)
                scrollAncestor.getLocationInWindow(location)
                val stackHeight =
                    keyboardHeight - (if (adjuster.focusedView != null) adjuster.focusedView!!.height else 0)
                // Example: available 1300 and focused height 100 give 1200. An ancestor whose top
                // is at 1250 is restored, and the target is translated instead of shrinking the
                // ancestor.
                if (location.get(1) > stackHeight) {
                    adjuster.restoreViewHeight(scrollAncestor)
                    target.translationY = translation
                    return
                }

                val distanceToBottom = adjuster.distanceToBottom(scrollAncestor)

                val params: ViewGroup.LayoutParams = scrollAncestor.layoutParams
                // MATCH_PARENT is swapped for the measured height so the arithmetic below works in
                // pixels.
                if (params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                    params.height = scrollAncestor.height
                }
                var originalHeight = adjuster.getTagInt(scrollAncestor, 1) ?: -1
                if (originalHeight == -1) {
                    originalHeight = params.height
                }

                if (immediate && heightChanged[0]) {
                    // Recomputed from the stored original height. Example: 1800 − 700 + 200
                    // distance to bottom = 1300.
                    params.height = (originalHeight - fullKeyboardHeight) + distanceToBottom
                    scrollAncestor.layoutParams = params
                } else if (params.height > fullKeyboardHeight && !immediate) {
                    originalHeight = params.height
                    params.height = (originalHeight - fullKeyboardHeight) + distanceToBottom
                    scrollAncestor.layoutParams = params
                }

                val useSmoothScroll = scrollAncestor is UniRecyclerView
                if (useSmoothScroll) {
                    MainThreadHandler.post(Runnable {
                        relayoutRecyclerView(
                            scrollAncestor
                        )
                    })
                }

                // Scroll amount that reveals the focused view, for example 300. The paddingValue
                // stored with it lets restoreViewHeight scroll back by the same amount.
                val effectivePadding = -(translation.toInt())
                val paddingValue = effectivePadding + scrollAncestor.paddingBottom
                // A resize caused only by a changed keyboard height skips scrolling.
                if (!immediate || !heightChanged[0]) {
                    if (useSmoothScroll) {
                        MainThreadHandler.post(Runnable {
                            smoothScrollToView(
                                adjuster,
                                scrollAncestor,
                                keyboardHeight
                            )
                        })
                    } else {
                        scrollAncestor.scrollBy(0, effectivePadding)
                        MainThreadHandler.post(Runnable { scrollToPaddingBottom(scrollAncestor) })
                    }
                }
                // Written last so that applyAdjust, matchesHeight and restoreViewHeight read the
                // state of this shrink.
                scrollAncestor.tag = intArrayOf(
                    paddingValue,
                    originalHeight,
                    fullKeyboardHeight,
                    0
                )
            } else {
                target.translationY = translation
            }
        }

        private fun layoutRecyclerView(view: View) {
            (view as UniRecyclerView).dispatchLayout()
        }

        private fun relayoutRecyclerView(view: View) {
            (view as UniRecyclerView).dispatchLayout()
        }

        private fun scrollToPaddingBottom(view: View) {
            view.scrollBy(0, view.paddingBottom)
        }

        /**
         * remainder = available − focused top − focused height. Example: 1300 − 1400 − 100 = −200,
         * which scrolls by 200 plus bottom padding. Requires a non-null focusedView.
         */
        private fun smoothScrollToView(adjuster: KeyboardAdjuster, view: View, keyboardHeight: Int) {
            val targetLocation = IntArray(2)
            // 获取当前聚焦视图的位置
            adjuster.focusedView!!.getLocationOnScreen(targetLocation)
            val remainder = (keyboardHeight - targetLocation[1]) - adjuster.focusedView!!.height
            // 使用平滑滚动
            (view as UniRecyclerView).smoothScrollBy(0, -remainder + view.paddingBottom)
        }

        private fun focusEditText(view: View?) {
            if (view is UniEditText && !view.hasFocus()) {
                view.requestFocus()
                view.setFocusable(true)
                view.setFocusableInTouchMode(true)
            }
        }

        /**
         * The first layout only records the decor height as a baseline. Later layouts act only
         * when the display height differs from the last one seen, so repeated identical layouts
         * post nothing.
         */
        private fun onGlobalLayout(adjuster: KeyboardAdjuster, activity: Activity) {
            // 验证视图层次结构是否完整
            if (adjuster.contentView == null) {
                return
            }

            val decorHeight = adjuster.decorView!!.height
            val contentHeight = adjuster.contentView!!.height

            if (adjuster.baseHeight == 0) {
                adjuster.baseHeight = decorHeight
                return
            }

            val isFullScreen = UniUtil.isFullScreen(activity)

            val frameRect = Rect()
            adjuster.contentView!!.getWindowVisibleDisplayFrame(frameRect)

            var displayHeight: Int = frameRect.height()
            if (!isFullScreen) {
                val navBarHeight = NavigationBarHelper.getNavigationBarHeight()
                if (displayHeight + navBarHeight <= contentHeight) {
                    displayHeight += navBarHeight
                }
            }

            // Threshold a gap must pass to count as a keyboard. Example: decor 2400 gives 400 on
            // all-screen devices, otherwise 480.
            val keyboardEstimate =
                if (adjuster.allScreenDevice) decorHeight / 6 else decorHeight / 5
            if (adjuster.baseHeight != displayHeight) {
                val keyboardHeight = contentHeight - displayHeight
                if (keyboardHeight > keyboardEstimate) {
                    try {
                        if (adjuster.showRunnable != null) {
                            adjuster.handler.removeCallbacks(adjuster.showRunnable!!)
                        }
                        adjuster.showRunnable = Runnable {
                            adjustKeyboardLater(
                                adjuster,
                                keyboardHeight
                            )
                        }
                        adjuster.handler.post(adjuster.showRunnable!!)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        return
                    }
                } else {
                    try {
                        if (adjuster.hideRunnable != null) {
                            adjuster.handler.removeCallbacks(adjuster.hideRunnable!!)
                        }
                        adjuster.hideRunnable =
                            Runnable { hideKeyboardLater(adjuster) }
                        adjuster.handler.post(adjuster.hideRunnable!!)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        return
                    }
                }
                try {
                    // Saved so the next layout with the same frame is ignored.
                    adjuster.baseHeight = displayHeight
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        private fun adjustKeyboardLater(adjuster: KeyboardAdjuster, keyboardHeight: Int) {
            adjuster.adjustForKeyboard(keyboardHeight, true)
            AppMetaData.initialized = true
            NavigationBarHelper.setKeyboardVisible(true)
            NavigationBarHelper.setKeyboardHeight(Math.abs(keyboardHeight))
        }

        private fun hideKeyboardLater(adjuster: KeyboardAdjuster) {
            // −1 forces the hide path in adjustForKeyboard.
            adjuster.adjustForKeyboard(-1, AppMetaData.initialized)
            AppMetaData.initialized = false
            NavigationBarHelper.setKeyboardVisible(false)
        }
    }
}
