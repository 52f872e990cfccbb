/*
 * Hosts an Android View supplied from outside as a component. Creation sends an init event and
 * returns whatever view has been bound by then, and child components are ignored. Child sizes and
 * offsets are written into each child's own layout params. Gesture events are fed to a
 * GestureDispatcher through a touch listener.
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

open class UniNativeViewComponent : BasicContainerComponent<View>, INativeViewComponent {
    private var gestureDetector: GestureDispatcher? = null
    private var nativeView: View? = null
    private val nativeViewComponentData: ViewInitComponent
    /**
     * The three support flags start false and nothing in this class changes them, so the getters
     * below report false.
     */
    private var supportBackground = false
    private var supportBorder = false
    private var supportBoxShadow = false

    constructor(proxy: PageProxy, componentData: ViewInitComponent) : super(
        proxy,
        componentData
    ) {
        nativeViewComponentData = componentData
    }

    override fun getSupportBackground(): Boolean {
        return supportBackground
    }

    override fun getSupportBorder(): Boolean {
        return supportBorder
    }

    override fun getSupportBoxShadow(): Boolean {
        return supportBoxShadow
    }

    override fun initComponentView(context: Context): View? {
        // The result is null unless bindNativeView ran before or during sendInitEvent.
        nativeViewComponentData.sendInitEvent()
        return nativeView
    }

    override fun bindNativeView(view: View) {
        nativeView = view
    }

    /**
     * 失效组件的添加
     */
    override fun addChildComponent(child: IComponent, anchor: IComponent?) {

    }

    /**
     * Like addChildComponent, this drops the view without putting it into the host.
     */
    override fun addSubView(child: View, index: Int) {

    }

    override fun getChildLayoutParams(
        child: IComponent,
        childView: View,
        x: Int,
        y: Int,
        layoutWidth: Int,
        layoutHeight: Int
    ): ViewGroup.LayoutParams? {
        // Existing params are reused and the branches run in order: with x 10 and y 20, a
        // MarginLayoutParams gets leftMargin 10 and topMargin 20, while an unmatched type only
        // gets its size.
        var layoutParams = childView.layoutParams
        if (layoutParams != null) {
            layoutParams.width = layoutWidth
            layoutParams.height = layoutHeight
            if (layoutParams is ViewGroup.MarginLayoutParams) {
                layoutParams.leftMargin = x
                layoutParams.topMargin = y
            } else if (layoutParams is UniView.UniViewLayoutParams) {
                layoutParams.marginLeft = x
                layoutParams.marginTop = y
            } else if (layoutParams is AbsoluteLayout.LayoutParams) {
                layoutParams.x = x
                layoutParams.y = y
            }
            return layoutParams
        } else {
            // When the child has no params, the base class builds them.
            return super.getChildLayoutParams(child, childView, x, y, layoutWidth, layoutHeight)
        }
    }

    override fun addEvent(type: String) {
        when (type) {
            "click", "longpress", "touchstart", "touchmove", "touchend", "touchcancel", "view_hover_event" -> {
                initGestureDetector()
            }
            else -> super.addEvent(type)
        }
    }

    /**
     * 替换父类的手势,以native View 为准
     */
    private fun initGestureDetector() {
        if (gestureDetector == null) {
            gestureDetector = GestureDispatcher(this)
        }
        hostView?.let {
            // A clickable view consumes the down event, so the rest of the touch sequence keeps
            // reaching the listener.
            if (!it.isClickable) {
                it.isClickable = true
            }
            it.setOnTouchListener(nativeViewTouchListener)
        }
    }


    private var nativeViewTouchListener: View.OnTouchListener = object : View.OnTouchListener {
        override fun onTouch(pV: View, pEvent: MotionEvent): Boolean {
            gestureDetector?.onTouchEvent(pV, pEvent)
            // Returning false lets the view's own touch handling still run after the dispatcher.
            return false
        }

    }

    /**
     * The touch listener is detached and the view reference cleared before the base destroy.
     */
    override fun destroy() {
        nativeView = null
        hostView?.setOnTouchListener(null)
        super.destroy()
    }
}
