/*
 * Button built on TextComponent that, after the inherited border setup, applies border widths and
 * styles taken from "d_"-prefixed style keys.
 */
package io.dcloud.uniapp.ui.component

import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.util.UniUtil

class ButtonComponent(proxy:PageProxy, componentData:IComponentData) : TextComponent(proxy, componentData) {
    override fun onApplyBorder() {
        super.onApplyBorder()
        // Nothing is applied when getOrCreateBorder returns null. Each "d_" key is applied only if
        // present. Widths pass through value2px, and styles are applied only when getString
        // returns non-null. These calls run after super.onApplyBorder, so they come last.
        getOrCreateBorder()?.also {
            componentData.styleMap["d_borderLeftWidth"]?.also {
                setBorderWidth("borderLeftWidth", UniUtil.value2px(it))
            }
            componentData.styleMap["d_borderRightWidth"]?.also {
                setBorderWidth("borderRightWidth", UniUtil.value2px(it))
            }
            componentData.styleMap["d_borderTopWidth"]?.also {
                setBorderWidth("borderTopWidth", UniUtil.value2px(it))
            }
            componentData.styleMap["d_borderBottomWidth"]?.also {
                setBorderWidth("borderBottomWidth", UniUtil.value2px(it))
            }
            UniUtil.getString(componentData.styleMap["d_borderLeftStyle"])?.also {
                setBorderStyle("borderLeftStyle", it)
            }
            UniUtil.getString(componentData.styleMap["d_borderRightStyle"])?.also {
                setBorderStyle("borderRightStyle", it)
            }
            UniUtil.getString(componentData.styleMap["d_borderTopStyle"])?.also {
                setBorderStyle("borderTopStyle", it)
            }
            UniUtil.getString(componentData.styleMap["d_borderBottomStyle"])?.also {
                setBorderStyle("borderBottomStyle", it)
            }
        }
    }
}
