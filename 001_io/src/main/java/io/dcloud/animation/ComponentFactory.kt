/*
 * Turns an element node into a native component. Virtual nodes get null. A holder registered for
 * the node's type name wins next; the lookup goes through the ComponentRegistry imported from
 * io.dcloud.transition. Otherwise a fixed table of built-in tag names picks both the component
 * class and the kind of data object built from the node's id and the node.
 */
package io.dcloud.animation

import io.dcloud.transition.ComponentRegistry
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.runtime.UniElementImpl
import io.dcloud.uniapp.ui.component.BasicComponentData
import io.dcloud.uniapp.ui.component.ButtonComponent
import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uniapp.ui.component.ImageComponent
import io.dcloud.uniapp.ui.component.InputComponent
import io.dcloud.uniapp.ui.component.LoadingIndicator
import io.dcloud.uniapp.ui.component.RichTextComponent
import io.dcloud.uniapp.ui.component.ScrollViewComponent
import io.dcloud.uniapp.ui.component.ShareElementComponent
import io.dcloud.uniapp.ui.component.StickyHeaderComponent
import io.dcloud.uniapp.ui.component.TabComponent
import io.dcloud.uniapp.ui.component.TextComponent
import io.dcloud.uniapp.ui.component.TextareaComponent
import io.dcloud.uniapp.ui.component.UniNativeViewComponent
import io.dcloud.uniapp.ui.component.ViewComponent
import io.dcloud.uniapp.ui.component.WebViewComponent
import io.dcloud.uniapp.ui.component.list.ListItemComponent
import io.dcloud.uniapp.ui.component.list.ListViewComponent
import io.dcloud.uniapp.ui.component.swiper.SwiperComponent2
import io.dcloud.uniapp.ui.component.swiper.SwiperItemComponent
import io.dcloud.uniapp.ui.component.waterflow.FLowItemComponent
import io.dcloud.uniapp.ui.component.waterflow.WaterFlowComponent

abstract class ComponentFactory {
    companion object {
    fun createComponent(proxy: PageProxy, node: UniElementImpl): IComponent? {
        // Virtual nodes produce no component, so callers must handle a null result.
        if (node.isVirtualNode) return null
        val holder = ComponentRegistry.getHolder(node.nodeTypeName)
        // A registered holder overrides the built-in table, so registering a holder for "text"
        // replaces TextComponent for that tag.
        if (holder != null) return holder.createComponent(proxy, node)

        // Most tags get BasicComponentData. "scroll-view" and "list-view" get
        // ScrollViewComponentData, so their components can read scroll direction, stickiness and
        // nested-scroll values. "waterflow" gets WaterFlowComponentData and "native-view" gets
        // ViewInitComponent. "rich-text" and "rich-text-native" share RichTextComponent. An
        // unknown tag falls back to ViewComponent, the same as "view". For example, a "list-view"
        // node with no registered holder becomes a ListViewComponent over ScrollViewComponentData.
        return when (node.nodeTypeName) {
            "button" -> ButtonComponent(proxy, BasicComponentData(node.get__id(), node))
            "native-view" -> UniNativeViewComponent(proxy, ViewInitComponent(node.get__id(), node))
            "share-element" -> ShareElementComponent(proxy, BasicComponentData(node.get__id(), node))
            "scroll-view" ->ScrollViewComponent(proxy, ScrollViewComponentData(node.get__id(), node))
            "flow-item" -> FLowItemComponent(proxy, BasicComponentData(node.get__id(), node))
            "waterflow" -> WaterFlowComponent(proxy, WaterFlowComponentData(node.get__id(), node))
            "list-item" -> ListItemComponent(proxy, BasicComponentData(node.get__id(), node))
            "list-view" -> ListViewComponent(proxy, ScrollViewComponentData(node.get__id(), node))
            "sticky-header" -> StickyHeaderComponent(proxy, BasicComponentData(node.get__id(), node))
            "swiper" -> SwiperComponent2(proxy, BasicComponentData(node.get__id(), node))
            "swiper-item" -> SwiperItemComponent(proxy, BasicComponentData(node.get__id(), node))
            "tabs" -> TabComponent(proxy, BasicComponentData(node.get__id(), node))
            "image" -> ImageComponent(proxy, BasicComponentData(node.get__id(), node))
            "input" -> InputComponent(proxy, BasicComponentData(node.get__id(), node))
            "textarea" -> TextareaComponent(proxy, BasicComponentData(node.get__id(), node))
            "text" -> TextComponent(proxy, BasicComponentData(node.get__id(), node))
            "web-view" -> WebViewComponent(proxy, BasicComponentData(node.get__id(), node))
            "loading-indicator" -> LoadingIndicator(proxy, BasicComponentData(node.get__id(), node))
            "rich-text", "rich-text-native" -> RichTextComponent(proxy, BasicComponentData(node.get__id(), node))
            "view" -> ViewComponent(proxy, BasicComponentData(node.get__id(), node))
            else -> ViewComponent(proxy, BasicComponentData(node.get__id(), node))
        }
    }
    }
}
