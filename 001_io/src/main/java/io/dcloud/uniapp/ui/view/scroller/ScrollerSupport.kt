package io.dcloud.uniapp.ui.view.scroller

import android.view.MotionEvent
import android.view.ViewGroup
import io.dcloud.uniapp.interfaces.ICallBack

/**
 * What the vertical and the horizontal scroller share: the scroll listeners, the upper and lower
 * thresholds and the edge events they trigger, the scroll end, and the pending scroll-into-view.
 * Upper/lower events fire once when the position enters the threshold, and again only after it has
 * left it.
 */
internal class ScrollerSupport(private val view: ViewGroup, private val vertical: Boolean) {
    val listeners = ArrayList<ScrollController.ScrollListener>()
    var upperLength = 50f
    var lowerLength = 50f
    var scrollable = true
    private var inUpper = true
    private var inLower = false
    private var pendingCallBack: ICallBack? = null
    private var pendingAnimated = false
    private var touching = false
    private var endHeld = false
    private val scrollEndCheck = Runnable { dispatchScrollEnd() }

    fun onScrollChanged(x: Int, y: Int, oldX: Int, oldY: Int, contentSize: Int, viewportSize: Int) {
        for (l in listeners.toList()) l.onScrollChanged(view, x, y, oldX, oldY)
        val pos = if (vertical) y else x
        val old = if (vertical) oldY else oldX
        val max = contentSize - viewportSize
        val upper = pos <= upperLength
        if (upper && !inUpper && pos < old) {
            for (l in listeners.toList()) l.onScrollEnd(view, x, y, if (vertical) "top" else "left")
        }
        inUpper = upper
        val lower = max > 0 && pos >= max - lowerLength
        if (lower && !inLower && pos > old) {
            for (l in listeners.toList()) l.onScrollAction(view, x, y, if (vertical) "bottom" else "right")
        }
        inLower = lower
        // The scroll has ended once no change arrives for 100 ms and no finger is down.
        view.removeCallbacks(scrollEndCheck)
        view.postDelayed(scrollEndCheck, 100)
    }

    private fun dispatchScrollEnd() {
        endHeld = touching
        if (touching) return
        for (l in listeners.toList()) l.onScrollStart(view, view.scrollX, view.scrollY)
    }

    /** Runs the scroll-into-view request once the content is laid out (now, or after the next layout). */
    fun setCallBack(callBack: ICallBack?, animated: Boolean) {
        if (callBack == null) return
        if (view.isLaidOut && !view.isLayoutRequested) {
            view.post { callBack.onCallBack(1, animated) }
        } else {
            pendingCallBack = callBack
            pendingAnimated = animated
        }
    }

    fun onLayout() {
        val callBack = pendingCallBack ?: return
        pendingCallBack = null
        view.post { callBack.onCallBack(if (pendingAnimated) 1 else 0, pendingAnimated) }
    }

    /** A finger down holds the scroll end back; after the lift a held one is reported once no change arrives for 100 ms. */
    fun onTouch(action: Int) {
        if (action == MotionEvent.ACTION_DOWN) touching = true
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) return
        touching = false
        if (endHeld) view.postDelayed(scrollEndCheck, 100)
    }

    fun stop() {
        view.removeCallbacks(scrollEndCheck)
    }
}
