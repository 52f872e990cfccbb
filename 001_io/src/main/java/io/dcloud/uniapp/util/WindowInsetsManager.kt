/*
 * Lets several callers share the single window-insets listener that a View can hold. It keeps one
 * queue of callbacks per view in `listeners`. The platform listener runs every queued callback
 * through `traversal`. A one-shot callback is dropped after it runs, and a continuous one stays.
 * `init` and `updateNavigationMode` register such callbacks and write the results into the shared
 * `hasDisplayCutout`, `displayCutoutRect` and `systemBarsRect`.
 */
package io.dcloud.uniapp.util

import android.app.Activity
import android.graphics.Rect
import android.provider.Settings
import android.view.View
import android.view.Window
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import io.dcloud.uniapp.appframe.IUniNativePage
import io.dcloud.uniapp.appframe.UniAppManager
import java.util.concurrent.ConcurrentLinkedQueue

object WindowInsetsManager {

    /**
     * Holds one entry per view that currently has the platform listener installed; the entry is
     * removed when its queue drains or when the listener is cancelled.
     */
    private val listeners by lazy { mutableMapOf<View, Queue>() }

    /**
     * Overwritten in place by each continuous `updateNavigationMode` callback, so readers see the
     * latest left/top/right/bottom cutout insets in pixels.
     */
    val displayCutoutRect: Rect by lazy { Rect() }
    val systemBarsRect: Rect by lazy { Rect() }
    /**
     * Set only by the one-shot callback from `init`; it is true only when the cutout reports at
     * least one bounding rect.
     */
    var hasDisplayCutout: Boolean = false

    /**
     * The queue's iterator may or may not see callbacks offered while the first pass is running.
     * The second pass runs only the callbacks whose `traversal` flag is still false, so every
     * callback runs once in this dispatch. The flag is never reset, but continuous callbacks still
     * run again on each dispatch through the first pass.
     */
    private fun traversal(queue: Queue, insets: WindowInsetsCompat) {
        val iterator = queue.queue.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()
            next.traversal = true
            next.block.invoke(insets)
            if (!next.continuous) {
                iterator.remove()
            }
        }
        // Callbacks added during the first pass have not been invoked yet
        if (queue.modify) {
            // Cleared before the catch-up pass, so a later dispatch only repeats it if new
            // callbacks are offered again.
            queue.modify = false
            val iterator = queue.queue.iterator()
            while (iterator.hasNext()) {
                val next = iterator.next()
                if (!next.traversal) {
                    next.traversal = true
                    next.block.invoke(insets)
                    if (!next.continuous) {
                        iterator.remove()
                    }
                }
            }
        }
    }

    fun init(activity: Activity) {
        setOnApplyWindowInsetsListener(activity.window.decorView) {
            hasDisplayCutout = it.displayCutout?.boundingRects?.isNotEmpty() ?: false
        }
    }

    fun updateNavigationMode(activity: Activity?, page: IUniNativePage, block: (mode: String) -> Unit) {
        activity ?: return
        updateNavigationMode(activity.window, page, block)
    }

    fun updateNavigationMode(window: Window?, page: IUniNativePage, block: (mode: String) -> Unit) {
        window ?: return
        // Continuous, so the mode is recomputed on every insets dispatch. For example, a bottom
        // navigation inset of 0 with left navigation and gesture insets of 48 gives "left_button".
        // Bottom insets of 48 and 0 for navigation and gestures give "button". Bottom insets of 24
        // and 60 give "gesture_indicator". Equal non-zero bottoms give "button" unless the secure
        // setting equals 2.
        setOnApplyWindowInsetsListener(window.decorView, true) {
            val displayCutout = it.getInsets(WindowInsetsCompat.Type.displayCutout())
            displayCutoutRect.set(displayCutout.left, displayCutout.top, displayCutout.right, displayCutout.bottom)
            val systemBars = it.getInsets(WindowInsetsCompat.Type.systemBars())
            systemBarsRect.set(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            // 找到底部 tabbar 显示的页面
            val tabPage: IUniNativePage = page.tabsNode?.currentItemId?.let { itemId ->
                UniAppManager.currentApp.findPageAllById(itemId)
            } ?: page
            // The rects above are still updated before this early return, even though the
            // navigation insets are not read.
            if (tabPage.hideBottomNavigationIndicator) {
                block("fullscreen")
                return@setOnApplyWindowInsetsListener
            }
            val navigationBars = it.getInsets(WindowInsetsCompat.Type.navigationBars())
            val systemGestures = it.getInsets(WindowInsetsCompat.Type.systemGestures())
            val id = try {
                // Falls back to 0 when the setting does not exist, which can only lead to "button"
                // in the equal-insets case.
                Settings.Secure.getInt(window.context.contentResolver, "navigation_mode");
            } catch (e: Settings.SettingNotFoundException) {
                0
            }
            val mode = when {
                navigationBars.bottom == 0 -> {
                    when {
                        navigationBars.left != 0 && systemGestures.left != 0 -> "left_button"
                        navigationBars.right != 0 && systemGestures.right != 0 -> "right_button"
                        else -> "fullscreen"
                    }
                }
                systemGestures.bottom == 0 -> "button"
                navigationBars.bottom != systemGestures.bottom ||
                        id == 2 -> "gesture_indicator"
                else -> "button"
            }
            block(mode)
        }
    }

    /**
     * Drops every pending callback for the view and detaches the platform listener; a later
     * registration then installs a fresh one.
     */
    fun cancelContinuousOnApplyWindowInsetsListener(view: View?) {
        view ?: return
        listeners[view]?.queue?.clear()
        listeners.remove(view)
        ViewCompat.setOnApplyWindowInsetsListener(view, null)
    }

    /**
     * 实现多个 setOnApplyWindowInsetsListener 监听器
     *
     * @param view 监听器控件
     * @param continuous 是否每次 WindowInsets 都响应，即是否持续监听
     * @param block 响应方法
     */
    fun setOnApplyWindowInsetsListener(view: View?, continuous: Boolean = false, block: (insets: WindowInsetsCompat) -> Unit) {
        view ?: return
        // The first registration installs the platform listener and requests insets so the
        // callback runs soon. Later registrations only join the queue and set `modify` for the
        // catch-up pass.
        if (!listeners.containsKey(view)) {
            val queue = ConcurrentLinkedQueue<Callback>()
            queue.offer(Callback(block, continuous, false))
            listeners[view] = Queue(queue, false)
            ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
                val realQueue = listeners[v]
                if (realQueue != null) {
                    traversal(realQueue, insets)
                    // When only one-shot callbacks were queued and all have run, the view is
                    // released and its listener detached.
                    if (realQueue.queue.isEmpty()) {
                        listeners.remove(v)
                        ViewCompat.setOnApplyWindowInsetsListener(v, null)
                    }
                }
                // Passes the insets on to the view's default handling, so registering callbacks
                // does not consume them.
                ViewCompat.onApplyWindowInsets(v, insets)
            }
            ViewCompat.requestApplyInsets(view)
        } else {
            val queue = listeners[view] ?: return
            queue.modify = true
            queue.queue.offer(Callback(block, continuous, false))
        }
    }

    data class Queue(val queue: ConcurrentLinkedQueue<Callback>, var modify: Boolean)

    data class Callback(
        val block: (insets: WindowInsetsCompat) -> Unit,
        val continuous: Boolean,
        var traversal: Boolean
    )
}
