/*
 * Turns the Android MotionEvents a component receives into uni-app touch, click and longpress
 * events. onTouchEvent copies each event and maps its coordinates through the host view's rotation
 * and scale. It then fires the matching touch phase through handleMotionEvent, which builds a
 * UniTouchEvent with createFireEventParam and hands it to component.sendEvent. The same copied
 * event drives a click and longpress state machine that shares downMotionEvent, the should/has
 * flags and dispatchClick with preventDefault. Reported coordinates are in dip: client and page
 * values start from the component's viewLocation, page values also add ancestor scroll, and screen
 * values use the host's on-screen position.
 */
package io.dcloud.uniapp.ui.gesture

import android.graphics.Camera
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import io.dcloud.animation.HoverClassController
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uniapp.runtime.UniPointerEvent
import io.dcloud.uniapp.runtime.UniTouch
import io.dcloud.uniapp.runtime.UniTouchEvent
import io.dcloud.uniapp.ui.component.BasicComponent
import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uniapp.ui.view.text.UniTextView
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.UTSArray

/**
 * Holds per-gesture state for a single component, so it must see a whole down-to-up sequence in
 * order.
 */
class GestureDispatcher constructor(
    val component: IComponent
) {
    /**
     * Sentinel for the pos and position parameters: -1 selects the current sample of a
     * MotionEvent, and any other value is used as a history index for getHistoricalX/Y.
     */
    private val CUR_EVENT = -1
    private val globalRect = Rect()
    private val globalOffset = Point()
    private val globalEventOffset = Point()
    /**
     * Scratch points overwritten by every page-coordinate call; the result is copied into a new
     * PointF, so callers never hold these instances.
     */
    private val locEventOffset = PointF()
    private val locLeftTop = PointF()
    /**
     * How far in pixels a finger may drift before a press stops counting as a click or longpress:
     * the platform's scaled touch slop when the component has a context, otherwise 8.
     */
    private var touchSlop = component.context?.let {
        ViewConfiguration.get(it).scaledTouchSlop
    } ?: 8
    private var hostView: View? = null
    private var touchView: View? = null

    /**
     * Prefers the component's own host view and falls back to this dispatcher's hostView field;
     * the long-press timer and the hit test both go through here.
     */
    private fun resolveHostView(): View? {
        return component.hostView ?: this.hostView
    }

    /**
     * An empty style map returns false without a lookup.
     */
    private fun pointerEventsIsNone(): Boolean {
        if (!component.componentData.styleMap.isEmpty()) {
            return "none" == component.componentData.styleMap["pointerEvents"]
        }
        return false
    }

    private var disallowIntercept = false
    /**
     * When true, handleClickAndLongPressEvent returns at once, so no click fires and no long-press
     * timer is posted or removed.
     */
    var skipClickEvent = false
    /**
     * The setter only stores the flag; it does not call requestDisallowInterceptTouchEvent itself.
     */
    var isRequestDisallowInterceptTouchEvent: Boolean
        set(value) {
            disallowIntercept = value
        }
        get() = disallowIntercept

    /**
     * Returns true only when the pointerEvents style is none; the event argument is not inspected.
     */
    fun dispatchPointerEvent(event: MotionEvent): Boolean {
        if (pointerEventsIsNone()) {
            return true
        }
        return false
    }

    /**
     * Forwards each touch phase to the hover-class controller under the same names the touch
     * events use; nothing happens without a controller or for other actions.
     */
    fun dispatchHoverClass(event: MotionEvent) {
        val hoverClass: HoverClassController? = component.hoverClass
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> hoverClass?.onTouchEvent("touchstart", event)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> hoverClass?.onTouchEvent("touchend", event)
            MotionEvent.ACTION_MOVE -> hoverClass?.onTouchEvent("touchmove", event)
            MotionEvent.ACTION_CANCEL -> hoverClass?.onTouchEvent("touchcancel", event)
        }
    }

    /**
     * Works on a copy so the caller's event keeps its coordinates; the copy is recycled at the
     * end, while originEvent stays untransformed for the hit test in pointInView.
     */
    fun onTouchEvent(v: View, originEvent: MotionEvent): Boolean {
        //预处理
        val event = MotionEvent.obtain(originEvent)
        val hostView = resolveHostView()
        if (hostView != null) {
            // Starts as identity and accumulates the 3D X/Y rotation, then the 2D rotation, then
            // the scale, all about the local origin because no pivot is passed; with rotation 0
            // and scale 1 coordinates are unchanged.
            val matrix = Matrix()
            //处理旋转
            if (hostView.rotationX != 0f || hostView.rotationY != 0f) {
                val camera = Camera()
                camera.save()
                camera.rotateX(hostView.rotationX)
                camera.rotateY(hostView.rotationY)
                camera.getMatrix(matrix)
                camera.restore()
            }
            if (hostView.rotation != 0f) {
                matrix.postRotate(hostView.rotation)
            }
            //处理缩放
            if (hostView.scaleX != 1f || hostView.scaleY != 1f) {
                matrix.postScale(hostView.scaleX, hostView.scaleY)
            }
            //映射触摸点坐标
            event.transform(matrix)
        }
        var ret = false

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                // A new press re-enables click delivery that an earlier preventDefault() turned
                // off, and remembers the view for the text-view fallback in pointInView.
                dispatchClick = true
                touchView = v
                ret = handleMotionEvent("touchstart", event)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                // Lifts any parent intercept block before touchend is fired; the stop-propagation
                // check below can re-apply it afterwards.
                finishDisallowInterceptTouchEvent(v)
                ret = handleMotionEvent("touchend", event)
            }
            MotionEvent.ACTION_MOVE -> {
                ret = handleMotionEvent("touchmove", event)
            }
            MotionEvent.ACTION_CANCEL -> {
                finishDisallowInterceptTouchEvent(v)
                ret = handleMotionEvent("touchcancel", event)
            }

        }
        // Runs after every action, so for a component with a stopPropagation listener it overrides
        // the false just set on up or cancel.
        if (isStopPropagation()) {
            v.parent?.requestDisallowInterceptTouchEvent(v.parent != null)
        }
        handleClickAndLongPressEvent(event, originEvent)
        // `or` does not short-circuit, so onDown always runs. Its result keeps the stream consumed
        // unless the host's scaleX or scaleY is exactly 0; a null host also counts as consumed.
        ret = onDown(event) or ret
        //回收代理事件
        event.recycle()
        return ret
    }

    private fun handleClickAndLongPressEvent(event: MotionEvent, originEvent: MotionEvent) {
        if (skipClickEvent) {
            return
        }
        // Matches event.action, not actionMasked, so only the first pointer going down and the
        // last going up start or finish a click; secondary pointer actions fall through.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                shouldPerformClickEvent = component.containsGesture("click")
                shouldPerformLongPressEvent = component.containsGesture("longpress")
                hasPerformedLongPressEvent = false
                // The previous down copy is recycled before a new one is taken; the long-press
                // callback later reports this copy.
                downMotionEvent?.recycle()
                downMotionEvent = MotionEvent.obtain(event)
                resolveHostView()?.removeCallbacks(longPressCallback)
                if (component.containsGesture("longpress")) {
                    // Long press fires 350 ms after down unless a move beyond the slop, a cancel
                    // or an up removes the callback first.
                    resolveHostView()?.postDelayed(longPressCallback, 350)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                //判断是否移动了
                val ev = downMotionEvent
                if (!hasPerformedLongPressEvent && (shouldPerformClickEvent || shouldPerformLongPressEvent) && ev != null) {
                    // Compares squared distances, so no square root is needed. With slop 8, a
                    // drift of (5, 6) gives 61 <= 64 and keeps the press, while (6, 6) gives 72
                    // and cancels it. The press also ends if the raw point leaves the host bounds
                    // widened by the slop.
                    if ((event.x - ev.x) * (event.x - ev.x) + (event.y - ev.y) * (event.y - ev.y) <= touchSlop * touchSlop &&
                        pointInView(originEvent.x, originEvent.y, touchSlop)
                    ) {
                    } else {
                        //表示移动了，需要干掉长按事件
                        resolveHostView()?.removeCallbacks(longPressCallback)
                        // Only the click flag is cleared here; long press is stopped by removing
                        // its callback.
                        shouldPerformClickEvent = false
                    }
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                resolveHostView()?.removeCallbacks(longPressCallback)
            }
            MotionEvent.ACTION_UP -> {
                resolveHostView()?.removeCallbacks(longPressCallback)
                // A long press that already fired consumes the gesture, so the up does not also
                // produce a click.
                if (!hasPerformedLongPressEvent && shouldPerformClickEvent) {
                    onSingleTap(event)
                }
            }
        }
    }

    /**
     * Hit test in the view's own coordinates, using right - left and bottom - top widened by the
     * slop on every side. For a 100 px wide host and slop 8, x is inside for -8 <= x < 108.
     */
    private fun pointInView(localX: Float, localY: Float, slop: Int): Boolean {
        var right = resolveHostView()?.right ?: 0
        var left = resolveHostView()?.left ?: 0
        var bottom = resolveHostView()?.bottom ?: 0
        var top = resolveHostView()?.top ?: 0
        // When there is no host, or the host has all-zero bounds, a UniTextView that received the
        // touch is measured instead.
        if (touchView is UniTextView && (resolveHostView() == null || (resolveHostView()?.right == 0 && resolveHostView()?.left == 0 && resolveHostView()?.bottom == 0 && resolveHostView()?.top == 0))) {
            right = touchView?.right ?: 0
            left = touchView?.left ?: 0
            bottom = touchView?.bottom ?: 0
            top = touchView?.top ?: 0
        }
        return localX >= -slop && localY >= -slop && localX < right - left + slop && localY < bottom - top + slop
    }

    /**
     * Fires only when the component listens for this type, and then reports the event as handled.
     * If no listener prevented default, the parent may intercept again; preventDefault(false)
     * leaves dispatchClick untouched.
     */
    private fun handleMotionEvent(type: String, event: MotionEvent): Boolean {
        if (component.containsGesture(type)) {
            val fireEventParam = createFireEventParam(type, event, CUR_EVENT, null)
            sendEvent(type, fireEventParam)
            if (!fireEventParam.defaultPrevented) {
                preventDefault(false)
            }
            return true
        }
        return false
    }

    private var downMotionEvent: MotionEvent? = null
    private var shouldPerformClickEvent = false
    private var shouldPerformLongPressEvent = false
    private var hasPerformedLongPressEvent = false
    /**
     * Runs on the host view's handler after the delay. Marking the press as performed first makes
     * the later up skip the click, and reusing the down copy gives the coordinates of the initial
     * press.
     */
    private val longPressCallback = Runnable {
        hasPerformedLongPressEvent = true
        handleMotionEvent("longpress", downMotionEvent!!)
    }

    private fun onDown(e: MotionEvent): Boolean {
        return !(component.hostView?.scaleX == 0.0f || component.hostView?.scaleY == 0.0f)
    }

    private var dispatchClick = true
    /**
     * True stops the parent from intercepting and cancels the click for the current press; false
     * only lifts the intercept block. The next down sets dispatchClick back to true.
     */
    fun preventDefault(disallow: Boolean = true) {
        val parent = component.hostView?.parent
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow)
        }
        if (disallow) {
            if (dispatchClick) {
                dispatchClick = false
            }
        }
    }

    /**
     * Returns true without sending anything when preventDefault() disabled click for this press.
     */
    private fun onSingleTap(e: MotionEvent): Boolean {
        if (!dispatchClick) {
            return true
        }
        if (component.containsGesture("click")) {
            sendEvent("click", createClickEventParam(e))
            return true
        }
        return false
    }

    /**
     * Uses the pointer at actionIndex. The first two coordinate pairs both come from the
     * scroll-free page point, followed by the page point with ancestor scroll and then the screen
     * point.
     */
    private fun createClickEventParam(motionEvent: MotionEvent): UniPointerEvent {
        val pagePoint = getEventLocInPageCoordinate(motionEvent, motionEvent.actionIndex, true)
        val pagePointWithoutScroll = getEventLocInPageCoordinate(motionEvent, motionEvent.actionIndex, false)
        val screenPoint = getEventLocInScreenCoordinate(motionEvent, motionEvent.actionIndex)
        return UniPointerEvent("click", pagePointWithoutScroll.x, pagePointWithoutScroll.y, pagePointWithoutScroll.x, pagePointWithoutScroll.y, pagePoint.x, pagePoint.y, screenPoint.x, screenPoint.y)
    }

    /**
     * onTouchEvent turns a registered stopPropagation event into a parent intercept block.
     */
    private fun isStopPropagation(): Boolean {
        return component.containsEvent("stopPropagation")
    }

    /**
     * Touches of the previous touchmove, compared index by index with the next one and cleared at
     * touchend or touchcancel.
     */
    private val lastMoveTouchEvents = mutableListOf<UniTouch>()
    private var lastPointerIndex = 0
    private fun createFireEventParam(type: String, motionEvent: MotionEvent, pos: Int, state: String?): UniTouchEvent {
        val touches = mutableListOf<UniTouch>()
        val changedTouches = mutableListOf<UniTouch>()
        when (type) {
            "touchstart", "longpress" -> {
                // Start and longpress report the pointer that went down as changed and every
                // pointer as a touch. Its index is kept, so later moves always report that pointer
                // as changed.
                lastPointerIndex = motionEvent.actionIndex
                changedTouches.add(createTouch(motionEvent, pos, motionEvent.actionIndex))
                var i = 0
                while (i < motionEvent.pointerCount) {
                    touches.add(createTouch(motionEvent, pos, i))
                    i++
                }
            }
            "touchmove" -> {
                var i = 0
                while (i < motionEvent.pointerCount) {
                    val currTouch = createTouch(motionEvent, pos, i)
                    touches.add(currTouch)
                    if (i < lastMoveTouchEvents.size) {
                        val lastTouch = lastMoveTouchEvents.get(i)
                        // The last pointer that went down always counts as changed, and others
                        // only when their screen position moved. Example: two fingers,
                        // lastPointerIndex 0, finger 1 still, so changedTouches holds just finger
                        // 0. An index past the previous list counts as changed.
                        if (lastPointerIndex == i) {
                            changedTouches.add(currTouch)
                        } else {
                            if (currTouch.screenX != lastTouch.screenX || currTouch.screenY != lastTouch.screenY) {
                                changedTouches.add(currTouch)
                            }
                        }
                    } else {
                        changedTouches.add(currTouch)
                    }
                    i++
                }
                lastMoveTouchEvents.clear()
                lastMoveTouchEvents.addAll(touches)
            }
            "touchend", "touchcancel" -> {
                lastMoveTouchEvents.clear()
                //本次作为changeTouches加入
                if (motionEvent.actionMasked == MotionEvent.ACTION_UP) {
                    // Only the final up resets the tracked index to 0; a secondary pointer up
                    // keeps it.
                    lastPointerIndex = 0
                }
                val index = motionEvent.actionIndex
                // The lifted pointer is the only changed touch and is left out of touches, so a
                // single-finger end yields an empty touches list.
                changedTouches.add(createTouch(motionEvent, pos, index))
                var i = 0
                while (i < motionEvent.pointerCount) {
                    if (i != index) {
                        touches.add(createTouch(motionEvent, pos, i))
                    }
                    i++
                }
            }
        }
        return UniTouchEvent(this, type, UTSArray.fromNative(touches), UTSArray.fromNative(changedTouches))
    }

    /**
     * The pos sentinel picks the current or a historical sample, and identifier is the pointer id
     * as a Float.
     */
    private fun createTouch(motionEvent: MotionEvent, pos: Int, pointerIndex: Int): UniTouch {
        val screenXY: PointF
        val pageXY: PointF
        val pageXYWithoutScroll: PointF
        if (pos == CUR_EVENT) {
            pageXY = getEventLocInPageCoordinate(motionEvent, pointerIndex, true)
            pageXYWithoutScroll = getEventLocInPageCoordinate(motionEvent, pointerIndex, false)
            screenXY = getEventLocInScreenCoordinate(motionEvent, pointerIndex)
        } else {
            pageXY = getEventLocInPageCoordinate(motionEvent, pointerIndex, pos, true)
            pageXYWithoutScroll = getEventLocInPageCoordinate(motionEvent, pointerIndex, pos, false)
            screenXY = getEventLocInScreenCoordinate(motionEvent, pointerIndex, pos)
        }
        val touch = createTouch(screenXY, pageXY, pageXYWithoutScroll, motionEvent.getPointerId(pointerIndex).toFloat())
        val pressure = motionEvent.pressure
        // Pressure is read from the first pointer for every touch. It replaces the default 1.0
        // only when strictly between 0 and 1, so readings of 0 or at least 1 are reported as 1.0.
        if (pressure > 0.0f && pressure < 1.0f) {
            touch.force = motionEvent.pressure
            return touch
        }
        return touch
    }

    private fun getEventLocInPageCoordinate(motionEvent: MotionEvent, pointerIndex: Int, calculateScroll: Boolean): PointF {
        return getEventLocInPageCoordinate(motionEvent, pointerIndex, CUR_EVENT, calculateScroll)
    }

    private fun getEventLocInPageCoordinate(motionEvent: MotionEvent, pointerIndex: Int, position: Int, calculateScroll: Boolean): PointF {
        val x: Float
        val y: Float
        if (position == CUR_EVENT) {
            x = motionEvent.getX(pointerIndex)
            y = motionEvent.getY(pointerIndex)
        } else {
            x = motionEvent.getHistoricalX(pointerIndex, position)
            y = motionEvent.getHistoricalY(pointerIndex, position)
        }
        return getEventLocInPageCoordinate(x, y, calculateScroll)
    }

    private fun getEventLocInPageCoordinate(eventX: Float, eventY: Float, calculateScroll: Boolean): PointF {
        // Event x,y are view-local pixels and are converted to dip. The component's viewLocation
        // and any ancestor scroll are summed separately and converted once before being added.
        locEventOffset.set(UniUtil.value2dip(eventX), UniUtil.value2dip(eventY))
        locLeftTop.set(0f, 0f)
        // Requires the component to be a BasicComponent; otherwise the cast throws
        // ClassCastException.
        val basicComponent = component as BasicComponent<*>
        val viewLocation = basicComponent.viewLocation
        if (viewLocation != null) {
            locLeftTop.offset(viewLocation[0].toFloat(), viewLocation[1].toFloat())
        }
        if (calculateScroll) {
            var hostView = basicComponent.hostView
            // Walks every View ancestor of the host and adds each parent's scrollX/scrollY; the
            // loop stops at the first parent that is not a View.
            while (hostView != null) {
                val parent = hostView.parent
                if (parent is View) {
                    locLeftTop.offset(parent.scrollX.toFloat(), parent.scrollY.toFloat())
                }
                hostView = hostView.parent as? View
            }
        }
        locLeftTop.set(UniUtil.value2dip(locLeftTop.x), UniUtil.value2dip(locLeftTop.y))
        locEventOffset.offset(locLeftTop.x, locLeftTop.y)
        return PointF(locEventOffset.x, locEventOffset.y)
    }

    private fun getEventLocInScreenCoordinate(motionEvent: MotionEvent, pointerIndex: Int): PointF {
        return getEventLocInScreenCoordinate(motionEvent, pointerIndex, CUR_EVENT)
    }

    private fun getEventLocInScreenCoordinate(motionEvent: MotionEvent, pointerIndex: Int, position: Int): PointF {
        val x: Float
        val y: Float
        if (position == CUR_EVENT) {
            x = motionEvent.getX(pointerIndex)
            y = motionEvent.getY(pointerIndex)
        } else {
            x = motionEvent.getHistoricalX(pointerIndex, position)
            y = motionEvent.getHistoricalY(pointerIndex, position)
        }
        return getEventLocInScreenCoordinate(x, y)
    }

    /**
     * Coordinates are truncated to whole pixels, shifted by the host's on-screen position (0,0
     * when there is no host view) and converted to dip.
     */
    private fun getEventLocInScreenCoordinate(eventX: Float, eventY: Float): PointF {
        globalRect.set(0, 0, 0, 0)
        globalOffset.set(0, 0)
        globalEventOffset.set(eventX.toInt(), eventY.toInt())
        val location = IntArray(2)
        val view = component.hostView
        view?.getLocationOnScreen(location)
        globalEventOffset.offset(location[0], location[1])
        return PointF(UniUtil.value2dip(globalEventOffset.x), UniUtil.value2dip(globalEventOffset.y))
    }

    /**
     * clientX/Y take the scroll-free page point and pageX/Y the point with ancestor scroll; force
     * defaults to 1.0.
     */
    private fun createTouch(screenXY: PointF, pageXY: PointF, pageXYWithoutScroll: PointF, pointerId: Float): UniTouch {
        val touch = UniTouch()
        touch.clientX = pageXYWithoutScroll.x
        touch.clientY = pageXYWithoutScroll.y
        touch.pageX = pageXY.x
        touch.pageY = pageXY.y
        touch.screenX = screenXY.x
        touch.screenY = screenXY.y
        touch.identifier = pointerId
        touch.force = 1.0f
        return touch
    }

    /**
     * A view with no parent is left as it is.
     */
    private fun finishDisallowInterceptTouchEvent(v: View?) {
        val parent = v?.parent
        if (v != null && parent != null) {
            parent.requestDisallowInterceptTouchEvent(false)
        }
    }

    /**
     * Click and longpress also play the host view's sound effect 0, the standard click sound,
     * before the event goes to the component.
     */
    private fun sendEvent(type: String, value: UniEvent) {
        val hostView = component.hostView
        if ((type == "click" ||type =="longpress") && hostView != null) {
            hostView.playSoundEffect(0)
        }
        component.sendEvent(type, value)
    }
}
