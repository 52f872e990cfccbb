package io.dcloud.uniapp.ui.view

import android.graphics.Canvas
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import io.dcloud.animation.BorderDrawable
import io.dcloud.uniapp.ui.gesture.GestureObservable
import io.dcloud.uniapp.util.LogUtils
import io.dcloud.uniapp.util.ViewUtils
import io.dcloud.uniapp.ui.view.scroller.ScrollController
import java.lang.ref.WeakReference
import kotlin.comparisons.compareValues

/**
 * 具备 overflow 溢出行为的宿主接口。
 *
 * 负责：
 * 1. 管理 overflow 可见/隐藏状态
 * 2. 维护溢出子视图注册表与裁剪路径缓存
 * 3. 同步 overflow 链上的 clipChildren/clipToPadding 与裁剪
 * 4. overflow 相关触摸事件分发
 */
interface OverflowHost {
    /**
     * The ViewGroup that every helper works on. Its clip flags are rewritten, its parent is
     * walked, and each registered overflow child must have it as its direct parent.
     */
    val implView: ViewGroup
    /**
     * When false, needsVisibleOverflow returns false, so updateClipping keeps this view clipping
     * even if overflow is "visible".
     */
    val canOverflowVisible: Boolean

    /**
     * applyOverflow only acts on "visible" and "hidden". It never writes this field, so the caller
     * must store the new value itself.
     */
    var overflow: String
    /**
     * Path cache for clipOverflowPath. It is built lazily, reused while the cached size matches,
     * and set back to null by resetOverflowPath.
     */
    var overflowPath: Path?
    var overflowRect: RectF?
    var weakOverflowChildren: MutableList<WeakReference<ViewGroup>>?
    var overflowPathCachedWidth: Float
    var overflowPathCachedHeight: Float
    /**
     * Set by "hidden" updates when changeExplicitOverflowHidden is true. While set, registered
     * visible children cannot turn clipping off, and a borderless hidden view clips to a plain
     * rectangle.
     */
    var isExplicitOverflowHidden: Boolean

    /** 更新 overflow 状态 */
    fun updateOverflow(overflow: String, changeExplicitOverflowHidden: Boolean = true, targetChildView: ViewGroup? = null) {
        // Only updates registration and clip flags for the new value. It relies on overflow
        // already holding the value the caller wants.
        OverflowHelper.applyOverflow(this, overflow, changeExplicitOverflowHidden, targetChildView)
    }

    /**
     * 更新指定子视图的 overflow 注册状态。
     * [visible]=true 将子视图加入注册表；[visible]=false 从注册表移除。
     */
    fun updateOverflowChildren(targetChildView: ViewGroup, visible: Boolean): OverflowChildrenUpdateResult {
        // Only a direct child of implView can be registered. A child that belongs to another
        // parent is silently ignored.
        return OverflowHelper.updateOverflowChildren2(this, targetChildView, visible)
    }

    /**
     * 裁剪路径缓存失效：清除裁剪路径缓存，下次裁剪时重新计算。
     */
    fun invalidateOverflowPath() {
        OverflowHelper.resetOverflowPath(this)
    }

    /**
     * 清理无效弱引用，返回是否仍有可见 overflow 子视图。
     */
    fun cleanupOverflowChildren(): Boolean {
        // This also has side effects. It drops collected references and children that moved to
        // another parent, and it nulls the list when nothing is left.
        return OverflowHelper.hasOverflowChildren(this)
    }

    // ========== 判断逻辑 ==========

    /** 可见 overflow 子视图存在时 overflow 锁定为 visible */
    fun needsVisibleOverflow(): Boolean = OverflowHelper.canShowOverflow(this)

    /**
     * overflow 为 visible 或仍有可见 overflow 子视图时，需要同步祖先链。
     */
    fun shouldSyncOverflowChain(): Boolean = OverflowHelper.isOverflowVisible(this)

    /**
     * 同步 overflow 链：更新自身裁剪状态，并在需要时向上递归同步父视图。
     */
    fun syncOverflowChain() {
        // Recurses to the parent only when this view's clip flags or its registration in the
        // parent actually changed.
        OverflowHelper.updateClipping(this)
    }

    // ========== dispatchDraw 辅助 ==========

