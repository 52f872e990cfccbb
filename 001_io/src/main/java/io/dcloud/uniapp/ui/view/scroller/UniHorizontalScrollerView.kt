/*
 * Scrolls its content horizontally and hands the shared bookkeeping to a ScrollerSupport built for
 * the x axis. Scroll changes, layouts and touch actions are forwarded to it, and it raises the
 * edge, scroll-end and scroll-into-view callbacks. setScrollLeft holds back a target that lies
 * beyond the content as last laid out, and onLayout applies it once the content is wider than the
 * view. The scrollable switch gates both interception and the platform's touch handling, while a
 * registered gesture dispatcher still sees every touch event. Nested-scroll callbacks go to the
 * parent listener first and fall back to HorizontalScrollView.
 */
package io.dcloud.uniapp.ui.view.scroller

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import androidx.core.view.ViewCompat
import io.dcloud.uniapp.interfaces.ICallBack
import io.dcloud.uniapp.ui.component.IParentNestedScrollListener
import io.dcloud.uniapp.ui.gesture.GestureDispatcher
import io.dcloud.uniapp.ui.gesture.GestureObservable
import kotlin.math.roundToInt

/**
 * The horizontal scroller of scroll-view: a HorizontalScrollView holding the content view, with the
 * same listeners, thresholds and switches as UniScrollerView.
 */
open class UniHorizontalScrollerView(context: Context, val componentId: String) : HorizontalScrollView(context),
    ScrollController, GestureObservable {

    /**
     * Built with vertical = false, so the support reads positions from x and names the edges
     * "left" and "right".
     */
    private val support = ScrollerSupport(this, false)
    private var mGestureDispatcher: GestureDispatcher? = null
    private var parentNestedScrollListener: IParentNestedScrollListener? = null
    private var customNestedScroll = false
    /**
     * -1 means nothing is held. Otherwise it is the x to apply in the first layout where the
     * content is wider than the view.
     */
    private var heldLeft = -1
    private var heldAnimated = false

    init {
        isFillViewport = true
    }

    fun setParentNestedScrollListener(listener: IParentNestedScrollListener?) {
        parentNestedScrollListener = listener
    }

    fun getCustomNestedScroll(): Boolean = customNestedScroll

    fun setCustomNestedScroll(isNested: Boolean) {
        customNestedScroll = isNested
    }

    override fun setUpperLength(u: Float) {
        support.upperLength = u
    }

    override fun setLowwerLength(u: Float) {
        support.lowerLength = u
    }

    /**
     * A horizontal scroller has no vertical position to set, so only the callback runs.
     */
    override fun setScrollTop(p: Float, animated: Boolean, callBack: (() -> Unit)?) {
        callBack?.invoke()
    }

    override fun setScrollLeft(p: Float, animated: Boolean, callBack: (() -> Unit)?) {
        // Example: the content is 300 wide and the view 400. setScrollLeft(200) holds 200 because
        // 200 > 300 - 400. A later layout with 1000-wide content then scrolls to 200.
        val x = p.roundToInt().coerceAtLeast(0)
        // a left past the content as last laid out (as at mount) is applied by the first layout in which the content can scroll; an animated one starts there
        heldLeft = if (x > getScrollWidth() - width) x else -1
        heldAnimated = animated
        // An animated target that is held does not move now; it starts only in onLayout. A
        // non-animated one is applied at once and also again in onLayout.
        if (!animated) scrollTo(x, scrollY) else if (heldLeft < 0) smoothScrollTo(x, scrollY)
        // Asks for a layout so that onLayout gets a chance to apply the held target.
        if (heldLeft >= 0) requestLayout()
        // The callback runs right away, before any held target has been applied.
        callBack?.invoke()
    }

    override fun setCallBack(callBack: ICallBack?, isRefresh: Boolean) {
        support.setCallBack(callBack, isRefresh)
    }

    override fun addScrollListener(listener: ScrollController.ScrollListener) {
        if (!support.listeners.contains(listener)) support.listeners.add(listener)
    }

    override fun removeScrollListener(listener: ScrollController.ScrollListener) {
        support.listeners.remove(listener)
    }

    /** scrollx/scrolly are the distance from the current scroll (scroll-into-view passes the target less it). */
    override fun scrollTo(scrollx: Int, scrolly: Int, smooth: Boolean) {
        // The values are relative offsets, hence scrollBy and not scrollTo.
        if (smooth) smoothScrollBy(scrollx, scrolly) else scrollBy(scrollx, scrolly)
    }

    override fun getScrollerView(): ViewGroup = this

    override fun isScrollable(): Boolean = support.scrollable

    override fun setScrollable(measureSelf: Boolean) {
        support.scrollable = measureSelf
    }

    /**
     * Content size is the first child's size. Without a child it falls back to the view's own
     * size.
     */
    override fun getScrollHeight(): Int = if (childCount > 0) getChildAt(0).height else height

    override fun getScrollWidth(): Int = if (childCount > 0) getChildAt(0).width else width

    override fun stop() {
        support.stop()
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Passes the content width and the view width, from which the support derives the right
        // edge as their difference.
        support.onScrollChanged(l, t, oldl, oldt, getScrollWidth(), width)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // While the content is still no wider than the view, the target stays held for a later
        // layout.
        if (heldLeft >= 0 && getScrollWidth() > width) {
            // It scrolls only if the content leaves room beyond the current scrollX. Either way
            // the held target is cleared here.
            if (getScrollWidth() - width > scrollX) if (heldAnimated) smoothScrollTo(heldLeft, scrollY) else scrollTo(heldLeft, scrollY)
            heldLeft = -1
        }
        // Runs a pending scroll-into-view request now that layout is done.
        support.onLayout()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Every touch reaches the support first, even when scrolling is off, so a finger down
        // holds back the scroll-end report.
        support.onTouch(ev.actionMasked)
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return support.scrollable && super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        var result = if (support.scrollable) super.onTouchEvent(ev) else false
        mGestureDispatcher?.let { result = result or it.onTouchEvent(this, ev) }
        return result
    }

    override fun onStartNestedScroll(child: View, target: View, nestedScrollAxes: Int): Boolean {
        val listener = parentNestedScrollListener
        // TYPE_TOUCH is passed because these platform callbacks carry no type.
        if (listener != null && listener.onStartNestedScroll(child, target, ViewCompat.TYPE_TOUCH, nestedScrollAxes)) {
            return true
        }
        return super.onStartNestedScroll(child, target, nestedScrollAxes)
    }

    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray) {
        val listener = parentNestedScrollListener
        // When the listener returns true it has handled the pre-scroll, and the platform's own
        // handling is skipped.
        if (listener != null && listener.onNestedPreScroll(target, dx, dy, consumed, ViewCompat.TYPE_TOUCH)) {
            return
        }
        super.onNestedPreScroll(target, dx, dy, consumed)
    }

    override fun onStopNestedScroll(target: View) {
        // The listener is told first, then the platform's handling runs.
        parentNestedScrollListener?.onStopNestedScroll(target, ViewCompat.TYPE_TOUCH)
        super.onStopNestedScroll(target)
    }

    override fun registerGesture(gesture: GestureDispatcher?) {
        mGestureDispatcher = gesture
    }

    override fun getGestureDispatcher(): GestureDispatcher? = mGestureDispatcher
}
