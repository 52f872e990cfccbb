/*
 * Wraps a native view supplied from outside as a component. Creating the component view fires the
 * init event, whose handler hands a view back through bindNativeView, and that view becomes the
 * host. Children are ignored, and border, background and box-shadow support is turned off. Touch
 * and click listeners are served by a gesture dispatcher attached to the host as a touch listener,
 * which destroy detaches.
 */
package io.dcloud.uniapp.ui.component

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsoluteLayout
import io.dcloud.animation.ViewInitComponent
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.ui.gesture.GestureDispatcher
import io.dcloud.uniapp.ui.view.UniView

/**
 * 扩展原生View，承载绑定的原生View。
 * 不接收子组件。
 *
 * @param proxy PageProxy
 * @param componentData ViewInitComponent
 */

class UniNativeViewComponent internal constructor(proxy: PageProxy, componentData: ViewInitComponent) : BasicContainerComponent<View>(proxy, componentData), INativeViewComponent {

    /**
     * Kept as the concrete type so sendInitEvent can be called.
     */
    private val nativeViewComponentData: ViewInitComponent = componentData

    // 原生View
    private var nativeView: View? = null

    /**
     * Created when the first touch-type event is registered and reused afterwards.
     */
    private var gestureDetector: GestureDispatcher? = null

    private val nativeViewTouchListener = object : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            gestureDetector?.onTouchEvent(v, event)
            // Returning false lets the native view keep handling its own touches after the
            // dispatcher has seen them.
            return false
        }

    }

    /**
     * 添加其他事件，单独的touch事件，由GestureDetector 分发处理。
     */
    private fun initGestureDetector() {
        if (gestureDetector == null) {
            gestureDetector = GestureDispatcher(this)
        }
        hostView?.run {
            // A non-clickable view declines ACTION_DOWN, which would stop later move and up events
            // from reaching this listener.
            if (!this.isClickable) {
                this.isClickable = true
            }
            setOnTouchListener(nativeViewTouchListener)
        }
    }

    /**
     * Returns whatever bindNativeView stored. If the init event binds nothing before returning,
     * the result is null.
     */
    override fun initComponentView(context: Context): View? {
        // 初始化注册绑定原生View
        nativeViewComponentData.sendInitEvent()
        return nativeView
    }

    override fun addChildComponent(child: IComponent, anchor: IComponent?) {
    }

    override fun addSubView(child: View, index: Int) {
    }


    override fun getChildLayoutParams(child: IComponent, childView: View, x: Int, y: Int, layoutWidth: Int, layoutHeight: Int): ViewGroup.LayoutParams? {
        val childLayoutParams = childView.layoutParams

        // Existing params are reused. Size is always written, and the offset is written only for
        // margin, UniView and AbsoluteLayout params. Only a child without params falls back to the
        // parent.
        childLayoutParams?.run {
            width = layoutWidth
            height = layoutHeight

            when (childLayoutParams) {
                is ViewGroup.MarginLayoutParams -> {
                    childLayoutParams.leftMargin = x
                    childLayoutParams.topMargin = y
                }
                is UniView.UniLayoutParams -> {
                    childLayoutParams.leftMargin = x
                    childLayoutParams.topMargin = y
                }
                is AbsoluteLayout.LayoutParams -> {
                    childLayoutParams.x = x
                    childLayoutParams.y = y
                }
            }
            return this
        }
        return super.getChildLayoutParams(child, childView, x, y, layoutWidth, layoutHeight)
    }

    override val supportBorder = false

    override val supportBackground = false

    override val supportBoxShadow = false


    /**
     * Expected to run during sendInitEvent, so that initComponentView can return the stored view.
     */
    override fun bindNativeView(view: View) {
        nativeView = view
    }

    override fun addEvent(type: String) {
        when (type) {
            "touchstart", "touchmove", "touchcancel", "touchend",
            "click", "longpress", "view_hover_event" -> {
                // These types are not passed to the parent; only the gesture dispatcher serves
                // them.
                initGestureDetector()
            }
            else -> super.addEvent(type)
        }
    }

    override fun destroy() {
        nativeView = null
        hostView?.run {
            setOnTouchListener(null)
        }
        super.destroy()
    }
}
