/*
 * Drives a component's hover-class state from touch gestures. touchstart posts a delayed show on
 * the main looper. Moving outside the host view's visible area hides at once and marks the hover
 * cancelled. touchend or touchcancel schedules a hide. The companion flag and id list are shared
 * by all controllers: while one touch is active, only the touched component's ancestors that have
 * a hover class may also react. Nothing happens until hoverOptions is non-null and enabled is
 * true.
 */
package io.dcloud.animation

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import io.dcloud.uniapp.ui.component.BasicComponent
import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uts.Map
import io.dcloud.uts.utsMapOf

class HoverClassController(
    var component: IComponent?,
    options: Map<String, Any>? = null
) {

    /**
     * Milliseconds from touchstart until the hover class is applied.
     */
    var startDelay = 50 // 延迟显示 hover 效果

    /**
     * Milliseconds the hover class stays after release. When release comes before the hover
     * appeared, this is added to startDelay instead.
     */
    var stopDelay = 400 // 停止后隐藏 hover 效果

    var hoverOptions: Map<String, Any>? = null

    /**
     * True from showHover until hideHover.
     */
    private var hoverActive = false

    /**
     * Set when the finger leaves the view. Only the next showHover clears it.
     */
    private var hoverCancelled = false

    var enabled: Boolean = true

    init {
        mergeHoverOptions(options)
    }

    /**
     * Entries from map are layered over existing options, and the map is created on first use. A
     * null map changes nothing, so a controller built without options ignores all touches.
     */
    fun mergeHoverOptions(map: Map<String, Any>?) {
        if (map != null) {
            if (hoverOptions == null) {
                hoverOptions = utsMapOf()
            }
            hoverOptions?.let {
                it.putAll(map)
            }
        }
    }

    /**
     * The show and hide tasks always run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * When true, touchstart stops a BasicComponent parent from receiving hover touches until
     * scheduleHide restores it.
     */
    var receiveTouch: Boolean = false

    private var touching = false

    private var touchStartTime = 0L

    fun onTouchEvent(gestureType: String, event: MotionEvent?) {
        if (hoverOptions == null || !enabled) {
            return
        }
        when (gestureType) {
            "touchstart" -> {
                // While another touch owns hover, a controller may react only if its component id
                // was collected into activeHoverIds at that touch's start.
                if (globalHoverActive) {
                    val id = component?.id
                    if (!activeHoverIds.contains(id)) {
                        return
                    }
                }
                touchStartTime = SystemClock.uptimeMillis()
                val parent = this.component?.getParent()
                if (receiveTouch && parent is BasicComponent<*>) {
                    parent.setHoverReceiveTouch(false) // 父元素不可以响应 onTouch 事件
                }
                // Dropping pending tasks makes a quick re-touch restart both timers.
                handler.removeCallbacks(hideTask)
                handler.removeCallbacks(showTask)
                // The first controller to see touchstart records its hover-class ancestors and
                // claims the shared flag.
                if (!globalHoverActive) {
                    this.component?.let { addHoverIds(it) }
                    globalHoverActive = true
                }
                touching = true
                handler.postDelayed(showTask, startDelay.toLong())
            }
            "touchmove" -> {
                if (hoverCancelled || !touching) {
                    return
                }
                val view = component?.getHostView() ?: return

                event?.let {
                    val rect = Rect()
                    view.getGlobalVisibleRect(rect)
                    // Compares screen coordinates: the raw x and y of the event against the view's
                    // global visible rect.
                    if (!rect.contains(
                            it.getRawX().toInt(), it.getRawY().toInt()
                        )
                    ) {
                        // 超出了当前View
                        handler.removeCallbacks(showTask)
                        scheduleHide(false)
                        hoverCancelled = true
                        hoverActive = false
                    }
                }
            }
            "touchend", "touchcancel" -> {
                // Release clears the shared claim, so the next touchstart anywhere starts fresh.
                if (touching) {
                    scheduleHide(true)
                    touching = false
                    if (globalHoverActive) {
                        globalHoverActive = false
                        activeHoverIds.clear()
                    }
                }
            }
        }
    }

    /**
     * After this, pending show and hide tasks return early because the component is null.
     */
    fun reset() {
        component = null
        hoverOptions?.let {
            it.clear()
        }
    }

    private val showTask = Runnable { showHover(this) }

    /**
     * The parent always gets hover touches back before the hide is scheduled.
     */
    fun scheduleHide(delayed: Boolean) {
        val parent = this.component?.getParent()
        if (parent is BasicComponent<*>) {
            parent.setHoverReceiveTouch(true) // 父元素恢复响应 onTouch 事件
        }
        handler.removeCallbacks(hideTask)
        if (delayed) {
            // 走到这里时候只有两种情况：1. hover 样式尚未出现，2. hover 样式已经出现
            // 拆分两种情况分别进行处理
            if (!hoverActive) {
                // 情况1：执行消失任务时，hover 样式尚未出现
                // 在 touchStartTime + startDelay + stopDelay 时刻隐藏
                val delay = touchStartTime + startDelay + stopDelay
                // postAtTime uses the same uptime clock as touchStartTime. For a touch at 1000
                // released at 1020, the hide runs at 1000+50+400=1450, so the hover shown at 1050
                // stays visible for 400 ms.
                handler.postAtTime(hideTask, delay)
            } else if (hoverCancelled) {
                return
            } else {
                // 情况2：执行消失任务时，hover 样式已经出现，则在此基础上保持hover样式为 stopDelay 时间
                handler.postDelayed(hideTask, stopDelay.toLong())
            }
        } else {
            // Runs on the calling thread, so the hover class is removed immediately.
            hideTask.run()
        }
    }

    private val hideTask = Runnable { hideHover(this) }

    fun addHoverIds(component: IComponent) {
        component.getParent()?.let { parent ->
            collectHoverIds(parent, activeHoverIds)
        }
    }

    /**
     * Walks up the parent chain, adding each component whose hover class is non-null. addHoverIds
     * starts at the parent, so the touched component is not listed. For example, text inside a
     * hover view inside a plain view yields only the hover view's id.
     */
    fun collectHoverIds(component: IComponent, outIds: MutableList<String?>) {
        if (component.getHoverClass() != null) {
            outIds.add(component.id)
        }
        component.getParent()?.let { parent ->
            collectHoverIds(parent, outIds)
        }
    }

    companion object {

        @JvmField
        var globalHoverActive: Boolean = false

        @JvmField
        val activeHoverIds: MutableList<String?> = mutableListOf()

        private fun showHover(p: HoverClassController) {
            // Idempotent: a controller that is already active, or one with a missing or destroyed
            // component, is skipped.
            if (p.hoverActive || p.component == null || p.component!!.isDestroyed()) {
                return
            }
            p.component!!.setHoverClassStatus(true)
            p.hoverCancelled = false
            p.hoverActive = true
        }

        private fun hideHover(p: HoverClassController) {
            if (p.component == null || p.component!!.isDestroyed()) {
                return
            }
            // hoverCancelled is left as it is, so a cancelled hover stays cancelled until the next
            // show.
            p.component!!.setHoverClassStatus(false)
            p.hoverActive = false
        }
    }
}
