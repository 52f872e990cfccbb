package io.dcloud.uniapp.runtime

import io.dcloud.transition.ComponentTask
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.IUniNativePage
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uniapp.ui.component.TabComponent
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.Map

/**
 * The tabs element. Its component (TabComponent) shows the tab bar and, above it, the page of the
 * selected item. Item pages are added by id (appendItem) and become child pages of the page that
 * holds the tabs; switchSelect makes one of them the current item.
 */
open class UniTabsElementImpl(data: INodeData, pageNode: PageNode) : UniElementImpl(data, pageNode), UniTabsElement {
    private var currentItemId: String? = null
    private var tabBarVisible = true
    private val itemPages = LinkedHashMap<String, IUniNativePage>()

    /**
     * Component calls go to the UI queue; until the component has its view they wait in the page's
     * render queue and run once the view is created.
     */
    private fun onTabs(action: (TabComponent) -> Unit) {
        if (getComponent()?.hasHostView() != true) {
            pageNode.domManager.postNodeTask(pageNode.pageId, this, object : ComponentTask {
                override fun exec(component: IComponent) {
                    (component as? TabComponent)?.let(action)
                }
            })
            return
        }
        UniSDKEngine.queueManager.runOnUIQueue {
            (getComponent() as? TabComponent)?.let(action)
        }
    }

    override fun getCurrentItemId(): String? = currentItemId

    override fun isTabBarVisible(): Boolean = tabBarVisible

    /**
     * The height below the item pages (bar and border), in dip; 0 while hidden or not yet laid out.
     */
    override fun getTabBarHeight(): Number {
        val host = getComponent()?.getHostView() as? android.view.ViewGroup
        if (!tabBarVisible || host == null || host.childCount == 0) {
            return 0
        }
        return UniUtil.value2dip(host.height - host.getChildAt(0).height)
    }

    override fun initTabBar(style: Map<String, Any?>) {
        onTabs { it.initTabBar(style) }
    }

    override fun appendItem(pageId: String) {
        val page = pageNode.page.app.pageManager.findPageById(pageId) as? IUniNativePage ?: return
        itemPages[pageId] = page
        pageNode.page.addChildPage(page)
        onTabs { tabs ->
            // An item page has no activity of its own: its views are built in the tabs page's activity.
            if (page.containerView == null) page.pageActivity = pageNode.page.pageActivity
            page.containerView?.let { tabs.appendItem(pageId, it) }
        }
    }

    /**
     * Detaches a closed item page; if it was the current item, no item is current afterwards.
     */
    fun removeItemPage(page: IUniNativePage) {
        val pageId = page.pageId
        if (itemPages.remove(pageId) == null) {
            return
        }
        if (currentItemId == pageId) {
            currentItemId = null
        }
        onTabs { tabs -> page.containerView?.let { tabs.removeItem(pageId, it) } }
    }

    override fun switchSelect(pageId: String, index: Number) {
        currentItemId = pageId
        onTabs { it.switchSelect(pageId, index.toInt()) }
    }

    override fun setTabBarItem(index: Number, item: Map<String, Any?>) {
        val options = Map<String, Any?>()
        options.putAll(item)
        options["index"] = index
        setTabBarItem(options)
    }

    override fun setTabBarItem(item: Map<String, Any?>) {
        @Suppress("UNCHECKED_CAST")
        onTabs { it.setTabBarItem(item as Map<String, Any>) }
    }

    override fun setTabBarStyle(style: Map<String, Any?>) {
        onTabs { it.setTabBarStyle(style) }
    }

    override fun setTabBarBadge(options: Map<String, Any?>) {
        onTabs { it.setTabBarBadge(options) }
    }

    override fun removeTabBarBadge(options: Map<String, Any?>) {
        onTabs { it.removeTabBarBadge(options) }
    }

    override fun showTabBarRedDot(options: Map<String, Any?>) {
        onTabs { it.showTabBarRedDot(options) }
    }

    override fun hideTabBarRedDot(options: Map<String, Any?>) {
        onTabs { it.hideTabBarRedDot(options) }
    }

    override fun showTabBar(options: Map<String, Any?>) {
        tabBarVisible = true
        onTabs { it.showTabBar(options) }
    }

    override fun hideTabBar(options: Map<String, Any?>) {
        tabBarVisible = false
        onTabs { it.hideTabBar(options) }
    }
}
