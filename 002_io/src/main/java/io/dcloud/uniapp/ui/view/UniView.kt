/*
 * A ViewGroup base that stacks its children at the padding origin plus optional left/top margins
 * and sizes itself to the largest child. On top of that it adds overflow clipping, a pluggable
 * gesture dispatcher, a custom child drawing order and drawing of a component's canvas resource. A
 * touch goes first to overflow hit-testing when children are not clipped, then to the registered
 * GestureDispatcher, then to normal ViewGroup dispatch. Drawing order is handed to a lazily
 * created manager only while it is enabled, so children added or removed while it is disabled are
 * never reported to it.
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

open class UniView(context: Context) : ViewGroup(context), GestureObservable, IViewGroupDrawingOrder,
    OverflowView, IComponentView {

    /**
     * Margins only offset a child from the padding origin. There is no right or bottom margin, so
     * margins grow the measured size only toward the far edges.
     */
    class UniLayoutParams(width: Int, height: Int, var leftMargin: Int, var topMargin: Int) : LayoutParams(width, height)

    private var mGestureDispatcher: GestureDispatcher? = null

    override var overflow: String? = "hidden"
        set(value) {
            field = value
            // Each write reapplies clipping through updateOverflow, and null is treated as hidden.
            updateOverflow(value ?: "hidden")
        }
    override var overflowPath: Path? = null
    override var overflowRect: RectF? = null
    override var canOverflowVisible: Boolean = true
    override var weakOverflowChildren: MutableList<WeakReference<ViewGroup>>? = null

    override var componentData: IComponentData? = null
    override val implView: ViewGroup
        get() = this

    override fun getGestureDispatcher(): GestureDispatcher? = mGestureDispatcher

    override val drawingOrderManager: ViewGroupDrawingOrderManager by lazy {
        ViewGroupDrawingOrderManager(this, this)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // When children may draw outside the bounds, a touch that dispatchOverflowTouchEvent
        // consumes ends dispatch here with true.
        if (!clipChildren && dispatchOverflowTouchEvent(ev)) return true
        if (mGestureDispatcher?.dispatchPointerEvent(ev) == true) {
            // 手势分发器已处理该事件，此处仍返回 false
            return false
        }
        // Hover-class updates run after normal dispatch, whatever its result.
        return super.dispatchTouchEvent(ev).also {
            mGestureDispatcher?.dispatchHoverClass(ev)
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        applyOverflowClip(canvas)
        super.dispatchDraw(canvas)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        (componentData?.drawableContext as? DrawableCanvas)?.let { drawableContext ->
            // 资源尚未生成时按需更新，否则直接绘制已有资源
            if (drawableContext.resource == null && drawableContext.needUpdateWhenViewCreate) {
                drawableContext.update()
            } else {
                drawableContext.resource?.draw(canvas)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val count = childCount
        var maxWidth = 0
        var maxHeight = 0

        // Children get the parent's specs unchanged, so margins are not subtracted from the space
        // offered to them.
        measureChildren(widthMeasureSpec, heightMeasureSpec)

        for (i in 0 until count) {
            val child = getChildAt(i)
            if (child.visibility != GONE) {
                var width = child.measuredWidth
                var height = child.measuredHeight
                val layoutParams = child.layoutParams
                if(layoutParams is UniLayoutParams){
                    width += layoutParams.leftMargin
                    height += layoutParams.topMargin
                }

                maxWidth = max(maxWidth, width)
                maxHeight = max(maxHeight, height)
            }
        }

        // Example: padding 10 on every side and one child measured 100x50 with leftMargin 20 and
        // topMargin 5 give 140x75. This is before the minimum size and the parent's spec are
        // applied.
        maxWidth += paddingLeft + paddingRight
        maxHeight += paddingTop + paddingBottom

        maxHeight = max(maxHeight, suggestedMinimumHeight)
        maxWidth = max(maxWidth, suggestedMinimumWidth)

        // resolveSizeAndState honours an EXACTLY spec and caps the size at an AT_MOST limit. The 0
        // argument merges no child measured state.
        setMeasuredDimension(resolveSizeAndState(maxWidth, widthMeasureSpec, 0), resolveSizeAndState(maxHeight, heightMeasureSpec, 0))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val count = childCount
        for (i in 0 until count) {
            val child = getChildAt(i)
            if (child.visibility != GONE) {
                val layoutParams = child.layoutParams
                var left = paddingLeft
                var top = paddingTop
                if(layoutParams is UniLayoutParams){
                    left += layoutParams.leftMargin
                    top += layoutParams.topMargin
                }
                // Every visible child starts at the same origin, so children overlap and drawing
                // order decides which one shows on top.
                child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
            }
        }
    }

    override fun registerGesture(gesture: GestureDispatcher?) {
        this.mGestureDispatcher = gesture
    }

    override fun generateDefaultLayoutParams(): UniLayoutParams {
        // A child added without its own params is measured exactly 0 by 0, because these defaults
        // give a zero size and no margins.
        return UniLayoutParams(0, 0, 0, 0)
    }

    override fun getChildDrawingOrder(childCount: Int, drawingPosition: Int): Int {
        return if (isChildrenDrawingOrderEnabled) {
            drawingOrderManager.getChildDrawingOrder(drawingPosition)
        } else {
            super.getChildDrawingOrder(childCount, drawingPosition)
        }
    }

    override fun onViewAdded(child: View?) {
        super.onViewAdded(child)
        if (isChildrenDrawingOrderEnabled) {
            drawingOrderManager.onViewAdded(child)
        }
    }

    override fun onViewRemoved(child: View?) {
        super.onViewRemoved(child)
        if(isChildrenDrawingOrderEnabled){
            drawingOrderManager.onViewRemoved(child)
        }
    }

    override fun enableChildrenDrawingOrder(count: Int) {
        // Any positive count turns the custom order on, and zero or a negative count turns it off.
        isChildrenDrawingOrderEnabled = count > 0
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        var superResp = super.onTouchEvent(event)
        mGestureDispatcher?.let {
            if (event != null) {
                // The dispatcher's result is OR-ed in, so the event counts as handled if either
                // the framework or the dispatcher handled it.
                superResp = superResp or it.onTouchEvent(this, event)
            }
        }
        return superResp
    }
}
