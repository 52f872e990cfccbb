/*
 * Keeps, for each View, a queue of callbacks that receive window insets, and runs them from one
 * ViewCompat insets listener per view. The first registration for a view creates its queue,
 * installs that listener and requests insets; each later dispatch runs the queue through
 * traversal, drops one-shot callbacks, and detaches the listener once the queue is empty. init and
 * updateNavigationMode both register on the window's decor view. init records whether a cutout
 * exists. updateNavigationMode keeps the shared cutout and system-bar rects current and reports a
 * navigation-mode string on every dispatch.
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

/**
 * 窗口内边距管理器
 */
object WindowInsetsManager {
    /**
     * 是否存在刘海屏
     */
    @get:JvmName("hasDisplayCutout")
    var hasDisplayCutout = false
    /**
     * The property getter is renamed to hasDisplayCutout on the JVM, so this function can use the
     * getHasDisplayCutout name without a clash, and Java callers get both.
     */
    fun getHasDisplayCutout() = hasDisplayCutout

    /**
     * 刘海区域矩形
     */
    @get:JvmName("displayCutoutRect")
    val displayCutoutRect: Rect by lazy { Rect() }
    /**
     * The same Rect instance is overwritten in place on each dispatch, so a caller holding it sees
     * later values without calling again.
     */
    fun getDisplayCutoutRect() = displayCutoutRect

    /**
     * 系统窗口区域矩形
     */
    @get:JvmName("systemBarsRect")
    val systemBarsRect: Rect by lazy { Rect() }
    fun getSystemBarsRect() = systemBarsRect

    /**
     * Keyed by view identity in a plain map with no locking; entries are added on the first
     * registration and removed on cancel or when a queue drains.
     */
    private val listeners by lazy { mutableMapOf<View, Queue>() }


    /**
     * The first pass runs every callback, marks it, and removes the one-shot ones. If callbacks
     * were added since modify was last cleared, a second pass runs only those still unmarked, such
     * as ones the first iterator did not reach. The traversal flag is never reset, so only the
     * second pass uses it.
     */
    private fun traversal(queue: Queue, insets: WindowInsetsCompat) {
        var iterator = queue.queue.iterator()
        while (iterator.hasNext()) {
            val callback = iterator.next()
            callback.traversal = true
            callback.block(insets)
            if (!callback.continuous) {
                iterator.remove()
            }
        }
        if (queue.modify) {
            queue.modify = false
            iterator = queue.queue.iterator()
            while (iterator.hasNext()) {
                val callback = iterator.next()
                if (!callback.traversal) {
                    callback.traversal = true
                    callback.block(insets)
                    if (!callback.continuous) {
                        iterator.remove()
                    }
                }
            }
        }
    }

    /**
     * 初始化
     * @param activity 页面activity实例
     */
    fun init(activity: Activity) {
        // 设置是否有刘海
        setOnApplyWindowInsetsListener(activity.window.decorView) { insets ->
            hasDisplayCutout = insets.displayCutout?.boundingRects?.size ?: 0 > 0
        }
    }

    /**
     * 更新导航类型
     * @param activity 页面activity实例
     * @param page 当前页面
     * @param block 监听导航类型变化
     */
    fun updateNavigationMode(activity: Activity?, page: IUniNativePage, block: (String) -> Unit) {
        // A null activity gives a null window, which the overload below turns into a no-op.
        updateNavigationMode(activity?.window, page, block)
    }

