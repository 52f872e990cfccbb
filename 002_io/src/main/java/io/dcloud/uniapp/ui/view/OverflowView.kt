/*
 * Lets a view group show and take touches on children drawn outside its bounds when overflow is
 * "visible", and clip its content to its border shape when overflow is "hidden". updateOverflow
 * switches clipChildren and records, in the parent, weak references to child groups that set
 * "visible". applyOverflowClip runs while drawing and clips either the canvas or the view outline.
 * Touches flow from dispatchOverflowTouchEvent to dispatchTouchToChildren, which tries the
 * recorded overflow children first and then the children in drawing order. Hit tests use global
 * visible rects and a shared visited list that is cleared after each test.
 */
package io.dcloud.uniapp.ui.view

import android.graphics.Canvas
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import io.dcloud.uniapp.ui.gesture.GestureObservable
import io.dcloud.uniapp.ui.view.scroller.ScrollController
import io.dcloud.uniapp.util.LogUtils
import io.dcloud.uniapp.util.ViewUtils
import java.lang.ref.WeakReference

interface OverflowView : IOverflow {
    /**
     * One list shared by every OverflowView; hitTestOverflow clears it after each test, so it only
     * holds the groups already entered during a single hit test.
     */
    object VisitedGroups {
        private val visited = ArrayList<ViewGroup>()

        @JvmStatic
        fun getVisited(): MutableList<ViewGroup> {
            return visited
        }
    }


    /**
     * For "visible", this view stops clipping its children and registers itself with its parent.
     * The parent call passes updateParent = false, so the notification goes up one level only.
     * A repeated "visible" call for the same child does not add a second entry.
     */
    fun updateOverflow(overflow: String, updateParent: Boolean = true, child: ViewGroup? = null) {
        val viewGroup = implView
        when (overflow) {
            "visible" -> {
                if (canOverflowVisible) {
                    viewGroup.clipChildren = false
                    if (updateParent) {
                        // 通知父组件记录当前组件设置了overflow: visible
                        (viewGroup.parent as? OverflowView)?.updateOverflow(overflow, updateParent = false, child = viewGroup)
                    } else {
                        // 标记子组件设置了overflow: visible
                        if (child != null) {
                            // The list is created lazily, and null means no child is recorded; the
                            // "hidden" branch and dispatchTouchToChildren both depend on that.
                            if (weakOverflowChildren == null) {
                                weakOverflowChildren = ArrayList()
                            }
                            // Entries are compared by referent, so a second "visible" call for the
                            // same child adds nothing.
                            if (weakOverflowChildren!!.none { it.get() == child }) {
                                weakOverflowChildren!!.add(WeakReference(child))
                            }
                        }
                    }
                    viewGroup.invalidate()
                }
            }
            "hidden" -> {
                // Removes this view's entry from its parent's list and sets the parent back to
                // clipping only once no recorded child remains and the parent allows visible
                // overflow; this view's own clipChildren is left unchanged.
                val parent = viewGroup.parent as?  ViewGroup
                if (parent is OverflowView) {
                    // Cleared references are skipped; if this view is not in the list, removeChild
                    // stays null and the remove below changes nothing.
                    val removeChild =  parent.weakOverflowChildren?.let {
                        var removeChild: WeakReference<ViewGroup>? = null
                        it.forEach { weakChild ->
                            weakChild.get()?.let{ realChild->
                                if (realChild == viewGroup) {
                                    removeChild = weakChild
                                }
                            }

                        }
                        removeChild
                    }
                    parent.weakOverflowChildren?.remove(removeChild)
                    // An empty list is set back to null so the null checks elsewhere treat the
                    // parent as having no overflow children.
                    if (parent.weakOverflowChildren?.isEmpty() == true) {
                        parent.weakOverflowChildren = null
                    }
                    if (parent.canOverflowVisible && parent.weakOverflowChildren == null) {
                        parent.clipChildren = true
                    }
                } else {
                    // A parent that is not an OverflowView keeps no record, so it gets
                    // clipChildren = true right away.
                    parent?.apply {
                        parent.clipChildren = true
                    }
                }
                viewGroup.invalidate()
            }
            else -> {
                // Any other value is only logged; no clipping state changes.
                LogUtils.e("UniView", "setOverflow: Unknown overflow type =$overflow")
            }
        }
    }


