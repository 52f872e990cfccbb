/*
 * Turns the Android touch stream that a component's view receives into touch, click and long-press
 * events, which it delivers through the component's sendEvent. onTouchEvent first applies the host
 * view's rotation and scale to the event. It then sends touchstart, touchmove, touchend or
 * touchcancel according to the masked action, runs the click and long-press tracker, and ORs in
 * onDown. Each touch carries page, scroll-free page and screen coordinates built by the
 * getEventLoc helpers, which write into instance scratch fields. downMotionEvent,
 * lastMoveTouchEvents and lastPointerIndex carry state between calls, so events are expected in
 * gesture order starting from ACTION_DOWN.
 */
package io.dcloud.uniapp.ui.gesture

import android.graphics.Camera
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.view.MotionEvent
import android.view.SoundEffectConstants
import android.view.View
import android.view.ViewConfiguration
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
 * getHostView prefers component.hostView and falls back to the private hostView field only when
 * the component has none.
 */
class GestureDispatcher(val component: IComponent) {
    private var hostView: View? = null
    private var touchView: View? = null
    var isRequestDisallowInterceptTouchEvent = false
    /**
     * Cleared by preventDefault and set back to true on every down or pointer-down, so
     * preventDefault suppresses the click of the current gesture only.
     */
    private var dispatchClick = true
    /**
     * Scratch objects that the coordinate helpers overwrite on every call; their values mean
     * something only within one computation.
     */
    private val globalRect = Rect()
    private val globalOffset = Point()
    private val globalEventOffset = Point()
    private val locEventOffset = PointF()
    private val locLeftTop = PointF()
    /**
     * Armed on ACTION_DOWN when a click listener exists, and disarmed once the finger leaves the
     * view bounds plus the touch slop.
     */
    private var shouldPerformClickEvent = false
    /**
     * Set by longPressCallback; while it is true, the following ACTION_UP does not produce a
     * click.
     */
    private var hasPerformedLongPressEvent = false
    /**
     * Copy made with MotionEvent.obtain so it stays usable after the framework recycles the
     * original; the long press reports this down position.
     */
    private var downMotionEvent:MotionEvent? = null
    /**
     * Platform touch slop in pixels, or 8 when the component has no context.
     */
    private var touchSlop: Int = component.context?.let {
        ViewConfiguration.get(it).scaledTouchSlop
    } ?: 8
    /**
     * Sentinel position meaning "use the current sample" rather than a historical index into the
     * MotionEvent batch.
     */
    private val CUR_EVENT = -1
    /**
     * Posted on the host view 350 ms after ACTION_DOWN. It runs only if no up, cancel or
     * out-of-bounds move removed it first.
     */
    private val longPressCallback = Runnable {
        hasPerformedLongPressEvent = true
        handleMotionEvent("longpress",downMotionEvent!!)
    }
    private fun getHostView(): View?{
        return component.hostView ?: hostView
    }
    /**
     * Touches from the previous touchmove, indexed by pointer index and compared against the next
     * move to find which pointers changed.
     */
    private val lastMoveTouchEvents = mutableListOf<UniTouch>()
    /**
     * Action index of the most recent touchstart; that pointer is always reported as changed in
     * touchmove.
     */
    private var lastPointerIndex = 0
    /**
     * Returns true only when the style map holds pointerEvents equal to "none"; an empty map or
     * any other value gives false.
     */
    private fun pointerEventsIsNone(): Boolean {
        val map = component.componentData.styleMap
        if (map.isNotEmpty() && "none" == map["pointerEvents"]) {
            return true
        }
        return false
    }
    /**
     * Switches on event.action rather than actionMasked, so secondary-finger pointer down and up
     * events, which carry index bits, match none of these branches.
     */
    private  fun handleClickAndLongPressEvent(event: MotionEvent){
        when(event.action){
            MotionEvent.ACTION_DOWN->{
                shouldPerformClickEvent = component.containsGesture("click")
                hasPerformedLongPressEvent = false
                // Frees the previous copy before replacing it, so only one obtained down event is
                // held at a time.
                downMotionEvent?.recycle()
                downMotionEvent = MotionEvent.obtain(event)
                // Withdraws any callback still pending from an earlier down, so at most one long
                // press is scheduled.
                getHostView()?.removeCallbacks(longPressCallback)
                if(component.containsGesture("longpress")){
                    getHostView()?.postDelayed(longPressCallback,350)
                }
            }
            MotionEvent.ACTION_UP -> {
                getHostView()?.removeCallbacks(longPressCallback)
                // Example: if a finger is held 400 ms, the long press fires at 350 ms and the
                // release sends no click.
                if(!hasPerformedLongPressEvent){
                    if(shouldPerformClickEvent) onSingleTap(event)
                }

            }
            MotionEvent.ACTION_MOVE->{
                // The pending long press is withdrawn here when a click or long-press handler exists.
                if(!hasPerformedLongPressEvent){
                    if(shouldPerformClickEvent || component.containsGesture("longpress")){
                        // 移动到host外部, 取消click长按回调
                        if(!pointInView(event.x,event.y, touchSlop)){
                            //移动到外部了, 移除长按回调, 取消点击
                            getHostView()?.removeCallbacks(longPressCallback)
                            // Once cleared, the flag stays false even if the finger moves back
                            // inside; only the next ACTION_DOWN re-arms it.
                            shouldPerformClickEvent = false
                        }
                    }
                }
            }
            MotionEvent.ACTION_CANCEL->{
                // Cancel only withdraws the long press; shouldPerformClickEvent is reset by the
                // next ACTION_DOWN.
                getHostView()?.removeCallbacks(longPressCallback)
            }
        }

    }

