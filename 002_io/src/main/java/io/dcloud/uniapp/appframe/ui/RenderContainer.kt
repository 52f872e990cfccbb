/*
 * Hosts a page's views, reports size changes to its PageProxy and forwards VSync ticks from a
 * frame-rate controller to it. The controller first runs after startFrameRateControl; afterwards
 * attaching and becoming VISIBLE restart it, while detaching, GONE and destroy stop it.
 * drawFixedView repaints children in drawing order onto a canvas, swapping in another view at the
 * target's slot.
 */
package io.dcloud.uniapp.appframe.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.dom.UniFrameRateControl
import io.dcloud.uniapp.ui.view.UniView
import io.dcloud.uniapp.util.ViewUtils

@SuppressLint("ViewConstructor")
public class RenderContainer(context: Context, private val pageProxy: PageProxy) : UniView(context),
    UniFrameRateControl.VSyncListener {
    private var rateControl: UniFrameRateControl = UniFrameRateControl(this, pageProxy.pageId)
    private var isExecute = false // 是否已启动帧率控制

    public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // 通知页面大小改变
        pageProxy.onSizeChanged(w, h)
    }

    public override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        super.addView(child, index, params)
    }

    /**
     * 将指定视图移动到当前容器中（用于固定容器）
     * @param fixedChild 要移动的子视图
     */
    public fun moveFixedView(fixedChild: View) {
        if (fixedChild.parent != null) {
            // Already in this container: return early so the view is not removed and re-added.
            if (fixedChild.parent == this) return
            (fixedChild.parent as ViewGroup).removeView(fixedChild)
        }
        if (fixedChild is ViewGroup) {
            // A fixed child that draws outside its bounds turns off clipping here too;
            // removeFixedView does not turn it back on.
            if (!fixedChild.clipChildren) {
                clipChildren = false
            }
        }
        addView(fixedChild)
    }

    /**
     * 将视图从当前容器中移除
     * @param fixedChild 要移除的子视图
     */
    public fun removeFixedView(fixedChild: View) {
        if (fixedChild.parent != null) {
            // Views with another parent are left untouched.
            if (fixedChild.parent == this) {
                (fixedChild.parent as ViewGroup).removeView(fixedChild)
            }
        }
    }

    override fun OnVSync() {
        pageProxy.OnVSync()
    }

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (isExecute) {
            rateControl.start()
        }
    }

    public override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        rateControl.stop()
    }

    override fun dispatchWindowVisibilityChanged(visibility: Int) {
        super.dispatchWindowVisibilityChanged(visibility)
        // INVISIBLE neither stops nor starts the controller; only GONE stops it.
        if (visibility == GONE) {
            rateControl.stop()
        } else if (visibility == VISIBLE && isExecute) {
            rateControl.start()
        }
    }

    /**
     * 启动帧率控制
     */
    public fun startFrameRateControl() {
        isExecute = true
        rateControl.start()
    }

    public fun destroy() {
        rateControl.stop()
    }

    /**
     * 按绘制顺序绘制子视图，遇到 target 时改为绘制 view
     */
    public fun drawFixedView(canvas: Canvas, target: View, view: View, offsetX: Int, offsetY: Int) {
        drawingOrderManager.drawingOrderList.forEach {
            if (it != target) {
                canvas.save()
                // Each child is shifted by its own x and y minus the offset, while the substitute
                // is shifted by the offset alone; with offset (10, 20), a child at (100, 50) lands
                // at (90, 30) and the substitute starts at (-10, -20).
                canvas.translate(it.x - offsetX, it.y - offsetY)
                ViewUtils.captureView(it, canvas)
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
