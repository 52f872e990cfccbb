/*
 * Swiper item that fills its swiper. Width and height are locked and defaulted to 100%, and flex
 * sizing keys are swallowed so they never reach the base style handling.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.utsMapOf

open class UniSwiperItemElementImpl(data: INodeData, pageNode: PageNode) : UniElementImpl(data, pageNode), UniSwiperItemElement {
    val itemId: String
        get() = UniUtil.getString(this.getAttributes()["itemId"]) ?: ""
    init {
        // 父元素为row, 子元素width = '100%'
        this.lockStyle["width"] = "100%";
        this.lockStyle["height"] = "100%";
    }
    /**
     * Returning true marks the flex keys as handled without applying them, so the locked size is
     * kept.
     */
    override fun setStyleProp(key: String, value: Any?, componentProps: MutableMap<String, Any?>?): Boolean {
        when (key) {
            "flexBasis", "flex", "flexShrink", "flexGrow" -> {
                return true
            }
            else -> return super.setStyleProp(key, value, componentProps)
        }
    }
    /**
     * Builds a new map on every access.
     */
    override val defaultStyle: io.dcloud.uts.Map<String, Any?> get() {
        return utsMapOf("width" to "100%", "height" to "100%")
    }
}
