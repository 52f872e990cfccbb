/*
 * Wraps a supplied tab bar view in a FrameLayout and implements TabBar around it. The layout
 * returns itself as the content view, reports the given side as its direction, reports zero
 * navigation padding, and reports the wrapped view's measured size. Its listener, index, badge and
 * destroy methods do nothing, so none of those events or changes are acted on here.
 */
package io.dcloud.uniapp.ui.view.tab

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.dcloud.transition.Side
import io.dcloud.transition.TabBar
import io.dcloud.uniapp.interfaces.ICallBack

/**
 * 自定义tabBar 布局
 * @param context Context
 * @param tabBarView View
 * @param direction Side
 */
class CustomTabBarLayout(context: Context, var tabBarView: View, direction: Side) : FrameLayout(context), TabBar {
    /**
     * The layout itself serves as the content container, so the tab bar view is one child among
     * whatever else is added to it.
     */
    override fun getContentView(): ViewGroup {
        return this
    }

    private var tabDirection: Side = direction

    override fun getDirection(): Side = tabDirection

    override fun getNavigationPadding(): Int = 0

    /**
     * tabBarView's last measured size, which is 0 before the first measure pass.
     */
    override fun getTabWidth(): Int = tabBarView.measuredWidth
    override fun getTabHeight(): Int = tabBarView.measuredHeight

    /**
     * The callback is dropped, so no double-tap event is ever reported from this layout; the same
     * holds for the other empty listener setters.
     */
    override fun setDoubleCallbackListener(callback: ICallBack?) {
    }

    override fun setMaskCallbackListener(callback: ICallBack?) {
    }


    override fun destroy() {
    }

    override fun setSingleCallbackListener(callback: ICallBack?) {
    }

    override fun setTabIndex(index: Int) {
    }

    override fun setMidCallbackListener(callback: ICallBack?) {
    }

    override fun setTabBarBadge(op: Map<String, Any?>) {

    }

    override fun showTabBarBadge(op: Map<String, Any?>) {
    }

    override fun hideTabBarBadge(op: Map<String, Any?>) {
    }

    override fun showTabRedDot(op: Map<String, Any?>) {
    }

    init {
        // Wrap-content size, with a gravity chosen from the side, pins the tab bar to the matching
        // edge of the layout.
        val layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        // Each of the four listed sides maps to the Gravity constant of the same name.
        when (direction) {
            Side.TOP -> layoutParams.gravity = Gravity.TOP
            Side.LEFT -> layoutParams.gravity = Gravity.LEFT
            Side.RIGHT -> layoutParams.gravity = Gravity.RIGHT
            Side.BOTTOM -> layoutParams.gravity = Gravity.BOTTOM
        }
        addView(tabBarView, layoutParams)
    }
}