    /** 按绘制顺序倒序，将触摸事件分发给实现 OverflowHost 的子视图 */
    fun dispatchSubViews(ev: MotionEvent): Boolean {
        return OverflowHelper.dispatchOverflowTouch(this, ev)
    }

    /**
     * 计算裁剪路径并应用 canvas.clipPath()。
     * @param drawable BorderDrawable 实例（用于 buildContentClip）
     * @param viewWidth 裁剪区域宽度
     * @param viewHeight 裁剪区域高度
     * @param canvas 画布（应用裁剪）
     */
    fun computeAndClipOverflowPath(canvas: Canvas, drawable: BorderDrawable, viewWidth: Float, viewHeight: Float) {
        OverflowHelper.clipOverflowPath(this, canvas, drawable, viewWidth, viewHeight)
    }


    // ========== 触摸事件分发 ==========

    /** 存在 overflow 子视图时先尝试 consumeTouchEvent，再向子视图分发 */
    fun dispatchOverflowTouchEvent(ev: MotionEvent): Boolean {
        return OverflowHelper.dispatchTouchEventToSubViews(this, ev)
    }

    // ========== 内联工具 ==========

    data class OverflowChildrenUpdateResult(
        val hasVisibleOverflowChildren: Boolean,
        val registrationChanged: Boolean
    )

    /** 将触摸事件坐标转换到目标 View 的局部坐标系 */
    fun transformTouchEvent(ev: MotionEvent, targetView: View): MotionEvent {
        return OverflowHelper.transformTouchEventForView(this, ev, targetView)
    }

    /** 判断触摸点是否落在 view 的可见区域内 */
    fun isTouchInView(view: View, x: Int, y: Int): Boolean {
        return OverflowHelper.isPointInView(this, view, x, y)
    }

    /** 将触摸事件分发给 overflow 子视图中被命中的子视图 */
    fun consumeTouchEvent(ev: MotionEvent): Boolean {
        return OverflowHelper.dispatchTouchEventToOverflowChildren(this, ev)
    }

    /** Overflow 命中检测时的访问追踪器 */
    object OverflowVisitTracker {
        /**
         * A single list shared by every host. Entries stay until hitTestOverflowChildren clears
         * them, so a direct call to isPointInOverflowChildren leaves them behind.
         */
        val visitedGroups = mutableListOf<ViewGroup>()
    }

    object OverflowHelper {
        fun applyOverflow(host: OverflowHost, overflow: String, changeExplicitOverflowHidden: Boolean, targetChildView: ViewGroup?) {
            if (overflow == "visible") {
                // Passing false changes only registration and clipping, and leaves the
                // explicit-hidden state untouched.
                if (changeExplicitOverflowHidden) {
                    host.isExplicitOverflowHidden = false
                }
                if (targetChildView != null) {
                    // The registration must happen before syncOverflowChain, because
                    // needsVisibleOverflow reads the registry.
                    host.updateOverflowChildren(targetChildView, true)
                }
                host.syncOverflowChain()
                return
            }
            if (overflow == "hidden") {
                if (changeExplicitOverflowHidden) {
                    host.isExplicitOverflowHidden = true
                }
                if (targetChildView != null) {
                    host.updateOverflowChildren(targetChildView, false)
                }
                host.syncOverflowChain()
                return
            }
            // Any other string changes no state and triggers no sync.
            LogUtils.e("UniView", "setOverflow: Unknown overflow type =$overflow")
        }