    /**
     * Coordinates are local to the view. The hit range is from -slop up to width + slop
     * (exclusive) on each axis. Example: width 100 and slop 8 accept x from -8 to just under 108.
     */
    private fun pointInView(localX: Float, localY: Float, slop: Int): Boolean {
        var right  = getHostView()?.right ?: 0
        var left  = getHostView()?.left ?: 0
        var bottom  = getHostView()?.bottom ?: 0
        var top  = getHostView()?.top ?: 0
        // a text view whose host is missing or has empty bounds is measured by its own bounds
        if(touchView is UniTextView && (getHostView() == null || (getHostView()?.right == 0 && getHostView()?.left == 0 && getHostView()?.bottom == 0 && getHostView()?.top == 0))){
            right = touchView?.right  ?: 0
            left = touchView?.left  ?: 0
            bottom = touchView?.bottom  ?: 0
            top = touchView?.top  ?: 0
        }
        val slopF = -slop.toFloat()
        return localX >= slopF && localY >= slopF && (localX < ((right - left) + slop) && localY < ((bottom - top) + slop))
    }

    /**
     * Sends only when the component registered a listener for this type, and the returned flag
     * becomes the touch-consumed result.
     */
    private fun handleMotionEvent(type: String, event: MotionEvent): Boolean {
        if (component.containsGesture(type)) {
            sendEvent(type, createFireEventParam(type, event, CUR_EVENT, null))
            return true
        }
        return false
    }

    /**
     * Returns false only when the host is scaled to zero on an axis; a missing host view compares
     * unequal to 0f and yields true.
     */
    private fun onDown(e: MotionEvent): Boolean{
        if (component.hostView?.scaleX == 0f || component.hostView?.scaleY == 0f) {
            return false
        }
        return true
    }
    /**
     * When preventDefault has cleared dispatchClick, this reports handled without sending
     * anything.
     */
    private fun onSingleTap(e: MotionEvent): Boolean {
        if(!dispatchClick){
            return true
        }
        if (component.containsGesture("click")) {
            sendEvent("click", createClickEventParam(e))
            return true
        }
        return false
    }

    /**
     * All positions use the finger at actionIndex. The constructor receives the scroll-free page
     * position twice, then the scrolled page position, then the screen position.
     */
    private fun createClickEventParam(motionEvent: MotionEvent): UniPointerEvent {
        val eventLocInPage = getEventLocInPageCoordinate(motionEvent, motionEvent.actionIndex, true)
        val eventLocInPageWithoutScroll = getEventLocInPageCoordinate(motionEvent, motionEvent.actionIndex, false)
        val eventLocInScreen = getEventLocInScreenCoordinate(motionEvent, motionEvent.actionIndex)
        return UniPointerEvent("click",
            eventLocInPageWithoutScroll.x,
            eventLocInPageWithoutScroll.y,
            eventLocInPageWithoutScroll.x,
            eventLocInPageWithoutScroll.y,
            eventLocInPage.x,
            eventLocInPage.y,
            eventLocInScreen.x,
            eventLocInScreen.y
        )
    }

    private fun isStopPropagation(): Boolean {
        return component.containsEvent("stopPropagation")
    }

