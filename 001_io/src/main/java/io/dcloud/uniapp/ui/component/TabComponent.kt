/*
 * Exposes a TabLayout as a container component. Tab-bar commands from the page pass straight
 * through to the layout. Children marked as custom tab bars are attached to one edge. Taps become
 * page events once their event type is registered. Every forwarding call does nothing while
 * hostView is null.
 */
package io.dcloud.uniapp.ui.component

import android.content.Context
import android.view.View
import io.dcloud.animation.Edge
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.interfaces.ICallBack
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uniapp.runtime.UniTabTapEvent
import io.dcloud.uniapp.ui.view.tab.TabLayout
import io.dcloud.uniapp.util.UniUtil

class TabComponent : BasicContainerComponent<TabLayout> {

    constructor(proxy: PageProxy, componentData: IComponentData) : super(
        proxy,
        componentData
    )

    /**
     * The child's host view is handed to the layout together with the edge given by direction.
     */
    private fun appendCustomTabBar(component: IComponent, direction: Edge) {
        hostView?.addCustomTabBar(component.hostView, direction)
    }

    override fun initComponentView(context: Context): TabLayout {
        // The layout is built with the page proxy's app id and page id.
        return TabLayout(context, proxy.appid, proxy.pageId)
    }

    fun appendItem(id: String, itemView: View) {
        hostView?.appendItem(id, itemView)
    }

    fun removeItem(id: String, itemView: View) {
        hostView?.removeItem(id, itemView)
    }

    fun initTabBar(style: Map<String, Any>) {
        hostView?.initTabBar(style)
    }

    /**
     * Only children whose style has tab_bar_custom read as true are attached, and any other child
     * is dropped; nothing happens before the host view exists.
     */
    override fun addChildComponent(child: IComponent, anchor: IComponent?) {
        val host = hostView ?: return
        // For example, a child with tab_bar_custom set to true and a tab_bar_direction string is
        // placed at whatever Edge parseDirection returns for that string.
        if (child.style.containsKey("tab_bar_custom") && UniUtil.getBoolean(child.style["tab_bar_custom"], false)) {
            appendCustomTabBar(child, host.parseDirection(child.style.getString("tab_bar_direction")))
        }
    }

    fun switchSelect(pageId: String, index: Int) {
        hostView?.switchSelect(pageId, index)
    }

    fun hideTabBar(op: Map<String, Any>) {
        hostView?.hideTabBar(op)
    }

    fun showTabBar(op: Map<String, Any>) {
        hostView?.showTabBar(op)
    }

    fun setTabBarBadge(op: Map<String, Any>) {
        hostView?.setTabBarBadge(op)
    }

    fun removeTabBarBadge(op: Map<String, Any>) {
        hostView?.removeTabBarBadge(op)
    }

    fun showTabBarRedDot(op: Map<String, Any>) {
        hostView?.showTabBarRedDot(op)
    }

    fun hideTabBarRedDot(op: Map<String, Any>) {
        hostView?.hideTabBarRedDot(op)
    }

    fun setTabBarStyle(op: Map<String, Any>) {
        hostView?.setTabBarStyle(op)
    }

    fun setTabBarItem(op: Map<String, Any>) {
        hostView?.setTabBarItem(op)
    }

    /**
     * The base registration runs first, then one TabLayout callback is set for each known type;
     * any other type gets only the base handling.
     */
    override fun addEvent(type: String) {
        super.addEvent(type)
        when (type) {
            "tabBarItemTap" -> hostView?.setSingleCallbackListener(object :
                ICallBack {
                // The callback's integer argument is passed into the event, pResult is ignored and
                // null is returned.
                override fun onCallBack(pDialogId: Int, pResult: Any?): Any? {
                    val event = UniTabTapEvent("tabBarItemTap", pDialogId)
                    dispatchEvent("tabBarItemTap", event)
                    return null
                }
            })
            "tabBarMidButtonTap" -> hostView?.setMidCallbackListener(object :
                ICallBack {
                override fun onCallBack(pDialogId: Int, pResult: Any?): Any? {
                    val event =
                        UniTabTapEvent("tabBarMidButtonTap", pDialogId)
                    dispatchEvent("tabBarMidButtonTap", event)
                    return null
                }
            })
            "tabBarItemDoubleTap" -> hostView?.setDoubleCallbackListener(object :
                ICallBack {
                override fun onCallBack(pDialogId: Int, pResult: Any?): Any? {
                    val event =
                        UniTabTapEvent("tabBarItemDoubleTap", pDialogId)
                    dispatchEvent("tabBarItemDoubleTap", event)
                    return null
                }
            })
            "tabBarMaskTap" -> hostView?.setMaskCallbackListener(object :
                ICallBack {
                override fun onCallBack(pDialogId: Int, pResult: Any?): Any? {
                    // Mask taps carry no number, so a plain UniEvent is sent.
                    val event = UniEvent("tabBarMaskTap")
                    dispatchEvent("tabBarMaskTap", event)
                    return null
                }
            })
        }
    }

    /**
     * The layout is torn down before the base destroy runs.
     */
    override fun destroy() {
        hostView?.destroy()
        super.destroy()
    }
}