        fun updateOverflowChildren2(host: OverflowHost, targetChildView: ViewGroup, visible: Boolean): OverflowChildrenUpdateResult {
            // Prunes stale entries first. If that empties the list it becomes null, and the lazy
            // creation below replaces it.
            host.cleanupOverflowChildren()

            val implView = host.implView
            val weakChildren = host.weakOverflowChildren ?: arrayListOf<WeakReference<ViewGroup>>().also {
                host.weakOverflowChildren = it
            }

            var alreadyRegistered = false
            var registrationChanged = false

            // The scan also removes duplicates. For example, with [A, A, B], target A and visible
            // true, the first A is kept, the second is dropped, and registrationChanged stays
            // false.
            val iterator = weakChildren.iterator()
            while (iterator.hasNext()) {
                val weakRef = iterator.next()
                val existingChild = weakRef.get()
                if (existingChild == null) {
                    iterator.remove()
                    continue
                }
                // A child re-parented elsewhere no longer counts as this host's overflow child.
                if (existingChild.parent != implView) {
                    iterator.remove()
                    continue
                }
                if (existingChild === targetChildView) {
                    // Hiding removes every copy of the target, and each removal marks the
                    // registration as changed.
                    if (!visible) {
                        iterator.remove()
                        registrationChanged = true
                    } else if (alreadyRegistered) {
                        iterator.remove()
                    } else {
                        alreadyRegistered = true
                    }
                }
            }

            if (visible && !alreadyRegistered) {
                // A non-direct child is never added, so registrationChanged stays false for it.
                if (targetChildView.parent == implView) {
                    weakChildren.add(WeakReference(targetChildView))
                    registrationChanged = true
                }
            }

            // A null list is the "no overflow children" marker that dispatchTouchEventToSubViews
            // tests directly.
            if (weakChildren.isEmpty()) {
                host.weakOverflowChildren = null
                return OverflowChildrenUpdateResult(false, registrationChanged)
            }

            return OverflowChildrenUpdateResult(true, registrationChanged)
        }

        fun resetOverflowPath(host: OverflowHost) {
            host.overflowPath = null
            host.overflowRect = null
            // Forces clipOverflowPath to rebuild even if a new Path object would match the size.
            host.overflowPathCachedWidth = -1f
            host.overflowPathCachedHeight = -1f
        }

        fun hasOverflowChildren(host: OverflowHost): Boolean {
            val weakChildren = host.weakOverflowChildren ?: return false
            val implView = host.implView

            val iterator = weakChildren.iterator()
            while (iterator.hasNext()) {
                val existingChild = iterator.next().get()
                // The same pruning rule as updateOverflowChildren2, without touching any target.
                if (existingChild == null || existingChild.parent != implView) {
                    iterator.remove()
                }
            }

            return if (weakChildren.isEmpty()) {
                host.weakOverflowChildren = null
                false
            } else {
                true
            }
        }

        fun canShowOverflow(host: OverflowHost): Boolean {
            // Evaluation order: first the capability gate, then "visible" always wins. Otherwise
            // the result is true only for a non-explicit hidden state with at least one live
            // child.
            if (!host.canOverflowVisible) return false
            // Called before the overflow check so that pruning runs even when the result is
            // already decided.
            val hasVisibleOverflowChildren = host.cleanupOverflowChildren()
            return if (host.overflow == "visible") {
                true
            } else {
                !host.isExplicitOverflowHidden && hasVisibleOverflowChildren
            }
        }

        fun isOverflowVisible(host: OverflowHost): Boolean {
            // Short-circuit: when overflow is "visible" the registry is not pruned.
            return host.overflow == "visible" || host.cleanupOverflowChildren()
        }

        fun isOverflowUnchanged(host: OverflowHost, newOverflow: String): Boolean {
            // "hidden" counts as unchanged only if it is already explicit. An implicit hidden
            // being set explicitly is still processed, so the flag gets updated.
            return host.overflow == newOverflow && (newOverflow != "hidden" || host.isExplicitOverflowHidden)
        }

        /**
         * 当 View 从可见 overflow 变为 hidden 时，让祖先链的 clipChildren 也跟随。
         */
        fun updateClipping(host: OverflowHost) {
            val view = host.implView
            val needsVisibleOverflow = host.needsVisibleOverflow()
            val oldClipChildren = view.clipChildren
            val oldClipToPadding = view.clipToPadding

            // Both flags always move together. They are off only while this view needs visible
            // overflow.
            view.clipChildren = !needsVisibleOverflow
            view.clipToPadding = !needsVisibleOverflow
            // The flags are compared after assignment, so redundant calls do not trigger parent
            // recursion.
            val clipStateChanged = oldClipChildren != view.clipChildren
                    || oldClipToPadding != view.clipToPadding

            val parent = view.parent as? ViewGroup
            if (parent is OverflowHost) {
                // Registers this view with its parent when it needs visible overflow, and
                // unregisters it otherwise. This is what lets overflow open up the ancestor chain
                // one level at a time.
                val result = parent.updateOverflowChildren(view, needsVisibleOverflow)
                if (clipStateChanged || result.registrationChanged) {
                    // The recursion ends at the first ancestor whose flags and registration are
                    // unchanged.
                    parent.syncOverflowChain()
                }
            } else if (!needsVisibleOverflow) {
                parent?.clipChildren = true
                parent?.clipToPadding = true
            }

            // Redraw so that dispatchDraw applies the new clip state.
            view.invalidate()
        }