    /**
     * Fills touches and targetTouches according to type; any type not listed below yields two
     * empty arrays.
     */
    private fun createFireEventParam(type: String, motionEvent: MotionEvent, pos: Int, state: String?): UniTouchEvent {
        val targetTouches = mutableListOf<UniTouch>()
        val touches = mutableListOf<UniTouch>()
        when (type) {
            // 点击本身,touches为所有,targetTouches为事件的[发起]点
            "touchstart" ,"longpress"-> {
                lastPointerIndex = motionEvent.actionIndex
                targetTouches.add(createTouch(motionEvent, pos, motionEvent.actionIndex))
                val fingers = motionEvent.pointerCount
                for (i in 0 until fingers) {
                    touches.add(createTouch(motionEvent, pos, i))
                }
            }
            // 点击结束,touches为剩下的点,targetTouches为事件的[结束]点
            "touchend","touchcancel"-> {
                // Clearing the snapshot makes the next touchmove treat every pointer as changed.
                lastMoveTouchEvents.clear()
                // Only the final ACTION_UP resets the index; a secondary finger lifting or a
                // cancel keeps the last touchstart index.
                if(motionEvent.actionMasked == MotionEvent.ACTION_UP) {
                    lastPointerIndex = 0
                }
                val index = motionEvent.actionIndex
                targetTouches.add(createTouch(motionEvent, pos, index))
                val fingers = motionEvent.pointerCount
                for (i in 0 until fingers) {
                    // The lifting pointer is reported only in targetTouches, because it is no
                    // longer on the screen.
                    if (i != index) {
                        touches.add(createTouch(motionEvent, pos, i))
                    }
                }
            }
            // 移动本身,touches为所有,targetTouches为本次发生改变的所有点
            "touchmove" -> {
                val pointerCount = motionEvent.pointerCount
                for(i in 0 until pointerCount){
                    val newUniTouch = createTouch(motionEvent, pos, i)
                    touches.add(newUniTouch)
                    // Pointers are matched by index, not by pointer id, against the previous
                    // move's snapshot.
                    if(i < lastMoveTouchEvents.size){
                        val lastUniTouch = lastMoveTouchEvents[i]
                        if(lastPointerIndex == i){
                            //最近按下的手指, 始终推送改变
                            targetTouches.add(newUniTouch)
                        }else{
                            // Example: if the previous screen position was (50, 80) and the new
                            // one is (50, 81), the point counts as moved and goes into
                            // targetTouches.
                            val moveX = newUniTouch.screenX != lastUniTouch.screenX ||
                                    newUniTouch.screenY != lastUniTouch.screenY
                            if(moveX){
                                targetTouches.add(newUniTouch)
                            }
                        }
                    }else{
                        //新手指触发时, lastMoveTouchEvents还没有它, 此时当作发生改变的点
                        targetTouches.add(newUniTouch)
                    }
                }
                // The snapshot is replaced by this move's full touch list for the next comparison.
                lastMoveTouchEvents.clear()
                lastMoveTouchEvents.addAll(touches)
            }
        }
        val fireEventParams = UniTouchEvent(
            type,
            UTSArray.fromNative(touches),
            UTSArray.fromNative(targetTouches)
        )
        return fireEventParams
    }

    /**
     * pos CUR_EVENT reads the current sample, and any other value reads that historical sample for
     * the given pointer.
     */
    private fun createTouch(
        motionEvent: MotionEvent,
        pos: Int,
        pointerIndex: Int
    ): UniTouch {
        val eventLocInPage: PointF
        val eventLocInPageWithoutScroll: PointF
        val eventLocInScreen: PointF
        if (pos == CUR_EVENT) {
            eventLocInPage = getEventLocInPageCoordinate(motionEvent, pointerIndex, true)
            eventLocInPageWithoutScroll = getEventLocInPageCoordinate(motionEvent, pointerIndex, false)
            eventLocInScreen = getEventLocInScreenCoordinate(motionEvent, pointerIndex)
        } else {
            eventLocInPage = getEventLocInPageCoordinate(
                motionEvent,
                pointerIndex,
                pos,
                true
            )
            eventLocInPageWithoutScroll = getEventLocInPageCoordinate(
                motionEvent,
                pointerIndex,
                pos,
                false
            )
            eventLocInScreen = getEventLocInScreenCoordinate(
                motionEvent,
                pointerIndex,
                pos
            )
        }
        val createTouch = createTouch(
            eventLocInScreen,
            eventLocInPage,
            eventLocInPageWithoutScroll,
            motionEvent.getPointerId(pointerIndex).toFloat()
        )
        // Pressure is copied only when it is strictly between 0 and 1. Example: 0.4 is kept, while
        // 0 or 1.3 leave the default force of 1.
        val force = motionEvent.pressure
        if (force > 0 && force < 1) {
            createTouch.force = motionEvent.pressure
        }
        return createTouch
    }

