/*
 * Wraps a UniStickyHeaderView as a container component, turning header attributes into view
 * settings and keeping the base layout from moving the header while it is stuck.
 */
package io.dcloud.uniapp.ui.component

import android.content.Context
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.ui.view.sticky.UniStickyHeaderView
import io.dcloud.uniapp.util.UniUtil
import kotlin.math.roundToInt

class StickyHeaderComponent : BasicContainerComponent<UniStickyHeaderView> {
    constructor(proxy: PageProxy, componentData: IComponentData) : super(proxy, componentData)

    override fun initComponentView(context: Context): UniStickyHeaderView {
        return UniStickyHeaderView(context)
    }

    /**
     * Handled keys return true so the base class never sees them; any other key falls through to
     * super.
     */
    override fun setAttrProperty(key: String?, value: Any?): Boolean {
        when (key) {
            "headerId" -> {
                mHostView?.setId(value.toString())
                return true
            }
            "offsetTop" -> {
                // value2px converts the value to pixels and the result is then rounded, so 12.6
                // becomes 13.
                mHostView?.offsetTop =
                    UniUtil.value2px(value).roundToInt()
                return true
            }
            "padding" -> {
                // Padding is consumed here with no effect, so the base class never applies it.
                return true
            }
        }
        return super.setAttrProperty(key, value)
    }

    override fun destroy() {
        hostView?.destroy()
        super.destroy()
    }


    override fun isHostLayout(): Boolean {
        return false
    }

    override fun setHostLayoutParams(
        host: UniStickyHeaderView,
        left: Int,
        top: Int,
        width: Int,
        height: Int
    ) {
        // 吸顶状态下只更新宽高
        val stickyView = hostView
        // While attachSticky is set, only width and height change, so left and top do not
        // overwrite the stuck position; with no host view the base path runs.
        if (stickyView == null || !stickyView.attachSticky) {
            super.setHostLayoutParams(host, left, top, width, height)
        } else {
            hostView!!.layoutParams.height = height
            hostView!!.layoutParams.width = width
        }
    }
}
