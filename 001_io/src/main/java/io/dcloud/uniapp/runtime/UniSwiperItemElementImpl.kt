/*
 * Makes a swiper item fill its swiper: width and height are locked to 100% and also given as
 * defaults, and flex sizing styles are accepted but dropped.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.utsMapOf

open class UniSwiperItemElementImpl(data: INodeData, pageNode: PageNode) : UniElementImpl(data, pageNode), UniSwiperItemElement {
    init {
        lockStyle["width"] = "100%"
        lockStyle["height"] = "100%"
    }

    val itemId: String
        get() = UniUtil.getString(attributes["itemId"]) ?: ""

    // flexbox 布局上，swiperitem 是固定区域极值不动，flex-* 属性此处无效
    override fun setStyleProp(key: String, value: Any?, componentProps: MutableMap<String,Any?>?): Boolean{
        // Returning true marks these keys as handled, so the base class never applies them.
        when (key) {
            "flexBasis", "flex", "flexShrink", "flexGrow" -> return true
        }
        return super.setStyleProp(key, value, componentProps)
    }

    override fun getDefaultStyle(): io.dcloud.uts.Map<String, Any?> {
        return utsMapOf("width" to "100%", "height" to "100%")
    }
}