    private fun getEventLocInPageCoordinate(
        motionEvent: MotionEvent,
        index: Int,
        calculateScroll: Boolean
    ): PointF {
        return getEventLocInPageCoordinate(motionEvent, index,  CUR_EVENT, calculateScroll)
    }
    /**
     * Picks the current or historical raw coordinates, then delegates the page mapping to the
     * float overload.
     */
    private fun getEventLocInPageCoordinate(
        motionEvent: MotionEvent,
        pointerIndex: Int,
        position: Int,
        calculateScroll: Boolean
    ): PointF {
        val eventX: Float
        val eventY: Float
        if (position == CUR_EVENT) {
            eventX = motionEvent.getX(pointerIndex)
            eventY = motionEvent.getY(pointerIndex)
        } else {
            eventX = motionEvent.getHistoricalX(pointerIndex, position)
            eventY = motionEvent.getHistoricalY(pointerIndex, position)
        }
        return getEventLocInPageCoordinate(eventX, eventY, calculateScroll)
    }

    /**
     * The result is the event's local position passed through value2dip, plus the view location,
     * plus every ancestor View's scroll offset when calculateScroll is true. That sum also goes
     * through value2dip before it is added.
     */
    private fun getEventLocInPageCoordinate(
        eventX: Float,
        eventY: Float,
        calculateScroll: Boolean
    ): PointF {
        locEventOffset[UniUtil.value2dip(eventX).toFloat()] = UniUtil.value2dip(eventY).toFloat()
        locLeftTop[0f] = 0f
        // Requires the component to be a BasicComponent; otherwise the cast throws
        // ClassCastException.
        val offset = (component as BasicComponent<*>).getViewLocation()
        if(offset!=null){
            // 加上视图自身的位置偏移
            locLeftTop.offset(offset[0].toFloat(), offset[1].toFloat())
        }
        // Without scroll calculation the ancestor walk is skipped, which gives the clientX/clientY
        // values.
        var parentView: View? = if(calculateScroll) component.hostView else null
        // Climbs through parents for as long as each parent is a View, so the walk stops at the
        // top of the view hierarchy.
        while (parentView != null) {
            if (parentView.parent is View) {
                // 子元素基于父元素偏移
                val parent =
                    parentView.parent as View
                locLeftTop.offset(parent.scrollX.toFloat(), parent.scrollY.toFloat())
            }
            parentView = if(parentView.parent is View) {
                parentView?.parent as View
            }else null
        }
        // Example: a view location of 200 px plus an ancestor scrollY of 100 px gives 300 px
        // before value2dip is applied.
        locLeftTop[UniUtil.value2dip(locLeftTop.x).toFloat()] = UniUtil.value2dip(locLeftTop.y).toFloat()
        locEventOffset.offset(locLeftTop.x, locLeftTop.y)
        // A fresh PointF is returned so callers never hold a reference to the reused scratch
        // object.
        return PointF(locEventOffset.x, locEventOffset.y)
    }

    private fun getEventLocInScreenCoordinate(motionEvent: MotionEvent, pointerIndex: Int): PointF {
        return getEventLocInScreenCoordinate(motionEvent, pointerIndex, CUR_EVENT)
    }
    private fun getEventLocInScreenCoordinate(
        motionEvent: MotionEvent,
        pointerIndex: Int,
        position: Int
    ): PointF {
        val eventX: Float
        val eventY: Float
        if (position == CUR_EVENT) {
            eventX = motionEvent.getX(pointerIndex)
            eventY = motionEvent.getY(pointerIndex)
        } else {
            eventX = motionEvent.getHistoricalX(pointerIndex, position)
            eventY = motionEvent.getHistoricalY(pointerIndex, position)
        }
        return getEventLocInScreenCoordinate(eventX, eventY)
    }

    /**
     * The local event position is offset by the host's getLocationOnScreen result and passed
     * through value2dip. With no host view, the offset stays (0, 0).
     */
    private fun getEventLocInScreenCoordinate(eventX: Float, eventY: Float): PointF {
        globalRect[0, 0, 0] = 0
        globalOffset[0] = 0
        // toInt truncates the position, so 10.7 px becomes 10 before the screen offset is added.
        globalEventOffset.set(eventX.toInt(), eventY.toInt())
        val screen_location = IntArray(2)
        component.hostView?.getLocationOnScreen(screen_location)
        globalEventOffset.offset(screen_location[0], screen_location[1])
        return PointF(UniUtil.value2dip(globalEventOffset.x).toFloat(), UniUtil.value2dip(globalEventOffset.y).toFloat())
    }
    /**
     * clientX/clientY take the scroll-free page position and pageX/pageY the scrolled one. The
     * pointer id is stored as a Float identifier, and force defaults to 1.
     */
    private fun createTouch(screenXY: PointF,pageXY: PointF,pageXYWithoutScroll: PointF,pointerId: Float): UniTouch {
        val touch = UniTouch()
        touch.clientX = pageXYWithoutScroll.x
        touch.clientY = pageXYWithoutScroll.y
        touch.pageX = pageXY.x
        touch.pageY = pageXY.y
        touch.screenX = screenXY.x
        touch.screenY = screenXY.y
        touch.identifier = pointerId
        touch.force = 1f
        return touch
    }

