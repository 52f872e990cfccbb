/*
 * Wraps a UniStickyHeaderView as a container component and maps the offsetTop and headerId
 * attributes onto that view. When the view reports that it is attached in sticky mode, the size
 * from layout is written into the view's existing layout params instead of going through the base
 * placement. destroy tears the view down before the base cleanup runs.
 */
package io.dcloud.uniapp.ui.component

import android.content.Context
import android.view.ViewGroup
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.ui.view.sticky.UniStickyHeaderView
import io.dcloud.uniapp.util.UniUtil
import kotlin.math.roundToInt

class StickyHeaderComponent(
    proxy: PageProxy, componentData: IComponentData
) : BasicContainerComponent<UniStickyHeaderView>(proxy, componentData) {

    override fun initComponentView(context: Context): UniStickyHeaderView {
        return UniStickyHeaderView(context)
    }

    override fun isHostLayout(): Boolean {
        return false
    }

    override fun setAttrProperty(key: String?, value: Any?): Boolean {
        when (key) {
            "offsetTop" -> {
                mHostView?.offsetTop =
                    UniUtil.value2px(value).roundToInt()
                return true
            }
            "headerId" -> {
                mHostView?.id = value.toString()
                return true
            }
            "padding" -> {
                return true
            }
            else -> {
                return super.setAttrProperty(key, value)
            }
        }
    }

    override fun destroy() {
        hostView?.destroy()
        super.destroy()
    }

    override fun setHostLayoutParams(host: UniStickyHeaderView, left: Int, top: Int, width: Int, height: Int) {
        // In sticky mode only width and height are used, and left and top are dropped. The params
        // are mutated in place rather than reassigned.
        if (hostView?.isAttachSticky() == true) {
            // sticky模式 Host 作为占位view，需要手动设置上宽高以撑开父容器
            val layoutParams: ViewGroup.LayoutParams = hostView!!.layoutParams
            layoutParams.height = height
            layoutParams.width = width
        } else {
            super.setHostLayoutParams(host, left, top, width, height)
        }
    }
}
