/*
 * Configures a ShareElementView from the duration, easingFunction and shareKey attributes and
 * leaves everything else to BasicContainerComponent.
 */
package io.dcloud.uniapp.ui.component

import android.content.Context
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.ui.view.ShareElementView
import io.dcloud.uniapp.util.UniUtil

class ShareElementComponent(proxy: PageProxy, componentData: IComponentData) : BasicContainerComponent<ShareElementView>(proxy, componentData) {
    override fun initComponentView(context: Context): ShareElementView? {
        return ShareElementView(context, this.proxy)
    }

    override fun setAttrProperty(property: String?, `val`: Any?): Boolean {
        // These cases do not return, so every attribute, handled or not, is also passed to the
        // base container afterward.
        if (property != null) {
            when (property) {
                "duration" -> {
                    // The values 300 and ease-out are the fallbacks passed to UniUtil for duration
                    // and for easing.
                    this.hostView?.duration = UniUtil.getInt(`val`, 300)
                }

                "easingFunction" -> {
                    val easingFunction = UniUtil.getString(`val`, "ease-out")!!
                    this.hostView?.easingFunction = easingFunction
                }

                "shareKey" -> {
                    hostView?.shareKey = UniUtil.getString(`val`, "")
                }
            }
        }
        return super.setAttrProperty(property, `val`)
    }
}
