/*
 * Turns a page element into its native UI component by matching the element's type name against a
 * fixed set of built-in names. Each built-in is constructed with the page proxy and a data object
 * that wraps the element's id and the element itself. Names outside that set are looked up in
 * ComponentRegistry, so custom components registered there are built by their
 * ReflectiveComponentHolder. A name that neither matches nor is registered still yields a plain
 * ViewComponent, so only virtual nodes produce no component.
 */
package io.dcloud.transition

import io.dcloud.animation.ViewInitComponent
import io.dcloud.animation.ScrollViewComponentData
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.runtime.UniElementImpl
import io.dcloud.uniapp.ui.component.BasicComponentData
import io.dcloud.uniapp.ui.component.ButtonComponent
import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uniapp.ui.component.ImageComponent
import io.dcloud.uniapp.ui.component.InputComponent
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

    /**
     * Returns null only for virtual nodes; every other node gets a component, because the registry
     * lookup below falls back to a ViewComponent.
     */
    fun createComponent(proxy: PageProxy, node: UniElementImpl): IComponent? {

      // Virtual nodes are rejected before the type name is read, so the caller must be ready for a
      // null result.
      if(node.isVirtualNode) {
        return null
      }

      // The comparisons are exact and case-sensitive: "View" or "scroll_view" would miss every
      // branch and reach the registry lookup below.
      val typeName = node.nodeTypeName
      if(typeName == "view") {
        return ViewComponent(proxy, BasicComponentData(node.__id, node))
      } else if(typeName == "text") {
        return TextComponent(proxy, BasicComponentData(node.__id, node))
      } else if(typeName == "image") {
        return ImageComponent(proxy, BasicComponentData(node.__id, node))
      } else if(typeName == "button") {
        return ButtonComponent(proxy, BasicComponentData(node.__id, node))
      } else if(typeName == "textarea") {
        return TextareaComponent(proxy, BasicComponentData(node.__id, node))
      } else if(typeName == "sticky-header") {
        return StickyHeaderComponent(proxy, BasicComponentData(node.__id, node))
      } else if(typeName == "scroll-view") {
        // scroll-view and list-view take ScrollViewComponentData, waterflow and native-view take their
        // own data types, and every other built-in takes BasicComponentData.
        return ScrollViewComponent(proxy, ScrollViewComponentData(node.__id, node))
      } else if(typeName == "swiper") {
        return SwiperComponent2(proxy, BasicComponentData(node.__id, node))
      } else if(typeName == "swiper-item") {
        return SwiperItemComponent(proxy, BasicComponentData(node.__id, node))
      } else if(typeName == "tabs") {
        return TabComponent(proxy, BasicComponentData(node.__id, node))
      } else if(typeName == "list-item") {
        return ListItemComponent(proxy, BasicComponentData(node.__id, node))
      } else if(typeName == "list-view") {
        return ListViewComponent(proxy,ScrollViewComponentData(node.__id, node))
      } else if(typeName == "waterflow") {
        return WaterFlowComponent(proxy,WaterFlowComponentData(node.__id, node))
      } else if(typeName == "flow-item") {
        return FLowItemComponent(proxy, BasicComponentData(node.__id, node))
      } else if(typeName == "input"){
        return InputComponent(proxy, BasicComponentData(node.__id, node))
      } else if(typeName == "web-view") {
        return WebViewComponent(proxy, BasicComponentData(node.__id, node))
      } else if(typeName == "share-element") {
        return ShareElementComponent(proxy, BasicComponentData(node.__id, node))
      } else if(typeName == "native-view") {
        return UniNativeViewComponent(proxy, ViewInitComponent(node.__id, node))
      } else if(typeName == "rich-text") {
        return RichTextComponent(proxy, BasicComponentData(node.__id, node))
      }

      // Built-in names are checked first, so a holder registered under a name such as "view" is
      // never used here; the registry only serves names the chain above does not match.
      val holder = ComponentRegistry.getHolder(node.nodeTypeName)
      // Example: a node typed "my-chart" with a registered holder gets that holder's component;
      // with no holder registered it becomes a ViewComponent with basic data.
      return holder?.createComponent(proxy, node) ?: ViewComponent(proxy, BasicComponentData(node.__id, node))

    }
  }
}