        fun dispatchOverflowTouch(host: OverflowHost, ev: MotionEvent): Boolean {
            val implView = host.implView
            // Only a UniView supplies a drawing order. Other hosts dispatch nothing here and
            // return false.
            val drawingOrderList = (implView as? UniView)?.drawingOrderManager?.getDrawingOrderList()
            if (drawingOrderList != null) {
                // Iterates from the end of the drawing order list, so the child drawn last is
                // tried first.
                for (i in drawingOrderList.size - 1 downTo 0) {
                    val child = drawingOrderList[i]
                    if (child is OverflowHost) {
                        // A translated copy is made, and it is recycled on both the handled and
                        // the unhandled path.
                        val tempEvent = host.transformTouchEvent(ev, child)
                        if (child.dispatchOverflowTouchEvent(tempEvent)) {
                            tempEvent.recycle()
                            return true
                        }
                        tempEvent.recycle()
                    }
                }
            }
            return false
        }

        fun clipOverflowPath(
            host: OverflowHost,
            canvas: Canvas,
            drawable: BorderDrawable,
            viewWidth: Float,
            viewHeight: Float
        ) {
            // Sizes are compared exactly as floats, so any size change rebuilds the path.
            if (host.overflowPath == null
                || host.overflowPathCachedWidth != viewWidth
                || host.overflowPathCachedHeight != viewHeight
            ) {
                // The rect and path are allocated once and then reused, so repeated draws do not
                // allocate.
                if (host.overflowRect == null) host.overflowRect = RectF()
                host.overflowRect!!.set(0f, 0f, viewWidth, viewHeight)
                if (host.overflowPath == null) host.overflowPath = Path()
                // rewind clears the old contours before buildContentClip fills the path with the
                // content shape of the new rect.
                host.overflowPath!!.rewind()
                drawable.buildContentClip(host.overflowRect!!, host.overflowPath!!)
                host.overflowPathCachedWidth = viewWidth
                host.overflowPathCachedHeight = viewHeight
            }
            // The clip is applied on every call, including cache hits.
            canvas.clipPath(host.overflowPath!!)
        }

        /** visible 时清除裁剪，hidden 时裁剪到内容边框 */
        fun applyOverflowClip(host: OverflowHost, canvas: Canvas) {
            val implView = host.implView
            when (host.overflow) {
                "visible" -> {
                    // Only empties the path and invalidates its size. The Path object is kept for
                    // reuse.
                    host.overflowPath?.rewind()
                    host.overflowPathCachedWidth = -1f
                    host.overflowPathCachedHeight = -1f
                    // Undoes any outline clipping that an earlier "hidden" pass installed on a
                    // scroll container.
                    if (implView is ScrollController) {
                        implView.outlineProvider = null
                        implView.clipToOutline = false
                    }
                }
                "hidden" -> {
                    val scrollController = implView as? ScrollController
                    // Scroll containers clip to their scroll extent, other views to their current
                    // width and height.
                    val viewWidth = scrollController?.scrollWidth?.toFloat() ?: implView.width.toFloat()
                    val viewHeight = scrollController?.scrollHeight?.toFloat() ?: implView.height.toFloat()
                    val drawable = ViewUtils.getBorderDrawable(implView)
                    // A radius or border width needs a shaped clip. Without either, a clip is
                    // applied only for an explicit hidden state.
                    if (drawable != null && (drawable.hasPositiveRadius() || drawable.hasBorderWidth())) {
                        // A scroll container clips through its outline when the SDK is 30 or
                        // higher or the corners are uniform. Every other case clips the canvas
                        // with the cached path.
                        if (scrollController != null && (Build.VERSION.SDK_INT >= 30 || drawable.isUniformCorners())) {
                            implView.outlineProvider = drawable.getViewOutlineProvider()
                            // Checking first avoids setting clipToOutline again when it is already
                            // on.
                            if (!implView.clipToOutline) implView.clipToOutline = true
                        } else {
                            host.computeAndClipOverflowPath(canvas, drawable, viewWidth, viewHeight)
                        }
                    } else if (host.isExplicitOverflowHidden) {
                        // A borderless view whose hidden state is not explicit is left unclipped.
                        canvas.clipRect(0f, 0f, viewWidth, viewHeight)
                    }
                }
            }
        }