    /**
     * Releases the no-intercept request on the direct parent only.
     */
    private fun finishDisallowInterceptTouchEvent(v: View?) {
        val parent = v?.parent
        parent?.requestDisallowInterceptTouchEvent(false)
    }

    /**
     * Click and longpress play the system click sound on the host before the event is forwarded.
     */
    private fun sendEvent(type: String, value: UniEvent) {
        if(type == "click" || type == "longpress"){
            component.hostView?.playSoundEffect(SoundEffectConstants.CLICK)
        }
        component.sendEvent(type,value)
    }

    /**
     * Only reports whether pointer-events is none; the caller decides to block the touch stream
     * when this returns true.
     */
    fun dispatchPointerEvent(event: MotionEvent): Boolean {
        //付诸事件前
        //当节点pointer-events=none时, 阻断整个touch事件
        var pointerEventsNone = pointerEventsIsNone()
        return pointerEventsNone
    }
    /**
     * Uses actionMasked, so secondary fingers going down or up also update the hover class.
     */
    fun dispatchHoverClass(event: MotionEvent) {
        //付诸事件前, 按手指动作更新hover-class
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                //触屏手指按下, 复现鼠标悬停
                component.hoverClass?.onGesture("touchstart", event)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                //触屏手指抬起
                component.hoverClass?.onGesture("touchend", event)
            }
            MotionEvent.ACTION_MOVE -> {
                component.hoverClass?.onGesture("touchmove", event)
            }
            MotionEvent.ACTION_CANCEL -> {
                //触屏手指取消
                component.hoverClass?.onGesture("touchcancel", event)
            }
        }
    }
    fun onTouchEvent(v: View, event: MotionEvent): Boolean {
        // 将host的旋转和缩放应用到事件坐标上
        getHostView()?.let {
            // The camera rotations come first, then the 2D rotation is post-applied, then the
            // scale. event.transform changes the caller's event object in place.
            val matrix = Matrix()
            if(it.rotationX != 0f || it.rotationY != 0f){
                val camera = Camera()
                camera.save()
                camera.rotateX(it.rotationX)
                camera.rotateY(it.rotationY)
                camera.getMatrix(matrix)
                camera.restore()
            }
            if(it.rotation != 0f){
                matrix.postRotate(it.rotation)
            }
            if(it.scaleX != 1f || it.scaleY != 1f){
                matrix.postScale(it.scaleX,it.scaleY)
            }
            event.transform(matrix)
        }

        var consumed = false;
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN-> {
                // Each new finger re-enables click dispatch and records the view receiving the
                // gesture.
                dispatchClick = true
                touchView = v
                consumed = handleMotionEvent("touchstart", event)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP-> {
                //touch事件结束时, 允许父元素重新拦截事件
                finishDisallowInterceptTouchEvent(v)
                consumed = handleMotionEvent("touchend", event)
            }
            MotionEvent.ACTION_MOVE -> {
                consumed = handleMotionEvent("touchmove", event)
            }
            MotionEvent.ACTION_CANCEL -> {
                finishDisallowInterceptTouchEvent(v)
                consumed = handleMotionEvent("touchcancel", event)
            }
        }

        // Runs after the action switch on every event, while a stopPropagation listener is
        // registered.
        if (isStopPropagation()) {
            //stopPropagation时, 禁止父元素拦截事件
            val stop = v.parent != null
            v.parent?.requestDisallowInterceptTouchEvent(stop)
        }

        // Runs after the touch events are sent, so touchstart and touchend reach the component
        // before click or longpress.
        handleClickAndLongPressEvent(event)

        // onDown is placed first so it is evaluated for every event. The result is true unless the
        // host is zero-scaled and no matching touch listener exists.
        consumed = onDown(event) || consumed
        return consumed
    }
    /**
     * Stops the host's direct parent from intercepting and suppresses the click of the current
     * gesture until the next down.
     */
    fun preventDefault(){
        val view = component.hostView
        val parent = view?.parent
        parent?.requestDisallowInterceptTouchEvent(true)
        dispatchClick = false
    }
}
