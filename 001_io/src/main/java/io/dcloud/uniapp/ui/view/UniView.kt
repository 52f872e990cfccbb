/*
 * Implements a container that stacks every child at the same padding-plus-margin origin and sizes
 * itself to the largest child. Overflow state lives in the OverflowHost fields, and the inherited
 * helpers apply it during drawing and touch dispatch. Touches are split between normal child
 * dispatch and a registered GestureDispatcher. Custom child drawing order is delegated to a lazily
 * created manager, which is used only while ordering is enabled. onMeasure and onLayout share one
 * rule: only marginLeft and marginTop shift a child.
 */
package io.dcloud.uniapp.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import io.dcloud.uniapp.dom.node.canvas.DrawableCanvas
import io.dcloud.uniapp.ui.component.IComponentData
import io.dcloud.uniapp.ui.component.IComponentView
import io.dcloud.uniapp.ui.gesture.GestureDispatcher
import io.dcloud.uniapp.ui.gesture.GestureObservable
import io.dcloud.uniapp.util.IViewGroupDrawingOrder
import io.dcloud.uniapp.util.ViewGroupDrawingOrderManager
import java.lang.ref.WeakReference
import kotlin.math.max

/**
 * 类似于web中的 div 标签
 */
open class UniView(context: Context) : ViewGroup(context), GestureObservable, IViewGroupDrawingOrder,
    OverflowHost, IComponentView {

    /**
     * When shouldSkipOverflowUpdate rejects the value, the field keeps its old value and no update
     * runs.
     */
    override var overflow = "hidden"
        set(value) {
            if (shouldSkipOverflowUpdate(value)) return
            field = value
            updateOverflow(overflow)
        }

    override var overflowPath: Path? = null

    override var overflowRect: RectF? = null

    override var canOverflowVisible = true

    override var weakOverflowChildren: List<WeakReference<ViewGroup>>? = null

    override var overflowPathCachedWidth = -1f

    override var overflowPathCachedHeight = -1f

    override var isExplicitOverflowHidden = false

    override var componentData: IComponentData? = null

    override val implView: ViewGroup
        get() = this

    private var mGestureDispatcher: GestureDispatcher? = null

    /**
     * Created on first access. Children are added or removed while ordering is off never reach it.
     */
    override val drawingOrderManager: ViewGroupDrawingOrderManager by lazy {
        ViewGroupDrawingOrderManager(this, this)
    }

    /**
     * When children are not clipped and the overflow dispatch handles the event, the gesture
     * dispatcher still sees it and the event counts as handled. Otherwise, a pointer event the
     * dispatcher consumes is reported as not handled, and children never receive it.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (!clipChildren && dispatchOverflowTouchEvent(ev)) {
            mGestureDispatcher?.let {
                // Click suppression is wrapped around this one call and reset afterwards, so later
                // events on the normal path can still produce clicks.
                it.setSkipClickEvent(true)
                it.onTouchEvent(this, ev)
                it.setSkipClickEvent(false)
            }
        } else {
            if (mGestureDispatcher?.dispatchPointerEvent(ev) == true) {
                return false
            }
            val result = super.dispatchTouchEvent(ev)
            mGestureDispatcher?.dispatchHoverClass(ev)
            return result
        }
        return true
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Runs before the children are drawn, so whatever it sets on the canvas is in place for
        // them.
        dispatchOverflowDraw(canvas)
        super.dispatchDraw(canvas)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Only DrawableCanvas contexts draw here, on top of the background drawn by super. With no
        // resource yet, an update is requested only when its flag asks for one.
        when (val drawableContext = componentData?.drawableContext) {
            is DrawableCanvas -> {
                val resource = drawableContext.resource
                if (resource != null) {
                    resource.draw(canvas)
                } else if (drawableContext.needUpdateWhenViewCreate) {
                    drawableContext.update()
                }
            }
        }
    }

    /**
     * Example: padding 10 on every side, child A 100x50 with marginLeft 20, child B 80x120 with no
     * margins. The maximum is 120x120, plus 20 of padding gives 140x140, which is then resolved
     * against the specs.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val count = childCount
        var maxWidth = 0
        var maxHeight = 0

        // Children are measured against the full parent specs, without subtracting padding or
        // margins.
        measureChildren(widthMeasureSpec, heightMeasureSpec)

        for (i in 0 until count) {
            val child = getChildAt(i)
            if (child.visibility != GONE) {
                var childWidth = child.measuredWidth
                var childHeight = child.measuredHeight
                val lp = child.layoutParams as? UniViewLayoutParams
                if (lp != null) {
                    childWidth += lp.marginLeft
                    childHeight += lp.marginTop
                }
                maxWidth = max(maxWidth, childWidth)
                maxHeight = max(maxHeight, childHeight)
            }
        }

        maxWidth += (paddingLeft + paddingRight)
        maxHeight += (paddingTop + paddingBottom)

        // Because the state argument is 0, EXACTLY specs return the spec size. AT_MOST caps the
        // size and flags it too small when the desired size exceeds the limit.
        setMeasuredDimension(
            resolveSizeAndState(
                max(maxWidth, suggestedMinimumWidth),
                widthMeasureSpec,
                0
            ),
            resolveSizeAndState(
                max(maxHeight, suggestedMinimumHeight),
                heightMeasureSpec,
                0
            )
        )
    }

    /**
     * Every child gets the same origin apart from its own margins, so children overlap. Later
     * indexes draw on top unless custom drawing order changes that.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val count = childCount
        for (i in 0 until count) {
            val child = getChildAt(i)
            if (child.visibility != GONE) {
                var curLeft: Int = paddingLeft
                var curTop: Int = paddingTop
                val lp = child.layoutParams as? UniViewLayoutParams
                if (lp != null) {
                    curLeft += lp.marginLeft
                    curTop += lp.marginTop
                }
                child.layout(
                    curLeft,
                    curTop,
                    curLeft + child.measuredWidth,
                    curTop + child.measuredHeight
                )
            }
        }
    }

    /**
     * There are no right or bottom margins. Children with other LayoutParams types get no offset.
     */
    class UniViewLayoutParams(
        width: Int,
        height: Int,
        var marginLeft: Int,
        var marginTop: Int
    ) : LayoutParams(width, height)

    override fun generateDefaultLayoutParams(): UniViewLayoutParams {
        /**
         * A child added without params gets width and height 0, which measureChildren turns into
         * an exact zero size.
         */
        return UniViewLayoutParams(0, 0, 0, 0)
    }


    /*
      IViewGroupDrawingOrder!!
     */
    override fun getChildDrawingOrder(childCount: Int, drawingPosition: Int): Int {
        if (isChildrenDrawingOrderEnabled) {
            return drawingOrderManager.getChildDrawingOrder(drawingPosition)
        }
        return super.getChildDrawingOrder(childCount, drawingPosition)
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        if (isChildrenDrawingOrderEnabled) {
            drawingOrderManager.onViewAdded(child)
        }
        val overflowChild = child as? OverflowHost
        if (overflowChild != null && overflowChild.shouldSyncOverflowChain()) {
            overflowChild.syncOverflowChain()
        }
    }

    override fun onViewRemoved(child: View) {
        // The flag is read before the child is detached, and the sync runs on this view once
        // removal is done.
        val shouldSyncParent = (child as? OverflowHost)?.shouldSyncOverflowChain() == true
        super.onViewRemoved(child)
        if (isChildrenDrawingOrderEnabled) {
            drawingOrderManager.onViewRemoved(child)
        }
        if (shouldSyncParent) {
            syncOverflowChain()
        }
    }

    override fun enableChildrenDrawingOrder(childCount: Int) {
        // Any positive count turns custom ordering on, and zero turns it off.
        isChildrenDrawingOrderEnabled = childCount > 0
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        val result = super.onTouchEvent(ev)
        val dispatcher = mGestureDispatcher
        if (ev == null || dispatcher == null) {
            return result
        }
        // The non-short-circuit `or` passes the event to the dispatcher even when super already
        // consumed it.
        return result or dispatcher.onTouchEvent(this, ev)
    }
    override fun registerGesture(gesture: GestureDispatcher) {
        // Only one dispatcher is kept, and registering replaces the previous one.
        mGestureDispatcher = gesture
    }

    override fun getGestureDispatcher(): GestureDispatcher? {
        return mGestureDispatcher
    }
}
