/*
 * Drives a component's hover-class state from touch gestures, showing it after a short delay and
 * hiding it after an exit delay. Both steps are Runnables posted to a main-looper Handler, so
 * later gestures can cancel a pending show or hide. The flags hoverActive and movedOut are shared
 * by the runnables and the gesture code and decide which hide path applies. Gestures are ignored
 * until options is non-null, which requires a non-null map from the constructor or putOptions.
 */
package io.dcloud.transition

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import io.dcloud.uniapp.ui.component.BasicComponent
import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uts.Map
import io.dcloud.uts.utsMapOf

class HoverDelayHandler {
    private var component: IComponent? = null
    private var options: Map<String, Any?>? = null
    private var hoverDelay = 50
    private var hoverExitDelay = 400
    private var hoverActive = false
    private var movedOut = false
    private var enabled = true
    private val handler = Handler(Looper.getMainLooper())
    private var receiveTouch = false
    private var touchStartTime: Long = 0
    /**
     * Does nothing if hover is already shown or the component is gone or destroyed; a successful
     * show is the only place movedOut is reset.
     */
    private var showHoverRunnable = Runnable {
        if (hoverActive) {
            return@Runnable
        }
        val iComponent = component
        if (iComponent == null || iComponent.isDestroyed()) {
            return@Runnable
        }
        iComponent.setHoverClassStatus(true)
        movedOut = false
        hoverActive = true
    }
    private var hideHoverRunnable = Runnable {
        val iComponent = component
        if (iComponent == null || iComponent.isDestroyed()) {
            return@Runnable
        }
        iComponent.setHoverClassStatus(false)
        hoverActive = false
    }
    constructor(component: IComponent?, options: Map<String, Any?>? = null) {
        this.component = component
        putOptions(options)
    }
    fun setHoverDelay(delay: Int) {
        hoverDelay = delay
    }
    fun setHoverExitDelay(delay: Int) {
        hoverExitDelay = delay
    }
    fun setReceiveTouch(receive: Boolean) {
        receiveTouch = receive
    }
    fun putOptions(map: Map<String, Any?>?) {
        if (map == null) {
            return
        }
        if (options == null) {
            options = utsMapOf()
        }
        options!!.putAll(map)
    }
    fun onGesture(gestureType: String, event: MotionEvent?) {
        if (options == null || !enabled) {
            return
        }
        when (gestureType) {
            "touchstart" -> {
                touchStartTime = SystemClock.uptimeMillis()
                // With receiveTouch set, the parent's hover is switched off while this child is
                // touched, and scheduleHide switches it back on.
                if (receiveTouch) {
                    val parent = component?.getParent()
                    if (parent is BasicComponent<*>) {
                        parent.setHoverReceiveTouch(false)
                    }
                }
                handler.removeCallbacks(hideHoverRunnable)
                handler.removeCallbacks(showHoverRunnable)
                handler.postDelayed(showHoverRunnable, hoverDelay.toLong())
            }
            "touchmove" -> {
                if (movedOut) {
                    return
                }
                val view = component?.getHostView()
                if (view != null && event != null) {
                    val rect = Rect()
                    // getGlobalVisibleRect and rawX/rawY are both screen coordinates, so the
                    // containment test compares like with like.
                    view.getGlobalVisibleRect(rect)
                    if (!rect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                        handler.removeCallbacks(showHoverRunnable)
                        // Leaving the view hides at once, and movedOut makes the remaining
                        // touchmove events return early.
                        scheduleHide(false)
                        movedOut = true
                        hoverActive = false
                    }
                }
            }
            "touchend", "touchcancel" -> scheduleHide(true)
        }
    }
    fun getOptions(): Map<String, Any?>? {
        return options
    }
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }
    /**
     * Dropping the component makes any still-pending show or hide runnable return early.
     */
    fun clear() {
        component = null
        options?.clear()
    }
    fun scheduleHide(immediate: Boolean) {
        val parent = component?.getParent()
        if (parent is BasicComponent<*>) {
            parent.setHoverReceiveTouch(true)
        }
        handler.removeCallbacks(hideHoverRunnable)
        if (immediate) {
            if (!hoverActive) {
                // Hover not shown yet: hide at touch start + show delay + exit delay
                val time = touchStartTime + hoverDelay.toLong() + hoverExitDelay.toLong()
                // postAtTime uses the uptimeMillis clock, the same clock as touchStartTime. With
                // the default delays, a touch at 1000 ms shows hover at 1050 and hides it at 1450,
                // even if the finger lifted before 1050.
                handler.postAtTime(hideHoverRunnable, time)
            } else if (movedOut) {
                return
            } else {
                // Hover is already visible, so it stays for hoverExitDelay after the finger lifts.
                handler.postDelayed(hideHoverRunnable, hoverExitDelay.toLong())
            }
        } else {
            // Runs the hide synchronously on the caller's thread instead of posting it.
            hideHoverRunnable.run()
        }
    }
    companion object
}
