/*
 * Connects a page's tab bar to a TabLayout host view, which is built with the page proxy's app id
 * and page id. Item, selection, visibility, badge, red-dot and style requests are forwarded to the
 * view as option maps. View callbacks are turned into page events through dispatchEvent. A child
 * component is attached only when its style marks it as a custom tab bar, and it is placed at a
 * side resolved from its tab_bar_direction. Each tap listener is installed only when its event
 * type is added.
 */
package io.dcloud.uniapp.ui.component

import android.content.Context
import android.view.View
import io.dcloud.transition.Side
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.interfaces.ICallBack
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uniapp.runtime.UniTabTapEvent
import io.dcloud.uniapp.ui.view.tab.TabLayout
import io.dcloud.uniapp.util.UniUtil

class TabComponent(
    proxy: PageProxy, componentData: IComponentData
) : BasicContainerComponent<TabLayout>(proxy, componentData) {
    /**
     * Passes the child's host view and the resolved side straight to the layout.
     */
    private fun appendCustomTabBar(component: IComponent, position: Side) {
        hostView?.a(component.hostView, position)
    }

    override fun initComponentView(context: Context): TabLayout {
        return TabLayout(context, proxy.appid, proxy.pageId)
    }

    fun appendItem(id: String, itemView: View) {
        hostView?.a(id, itemView)
    }

    fun removeItem(id: String, itemView: View) {
        hostView?.b(id, itemView)
    }

    // 渲染tabBar 状态
    fun initTabBar(style: Map<String, Any?>) {
        hostView?.c(style)
    }

    /**
     * Only children whose style holds tab_bar_custom reading as true get attached. Other children
     * are neither attached nor handed to super, and the anchor is ignored, so sibling order is not
     * applied here.
     */
    override fun addChildComponent(child: IComponent, anchor: IComponent?) {
        hostView?.let {
            if (child.style.containsKey("tab_bar_custom") && UniUtil.getBoolean(
                    child.style["tab_bar_custom"], false)) {
                appendCustomTabBar(child, it.a(UniUtil.getString(child.style["tab_bar_direction"])))
            }
        }
    }

    // 切换tab
    fun switchSelect(pageId: String, index: Int) {
        hostView?.a(pageId, index)
    }

    // 隐藏tabBar
    fun hideTabBar(op: Map<String, Any?>) {
        hostView?.a(op)
    }

    // 显示tabBar
    fun showTabBar(op: Map<String, Any?>) {
        hostView?.e(op)
    }

    // 设置tabBar角标
    fun setTabBarBadge(op: Map<String, Any?>) {
        hostView?.setTabBarBadge(op)
    }

    // 移除tabBar角标
    fun removeTabBarBadge(op: Map<String, Any?>) {
        hostView?.d(op)
    }

    // 显示tabBar红点
    fun showTabBarRedDot(op: Map<String, Any?>) {
        hostView?.f(op)
    }

    // 隐藏tabBar红点
    fun hideTabBarRedDot(op: Map<String, Any?>) {
        hostView?.b(op)
    }

    // 设置tabBar样式
    fun setTabBarStyle(op: Map<String, Any?>) {
        hostView?.setTabBarStyle(op)
    }

    // 修改tabBarItem
    fun setTabBarItem(op: Map<String, Any>) {
        hostView?.setTabBarItem(op)
    }

    /**
     * super.addEvent runs first for every type. Types outside the four tab events only get the
     * base registration. Adding the same type again installs a new listener object.
     */
    override fun addEvent(type: String) {
        super.addEvent(type)
        when (type) {
            "tabBarItemDoubleTap" -> {
                hostView?.setDoubleCallbackListener(object : ICallBack {
                    override fun onCallBack(index: Int, data: Any?): Any? {
                        // The index reported by the view becomes the event's index, and the data
                        // argument is ignored.
                        dispatchEvent("tabBarItemDoubleTap", UniTabTapEvent("tabBarItemDoubleTap", index))
                        return null
                    }
                })
            }
            "tabBarItemTap" -> {
                hostView?.setSingleCallbackListener(object : ICallBack {
                    override fun onCallBack(index: Int, data: Any?): Any? {
                        dispatchEvent("tabBarItemTap", UniTabTapEvent("tabBarItemTap", index))
                        return null
                    }
                })
            }
            "tabBarMaskTap" -> {
                hostView?.setMaskCallbackListener(object : ICallBack {
                    override fun onCallBack(index: Int, data: Any?): Any? {
                        // Mask taps carry no index, so a plain UniEvent is dispatched instead of a
                        // UniTabTapEvent.
                        dispatchEvent("tabBarMaskTap", UniEvent("tabBarMaskTap"))
                        return null
                    }
                })
            }
            "tabBarMidButtonTap" -> {
                hostView?.setMidCallbackListener(object : ICallBack {
                    override fun onCallBack(index: Int, data: Any?): Any? {
                        dispatchEvent("tabBarMidButtonTap", UniTabTapEvent("tabBarMidButtonTap", index))
                        return null
                    }
                })
            }
        }
    }

    /**
     * The host view's own teardown runs before the base destroy.
     */
    override fun destroy() {
        hostView?.a()
        super.destroy()
    }

}
