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
     * The layout itself is the content view, so callers add or position this FrameLayout, which
     * holds tabBarView.
     */
    override fun getContentView(): ViewGroup {
        return this
    }

    override var direction: Side

    override var navigationPadding: Int = 0

    /**
     * The getters ignore the backing field. They return tabBarView's last measured size, which is
     * 0 before the first measure pass. Assigned values are never read.
     */
    override var tabWidth: Int = 0
        get() = tabBarView.measuredWidth
    override var tabHeight: Int = 0
        get() = tabBarView.measuredHeight

    /**
     * Callback, index, badge and red-dot calls are accepted and ignored here. Only tabBarView's
     * own code can react to taps or state.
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

    override fun setTabBarBadge(op: Map<String, *>) {

    }

    override fun showTabBarBadge(op: Map<*, *>) {
    }

    override fun hideTabBarBadge(op: Map<*, *>) {
    }

    override fun showTabRedDot(op: Map<*, *>) {
    }

    init {
        // direction has no initializer, so it must be assigned here before anything reads it.
        this.direction = direction
        // The tab bar wraps its content and is pinned to the edge named by direction.
        val layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        when (direction) {
            Side.TOP -> layoutParams.gravity = Gravity.TOP
            Side.LEFT -> layoutParams.gravity = Gravity.LEFT
            Side.RIGHT -> layoutParams.gravity = Gravity.RIGHT
            Side.BOTTOM -> layoutParams.gravity = Gravity.BOTTOM
        }
        addView(tabBarView, layoutParams)
    }
}
