/*
 * A page container view that passes size changes and vsync callbacks to its PageProxy and hosts
 * fixed child views moved in from elsewhere in the view tree. Frame-rate control stays off until
 * startFrameRateControl is called. After that it restarts on attach or when the window becomes
 * VISIBLE, and it stops on detach, on GONE or on destroy. drawFixedView replays the drawing order
 * onto a canvas, putting another view in one child's slot.
 */
package io.dcloud.uniapp.appframe.ui

import android.content.Context
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.dom.UniFrameRateControl
import io.dcloud.uniapp.ui.view.UniView
import io.dcloud.uniapp.util.ViewUtils

class RenderContainer(context: Context, private val pageProxy: PageProxy) : UniView(context),
    UniFrameRateControl.VSyncListener {
    private val rateControl = UniFrameRateControl(this, pageProxy.pageId)
    /**
     * Set by startFrameRateControl and never cleared, even by destroy, so attach and visibility
     * changes only restart the control after the page has asked for it once.
     */
    private var isExecute = false

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        pageProxy.onSizeChanged(w, h)
    }

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        super.addView(child, index, params)
    }

    /**
     * Returns early if the view is already a child here, so it is not added twice. Otherwise it
     * detaches the view from its old parent first, because Android refuses to add a view that
     * still has a parent.
     */
    fun moveFixedView(fixedChild: View) {
        if (fixedChild.parent != null) {
            if (fixedChild.parent === this) {
                return
            } else {
                val parent = fixedChild.parent as ViewGroup
                parent.removeView(fixedChild)
            }
        }
        // If the moved view lets its children draw outside it, this container turns clipping off
        // too, so that overflow is not cut at these bounds. removeFixedView does not restore the
        // flags.
        if (fixedChild is ViewGroup && !fixedChild.clipChildren) {
            clipChildren = false
            clipToPadding = false
        }
        addView(fixedChild)
    }

    fun removeFixedView(fixedChild: View) {
        // Views owned by any other parent are left untouched.
        if (fixedChild.parent != null && fixedChild.parent === this) {
            val parent = fixedChild.parent as ViewGroup
            parent.removeView(fixedChild)
        }
    }

    override fun OnVSync() {
        pageProxy.OnVSync()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (isExecute) {
            rateControl.start()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        rateControl.stop()
    }

    override fun dispatchWindowVisibilityChanged(visibility: Int) {
        super.dispatchWindowVisibilityChanged(visibility)
        // INVISIBLE falls through both branches, so only GONE stops the control and only VISIBLE
        // restarts it.
        if (visibility == GONE) {
            rateControl.stop()
        } else if (visibility == VISIBLE) {
            if (isExecute) {
                rateControl.start()
            }
        }
    }

    fun startFrameRateControl() {
        isExecute = true
        rateControl.start()
    }

    fun destroy() {
        rateControl.stop()
    }

    /**
     * Each child is drawn at its own x/y minus the offset, so offset (10,20) puts a child at
     * (50,100) at (40,80). The target's slot is filled by view, drawn at the negated offset
     * instead, so it keeps the target's z-order but not the target's position.
     */
    fun drawFixedView(canvas: Canvas, target: View, view: View, offsetX: Int, offsetY: Int) {
        for (v in drawingOrderManager.drawingOrderList) {
            if (v !== target) {
                canvas.save()
                canvas.translate((v.x - offsetX), (v.y - offsetY))
                ViewUtils.captureView(v, canvas)
                canvas.restore()
            } else {
                canvas.save()
                canvas.translate(-offsetX.toFloat(), -offsetY.toFloat())
                ViewUtils.captureView(view, canvas)
                canvas.restore()
            }
        }
    }
}