    /**
     * 更新导航类型
     * @param window 页面activity实例的window对象
     * @param page 当前页面
     * @param block 监听导航类型变化
     */
    fun updateNavigationMode(window: Window?, page: IUniNativePage, block: (String) -> Unit) {
        // The listener is registered as continuous, so it runs on every insets dispatch until
        // cancelContinuousOnApplyWindowInsetsListener is called for the decor view.
        if (window == null) return
        // navigation_mode 0-三键，1-两键，2-全面屏
        setOnApplyWindowInsetsListener(window.decorView, true) { insets ->
            val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
            displayCutoutRect.set(cutout.left, cutout.top, cutout.right, cutout.bottom)

            val system = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            systemBarsRect.set(system.left, system.top, system.right, system.bottom)

            // With tabs, the page of the current tab item decides; if there is no tab node, no
            // current id, or the lookup finds nothing, the given page is used.
            val curPage = page.tabsNode
                ?.currentItemId?.let { UniAppManager.currentApp.findPageAllById(it) }
                ?: page

            // 页面要求隐藏底部导航指示器时按全屏处理
            if (curPage.hideBottomNavigationIndicator) {
                block("fullscreen")
            } else {
                val navigation = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
                val gesture = insets.getInsets(WindowInsetsCompat.Type.systemGestures())
                var navigationMode =
                    try {
                        Settings.Secure.getInt(window.context.contentResolver, "navigation_mode")
                    } catch (ignore: Settings.SettingNotFoundException) {
                        0 // 找不到该值时按0处理
                    }
                // For example, a bottom inset of 48 for both navigation and gestures with mode 0
                // gives "button", while a navigation bottom of 24 against a gesture bottom of 60
                // gives "gesture_indicator".
                block(
                    if (navigation.bottom != 0) {
                        if (navigation.bottom != gesture.bottom || navigationMode == 2)
                            "gesture_indicator"
                        else if (navigation.bottom == gesture.bottom || (navigationMode == 0 || navigationMode == 1))
                            "button"
                        else
                            "unknown"
                    } else {
                        // With no bottom navigation inset, buttons on a side are detected when
                        // both the navigation and the gesture insets are non-zero on that side.
                        if (navigation.left != 0 && gesture.left != 0) {
                            "left_button"
                        } else if (navigation.right != 0 && gesture.right != 0) {
                            "right_button"
                        } else {
                            "fullscreen"
                        }
                    }
                )
            }

        }
    }

    /**
     * 取消当前[view]注册的持续监听器
     * @param view 例如window.decorView
     */
    fun cancelContinuousOnApplyWindowInsetsListener(view: View?) {
        if (view == null) return
        // Drops every pending callback, one-shot ones included, and detaches the platform listener
        // so the view gets default insets handling again.
        listeners.get(view)?.queue?.clear()
        listeners.remove(view)
        ViewCompat.setOnApplyWindowInsetsListener(view, null)
    }

    /**
     * 添加当前[view]注册的监听器
     * @param continuous 是否持续执行。 true：在处理每次寻求时都会回调[block]。false: 仅当添加监听器时回调
     * @param block 回调函数
     */
    fun setOnApplyWindowInsetsListener(view: View?, continuous: Boolean = false, block: (WindowInsetsCompat) -> Unit) {
        if (view == null) return
        // Adding to an existing queue does not request insets, so the new callback runs only on
        // the next dispatch the system or another caller triggers.
        if (listeners.containsKey(view)) {
            listeners[view]?.let {
                it.modify = true
                it.queue.offer(Callback(block, continuous, false))
            }
        } else {
            val queue = ConcurrentLinkedQueue<Callback>()
            queue.offer(Callback(block, continuous, false))
            listeners[view] = Queue(queue, false)
            ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
                listeners[v]?.let {
                    traversal(it, insets)
                    // Once only one-shot callbacks were queued and all have run, the listener is
                    // removed, so a later registration reinstalls it and requests insets again.
                    if (it.queue.isEmpty()) {
                        listeners.remove(v)
                        ViewCompat.setOnApplyWindowInsetsListener(v, null)
                    }
                }
                // Passes the insets to the view's default handling and returns its result, so the
                // callbacks observe insets without consuming them.
                ViewCompat.onApplyWindowInsets(v, insets)
            }
            ViewCompat.requestApplyInsets(view)
        }
    }

    /**
     * 回调实体
     * @param block 回调函数
     * @param continuous 是否持续执行。 true：在处理每次寻求时都会回调[block]。false: 仅当添加监听器时回调
     * @param traversal 该回调对象是否已完成遍历
     */
    data class Callback(val block: (WindowInsetsCompat) -> Unit, val continuous: Boolean, var traversal: Boolean)

    /**
     * 待执行回调队列
     * @param queue 回调队列
     * @param modify true：遍历时，又有新的回调被添加
     */
    data class Queue(val queue: ConcurrentLinkedQueue<Callback>, var modify: Boolean)
}