    /**
     * Called with the drawing canvas. "visible" empties the cached path and turns off outline
     * clipping for ScrollController views, so nothing is clipped.
     */
    fun applyOverflowClip(canvas: Canvas) {
        val viewGroup = implView
        val overflow = this.overflow
        if (overflow == "visible") {
            overflowPath?.rewind()
            if (viewGroup is ScrollController) {
                viewGroup.outlineProvider = null
                viewGroup.clipToOutline = false
            }
            return
        }

        // Any overflow other than "hidden", including null, gets no drawable and so no clip.
        val borderDrawable = if (overflow == "hidden") ViewUtils.getBorderDrawable(viewGroup) else null
        // Clipping happens only when the border has a width or a positive corner radius.
        if (borderDrawable != null && (borderDrawable.hasBorderWidth() || borderDrawable.hasPositiveRadius())) {
            // Scroll containers clip through the view outline, which moves with scrolling, when
            // the API level is R or higher or all corners match; otherwise the path below is used.
            if (viewGroup is ScrollController && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || borderDrawable.isUniformCorners())) {
                viewGroup.outlineProvider = borderDrawable.getViewOutlineProvider()
                if (!viewGroup.clipToOutline) {
                    viewGroup.clipToOutline = true;
                }
            } else {
                // The rect and path are kept in properties and reused on each draw instead of
                // being allocated again.
                var rect = overflowRect
                if (rect == null) {
                    rect = RectF().also { overflowRect = it }
                }

                var height = viewGroup.height.toFloat()
                var width = viewGroup.width.toFloat()
                // Scroll containers clip over their full scroll size, so a 300px-high view with
                // 1200px of content gets a 0..1200 rect.
                if (viewGroup is ScrollController) {
                    height = viewGroup.scrollHeight.toFloat()
                    width = viewGroup.scrollWidth.toFloat()
                }

                rect.set(0f, 0f, width, height);

                var path = overflowPath
                if (path == null) {
                    path = android.graphics.Path().also { overflowPath = it }
                }

                // rewind clears the old shape before buildContentClip fills the path for the
                // current size.
                path.rewind()
                borderDrawable.buildContentClip(rect, path)
                canvas.clipPath(path)
            }
        }
    }


    /**
     * Children recorded as overflowing get the event first, because their overflowing parts lie
     * outside the bounds normal dispatch tests; only if they do not consume it are the
     * drawing-order children tried.
     */
    fun dispatchTouchToChildren(ev: MotionEvent): Boolean {
        var consumed = false
        if (this.weakOverflowChildren != null) {
            // 优先处理有overflow: visible属性的子节点
            if (this.consumeTouchEvent(ev)) {
                consumed = true
            } else {
                if (this.dispatchSubViews(ev)) {
                    consumed = true
                }
            }
        } else {
            // 处理常规子节点
            if (this.dispatchSubViews(ev)) {
                consumed = true
            }
        }
        return consumed
    }

    /**
     * Walks drawingOrderList from last to first, so the child drawn on top is asked first. Each
     * OverflowView child gets a translated copy, which is recycled on both paths, and the loop
     * stops at the first child that consumes it. Other children are skipped.
     */
    fun dispatchOverflowTouchInOrder(ev: MotionEvent): Boolean {
        var consumed = false
        if ((implView as? UniView)?.drawingOrderManager?.drawingOrderList != null) {
            for (i in ((implView as? UniView)?.drawingOrderManager
                ?.drawingOrderList?.size ?: 0) - 1 downTo 0) {
                val view = (implView as? UniView)?.drawingOrderManager?.drawingOrderList?.get(i)
                if (view is OverflowView) {
                    val offsetEvent = this.transformTouchEvent(ev, view)
                    if (view.dispatchOverflowTouchEvent(offsetEvent)) {
                        offsetEvent.recycle()
                        consumed = true
                        break
                    }
                    offsetEvent.recycle()
                }
            }
        }
        return consumed
    }

    /**
     * Maps a point from this view's coordinates into the target's content: a child at x=100 with
     * scrollX=20 turns x=150 into 150+20-100=70. The caller must recycle the returned event.
     */
    fun transformTouchEvent(ev: MotionEvent, targetView: View): MotionEvent {
        val offsetX = targetView.scrollX - targetView.x
        val offsetY = targetView.scrollY - targetView.y
        val offsetEvent = MotionEvent.obtain(ev)
        offsetEvent.offsetLocation(offsetX, offsetY)
        return offsetEvent
    }

    // 递归检查触摸点是否命中绘制顺序在当前节点之上的兄弟节点
    private fun hitTestOverflowChildren(
        viewGroup: ViewGroup,
        x: Int, y: Int
    ): Boolean {
        // Needs viewGroup to have a ViewGroup parent; the cast throws otherwise.
        val parent = viewGroup.parent as ViewGroup
        // Siblings are sorted by drawing order, with missing entries counted as 0; sortedWith is
        // stable, so ties keep child order.
        val children = parent.children.sortedWith { o1, o2 ->
            val i1 = ((parent as? UniView)?.drawingOrderManager?.mDrawingOrderMap?.get(o1) ?: 0)
            val i2 = ((parent as? UniView)?.drawingOrderManager?.mDrawingOrderMap?.get(o2) ?: 0)
            i1.compareTo(i2)
        }.toMutableList()
        // Starts with the top-drawn sibling and stops at viewGroup, so only siblings drawn above
        // it can block the point.
        for (i in children.size - 1 downTo 0) {
            val child = children[i]
            if (child == viewGroup) {
                break
            }
            val rect = Rect()
            if (child.getGlobalVisibleRect(rect) && rect.contains(x, y)) {
                return true
            } else if (child is ViewGroup && child is OverflowView) {
                if (child.weakOverflowChildren != null) {
                    child.weakOverflowChildren?.forEach { r ->
                        val child = r.get() ?: return@forEach // 子节点已被回收则跳过
                        // Meeting a group already entered in this test ends the whole test with
                        // false, which stops cycles.
                        if (VisitedGroups.getVisited().contains(child)) {
                            return false
                        }
                        VisitedGroups.getVisited().add(child)
                        for (j in 0 until child.childCount) {
                            val grandChild = child.getChildAt(j)
                            val grandRect = Rect()
                            if (grandChild.getGlobalVisibleRect(grandRect) && grandRect.contains(x, y)) {
                                if (hitTestOverflowChildren((grandChild.parent as ViewGroup), x, y)) {
                                    return true
                                }
                            }
                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * Clearing after every test keeps the shared list from carrying entries into the next hit
     * test.
     */
    private fun hitTestOverflow(viewGroup: ViewGroup, x: Int, y: Int): Boolean {
        val result = hitTestOverflowChildren(viewGroup, x, y)
        VisitedGroups.getVisited().clear() // 清除访问记录

        return result
    }

    fun isTouchInView(view: View, x: Int, y: Int) : Boolean {
        var result = false
        val rect = Rect()
        if (view.getGlobalVisibleRect(rect)) {
            if(rect.contains(x, y)){
                result = true
            }
        }
        return result
    }

    /**
     * 处理越界子节点
     */
    fun dispatchTouchToOverflowChildren(ev: MotionEvent): Boolean {
        // For each recorded group, gathers the children that contain the raw screen point while
        // their parent's visible area does not, so only the overflowing part counts, and drops any
        // child covered by a sibling drawn above.
        for (weakRef in weakOverflowChildren ?: emptyList()) {
            val overflowViewGroup = weakRef.get()
            val children = mutableListOf<View>()

            // 直接从当前 weakRef 获取子节点
            for (i in 0 until (overflowViewGroup?.childCount ?: 0)) {
                val childView = overflowViewGroup?.getChildAt(i) ?: continue
                val rect = Rect()
                var isVisible = childView.getGlobalVisibleRect(rect)
                val x = ev.rawX.toInt()
                val y = ev.rawY.toInt()
                if (!isTouchInView((childView.parent as View), x, y) && isVisible && rect.contains(x, y)) {
                    val parent = childView.parent as ViewGroup
                    // 基于子节点的父节点进行递归检查
                    if (!hitTestOverflow(parent, x, y)) {
                        children.add(childView)
                    }
                }
            }
            // Sorting ascending by drawing order makes last() the child drawn on top. The method
            // returns after the first group that has hit children; later groups are not tried.
            if (children.size > 0) {
                // 按照 drawingOrderManager 中定义的顺序分发事件
                val sortedChildren = children.sortedWith { o1, o2 ->
                    val i1 = (((overflowViewGroup as? UniView)?.drawingOrderManager?.mDrawingOrderMap?.get(o1))
                        ?: 0)
                    val i2 = (((overflowViewGroup as? UniView)?.drawingOrderManager?.mDrawingOrderMap?.get(o2))
                        ?: 0)
                    i1.compareTo(i2)
                }
                val view = sortedChildren.last()

                // 计算坐标偏移
                val offsetX = (overflowViewGroup?.let { it.scrollX - it.x } ?: 0f) +
                        view.scrollX - view.x
                val offsetY = (overflowViewGroup?.let { it.scrollY - it.y } ?: 0f) +
                        view.scrollY - view.y

                // 创建新的 MotionEvent 并转换坐标
                val offsetEvent = MotionEvent.obtain(ev).apply {
                    offsetLocation(offsetX, offsetY)
                }
                // If the gesture dispatcher handles the pointer event, the method returns false.
                // Otherwise the event goes through normal dispatch and hover-class handling, and
                // that dispatch result is returned.
                if (view is GestureObservable) {
                    if (view.gestureDispatcher?.dispatchPointerEvent(offsetEvent) == true) {
                        offsetEvent.recycle()
                        return false
                    } else {
                        val dispatchTouchEvent = view.dispatchTouchEvent(offsetEvent)
                        view.gestureDispatcher?.dispatchHoverClass(offsetEvent)
                        offsetEvent.recycle()
                        return dispatchTouchEvent
                    }
                } else {
                    val dispatchTouchEvent = view.dispatchTouchEvent(offsetEvent)
                    offsetEvent.recycle()
                    return dispatchTouchEvent
                }
            }
        }
        return false
    }

    // 属性
    override var overflow: String?
    var overflowRect: RectF?
    var overflowPath: android.graphics.Path?
    var weakOverflowChildren: MutableList<WeakReference<ViewGroup>>?

    // 方法
    fun dispatchOverflowTouchEvent(event: MotionEvent): Boolean = dispatchTouchToChildren(event)
    /**
     * These two hooks are the steps dispatchTouchToChildren calls, in this order; each defaults to
     * the matching dispatch method above.
     */
    fun consumeTouchEvent(event: MotionEvent) : Boolean = dispatchTouchToOverflowChildren(event)
    fun dispatchSubViews(event: MotionEvent) : Boolean = dispatchOverflowTouchInOrder(event)
    val implView: ViewGroup
    /**
     * Controls both registering "visible" children and turning clipping back on when the last
     * recorded child is removed.
     */
    val canOverflowVisible: Boolean

}
