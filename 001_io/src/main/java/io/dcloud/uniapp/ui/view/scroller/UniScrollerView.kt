package io.dcloud.uniapp.ui.view.scroller

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import io.dcloud.uniapp.interfaces.ICallBack
import io.dcloud.uniapp.ui.component.IParentNestedScrollListener
import io.dcloud.uniapp.ui.component.Scrollable
import io.dcloud.uniapp.ui.gesture.GestureDispatcher
import io.dcloud.uniapp.ui.gesture.GestureObservable
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

/**
 * The vertical scroller of scroll-view: a NestedScrollView holding the content view. It reports
 * scroll, scroll end and the upper/lower edges to its listeners, can be switched off, and hands the
 * nested-scroll callbacks of its children to the component that asked for them
 * (nested-scroll-header/body).
 */
open class UniScrollerView(context: Context, val componentId: String) : NestedScrollView(context),
    ScrollController, GestureObservable {

    private val support = ScrollerSupport(this, true)
    private var mGestureDispatcher: GestureDispatcher? = null
    private var parentNestedScrollListener: IParentNestedScrollListener? = null
    private var scrollableRef: WeakReference<Scrollable>? = null
    private var customNestedScroll = false
    private var heldTop = -1
    private var heldAnimated = false

    init {
        isFillViewport = true
    }

    fun setScrollableView(scrollable: Scrollable) {
        scrollableRef = WeakReference(scrollable)
    }

    fun setParentNestedScrollListener(listener: IParentNestedScrollListener?) {
        parentNestedScrollListener = listener
    }

    fun getCustomNestedScroll(): Boolean = customNestedScroll

    /** A scroller inside a nested scroll view: its scroll is offered to the parent first. */
    fun setCustomNestedScroll(isNested: Boolean) {
        customNestedScroll = isNested
        isNestedScrollingEnabled = true
    }

    override fun setUpperLength(u: Float) {
        support.upperLength = u
    }

    override fun setLowwerLength(u: Float) {
        support.lowerLength = u
    }

    override fun setScrollTop(p: Float, animated: Boolean, callBack: (() -> Unit)?) {
        val y = p.roundToInt().coerceAtLeast(0)
        // a top past the content as last laid out is applied again by the first layout in which the content can scroll (one is asked for), if the content is taller then;
        // an animated one starts only there, as a second smooth scroll within 250 ms would jump
        heldTop = if (y > getScrollHeight() - height) y else -1
        heldAnimated = animated
        if (!animated) scrollTo(scrollX, y) else if (heldTop < 0) smoothScrollTo(scrollX, y)
        if (heldTop >= 0) requestLayout()
        callBack?.invoke()
    }

    override fun setScrollLeft(p: Float, animated: Boolean, callBack: (() -> Unit)?) {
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
        if (smooth) smoothScrollBy(scrollx, scrolly) else scrollBy(scrollx, scrolly)
    }

    override fun getScrollerView(): ViewGroup = this

    override fun isScrollable(): Boolean = support.scrollable

    override fun setScrollable(measureSelf: Boolean) {
        support.scrollable = measureSelf
    }

    override fun getScrollHeight(): Int = if (childCount > 0) getChildAt(0).height else height

    override fun getScrollWidth(): Int = if (childCount > 0) getChildAt(0).width else width

    override fun stop() {
        support.stop()
        stopNestedScroll(ViewCompat.TYPE_NON_TOUCH)
    }

    fun scrollToTop() {
        smoothScrollTo(scrollX, 0)
    }

    fun startFling(velocityY: Int) {
        fling(velocityY)
    }

    fun flingVertically(velocityY: Int) {
        fling(velocityY)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        support.onScrollChanged(l, t, oldl, oldt, getScrollHeight(), height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (heldTop >= 0 && getScrollHeight() > height) {
            if (getScrollHeight() - height > scrollY) if (heldAnimated) smoothScrollTo(scrollX, heldTop) else scrollTo(scrollX, heldTop)
            heldTop = -1
        }
        support.onLayout()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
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

    override fun onStartNestedScroll(child: View, target: View, axes: Int, type: Int): Boolean {
        val listener = parentNestedScrollListener
        if (listener != null && listener.onStartNestedScroll(child, target, type, axes)) {
            return true
        }
        return super.onStartNestedScroll(child, target, axes, type)
    }

    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        val listener = parentNestedScrollListener
        if (listener != null && listener.onNestedPreScroll(target, dx, dy, consumed, type)) {
            return
        }
        super.onNestedPreScroll(target, dx, dy, consumed, type)
    }

    override fun onStopNestedScroll(target: View, type: Int) {
        parentNestedScrollListener?.onStopNestedScroll(target, type)
        super.onStopNestedScroll(target, type)
    }

    /** Its own fling is offered to the component first (it hands it to the nested child); a child's fling is the child's own. */
    override fun fling(velocityY: Int) {
        val listener = parentNestedScrollListener
        if (listener != null && listener.onNestedFling(velocityY)) {
            return
        }
        super.fling(velocityY)
    }

    override fun dispatchNestedPreScroll(dx: Int, dy: Int, consumed: IntArray?, offsetInWindow: IntArray?, type: Int): Boolean {
        val listener = parentNestedScrollListener
        if (listener != null && listener.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow, type)) {
            return true
        }
        return super.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow, type)
    }

    override fun registerGesture(gesture: GestureDispatcher?) {
        mGestureDispatcher = gesture
    }

    override fun getGestureDispatcher(): GestureDispatcher? = mGestureDispatcher
}