        fun dispatchTouchEventToSubViews(host: OverflowHost, ev: MotionEvent): Boolean {
            // No registry means no overflow children, so dispatch goes straight down the drawing
            // order.
            if (host.weakOverflowChildren == null) {
                if (host.dispatchSubViews(ev)) {
                    return true
                }
            } else {
                // Registered overflow children are tried before the normal drawing-order dispatch.
                if (host.consumeTouchEvent(ev)) {
                    return true
                } else if (host.dispatchSubViews(ev)) {
                    return true
                }
            }
            return false
        }

        fun transformTouchEventForView(host: OverflowHost, event: MotionEvent, view: View): MotionEvent {
            // Converts parent coordinates into the child's local coordinates. For example, with
            // x=100 and scrollX=20, a touch at 150 becomes 150+20-100=70.
            val dx = view.scrollX - view.x
            val dy = view.scrollY - view.y
            val newEvent = MotionEvent.obtain(event)
            newEvent.offsetLocation(dx, dy)
            return newEvent
        }

        /**
         * Returns true when a sibling drawn above view covers the screen point, either by its own
         * bounds or through the content of its overflow children.
         */
        fun isPointInOverflowChildren(host: OverflowHost, view: ViewGroup, touchX: Int, touchY: Int): Boolean {
            val weak = view
            val parentView = weak.parent as ViewGroup

            val views = arrayListOf<View>()
            for (index in 0 until parentView.childCount) {
                views.add(parentView.getChildAt(index))
            }

            // Children missing from the map get order 0. Because the sort is stable, ties keep
            // their child-index order.
            val orderMap = (parentView as? UniView)?.drawingOrderManager?.mDrawingOrderMap
            val sortedChildren = views.sortedWith(Comparator { o1, o2 ->
                val v1 = orderMap?.get(o1) ?: 0
                val v2 = orderMap?.get(o2) ?: 0
                v1.compareTo(v2)
            })
            for (i in sortedChildren.size - 1 downTo 0) {
                val child = sortedChildren[i]
                // Walks down from the top and stops at view itself, so only siblings drawn above
                // it are checked.
                if (child === weak) { break }
                val childRect = Rect()
                // Screen-space bounds, compared directly with the raw touch coordinates.
                val isVisible = child.getGlobalVisibleRect(childRect)
                if (isVisible && childRect.contains(touchX, touchY)) {
                    return true
                }
                if (child is ViewGroup && child is OverflowHost) {
                    val childOverflowChildren = child.weakOverflowChildren
                    if (childOverflowChildren != null) {
                        for (weakChild in childOverflowChildren) {
                            val overflowChild = weakChild.get() ?: continue
                            // A group already seen in this search makes the whole check return
                            // false, which ends revisits.
                            if (OverflowHost.OverflowVisitTracker.visitedGroups.contains(overflowChild)) {
                                return false
                            }
                            OverflowHost.OverflowVisitTracker.visitedGroups.add(overflowChild)
                            for (j in 0 until overflowChild.childCount) {
                                val subChild = overflowChild.getChildAt(j)
                                val subRect = Rect()
                                val isSubVisible = subChild.getGlobalVisibleRect(subRect)
                                if (isSubVisible && subRect.contains(touchX, touchY)) {
                                    // subChild's parent is overflowChild, so this repeats the
                                    // sibling check one level down, inside that overflow child.
                                    if (isPointInOverflowChildren(host, subChild.parent as ViewGroup, touchX, touchY)) {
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

        fun hitTestOverflowChildren(
            host: OverflowHost,
            parentView: ViewGroup,
            touchX: Int,
            touchY: Int
        ): Boolean {
            // The tracker is cleared after each search so that the next hit test starts empty.
            val isInOverflow = isPointInOverflowChildren(host, parentView, touchX, touchY)
            OverflowVisitTracker.visitedGroups.clear()
            return isInOverflow
        }

        fun isPointInView(host: OverflowHost, view: View, touchX: Int, touchY: Int): Boolean {
            val rect = Rect()
            // This is false when the view has no visible area on screen at all.
            val isVisible = view.getGlobalVisibleRect(rect)
            return isVisible && rect.contains(touchX, touchY)
        }

        fun dispatchTouchEventToOverflowChildren(host: OverflowHost, ev: MotionEvent): Boolean {
            val weakChildren = host.weakOverflowChildren
            if (weakChildren != null) {
                // Collected references stay in the list as nulls. They are skipped later through
                // the null check on scrollView.
                val children = mutableListOf<ViewGroup?>()
                for (weak in weakChildren) {
                    children.add(weak.get())
                }

                // 按绘制顺序从高到低排列
                val orderMap = (host as? UniView)?.drawingOrderManager?.mDrawingOrderMap
                // The list is reversed and then stably sorted by descending drawing order, so ties
                // put the latest registration first. A null entry gets a null order, which
                // compareValues sorts last.
                val sortedChildren = children.reversed().sortedWith { o1, o2 ->
                    val v1 = o1?.let { orderMap?.get(it) ?: 0 }
                    val v2 = o2?.let { orderMap?.get(it) ?: 0 }
                    compareValues(v2, v1)
                }

                for (scrollView in sortedChildren) {
                    val scrollChild = (scrollView as? UniView)
                    val visibleChildren = mutableListOf<View>()

                    if (scrollView != null) {
                        for (index in 0 until scrollView.childCount) {
                            val child = scrollView.getChildAt(index)
                            val childRect = Rect()
                            val isVisible = child.getGlobalVisibleRect(childRect)

                            // Raw coordinates are screen space, matching getGlobalVisibleRect.
                            val touchX = ev.rawX.toInt()
                            val touchY = ev.rawY.toInt()
                            val parentView = child.parent as View
                            // Only points outside the overflow child's own bounds are handled
                            // here. Points inside it go through normal dispatch.
                            val isPointInParent = host.isTouchInView(parentView, touchX, touchY)
                            if (!isPointInParent) {
                                if (isVisible && childRect.contains(touchX, touchY)) {
                                    // The hit is skipped when a sibling drawn above the overflow
                                    // child covers the point.
                                    if (!hitTestOverflowChildren(host, child.parent as ViewGroup, touchX, touchY)) {
                                        visibleChildren.add(child)
                                    }
                                }
                            }
                        }
                    }

                    if (visibleChildren.size > 0) {
                        // The hit with the highest drawing order receives the event. Among ties,
                        // the later child index wins.
                        val lastChild = visibleChildren.sortedWith { o1, o2 ->
                            val v1 = scrollChild?.drawingOrderManager?.mDrawingOrderMap?.get(o1) ?: 0
                            val v2 = scrollChild?.drawingOrderManager?.mDrawingOrderMap?.get(o2) ?: 0
                            v1.compareTo(v2)
                        }.last()

                        // 先换算到 overflow 子视图的坐标系，再换算到目标子视图
                        var e0x = 0f
                        var e0y = 0f
                        if (scrollView != null) {
                            // The first offset moves host coordinates into the overflow child.
                            // Adding lastChild's offset then reaches the target's local space.
                            e0x = scrollView.scrollX - scrollView.x
                            e0y = scrollView.scrollY - scrollView.y
                        }

                        val dx = e0x + lastChild.scrollX - lastChild.x
                        val dy = e0y + lastChild.scrollY - lastChild.y

                        val newEvent = MotionEvent.obtain(ev)
                        newEvent.offsetLocation(dx, dy)

                        if (lastChild is GestureObservable) {
                            // When the gesture dispatcher reports the pointer event as handled,
                            // the copy is recycled and false is returned without calling
                            // dispatchTouchEvent.
                            if (lastChild.gestureDispatcher?.dispatchPointerEvent(newEvent) == true) {
                                newEvent.recycle()
                                return false
                            }

                            val handled = lastChild.dispatchTouchEvent(newEvent)
                            // The hover class is updated after normal dispatch and before the copy
                            // is recycled.
                            lastChild.gestureDispatcher?.dispatchHoverClass(newEvent)
                            newEvent.recycle()

                            // Only the first overflow child with a hit is used. Lower-ordered ones
                            // are not tried.
                            return handled
                        } else {
                            // A hit on a child without a gesture dispatcher gets the event
                            // directly.
                            val handled = lastChild.dispatchTouchEvent(newEvent)
                            newEvent.recycle()
                            return handled
                        }
                    }
                }
            }

            // Also reached when no overflow child has a hit outside its own bounds.
            return false
        }
    }
}
