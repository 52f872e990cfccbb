/*
 * Backs a loading indicator with a CircleProgressBar. It maps the animating, arrow and color style
 * properties onto the bar and passes every other property to BasicComponent. Each of the three
 * cases returns true once handled, even when the host view does not exist yet.
 */
package io.dcloud.uniapp.ui.component

import android.content.Context
import android.graphics.Color
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.ui.view.refresh.circlebar.CircleProgressBar
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniUtil

class LoadingIndicator(proxy: PageProxy, componentData: IComponentData) :
    BasicComponent<CircleProgressBar>(proxy, componentData) {
    override fun initComponentView(context: Context): CircleProgressBar {
        return CircleProgressBar(context)
    }

    override fun setStyleProperty(property: String?, `val`: Any?): Boolean {
        if (property != null) {
            when (property) {
                "animating" -> {
                    // The second argument is the fallback: false here, so the bar stays stopped,
                    // and true for arrow.
                    if (UniUtil.getBoolean(`val`, false)) {
                        hostView?.start()
                    } else {
                        hostView?.stop()
                    }
                    return true
                }

                "arrow" -> {
                    hostView?.setShowArrow(UniUtil.getBoolean(`val`, true))
                    return true
                }

                "color" -> {
                    // A null color leaves the current colors unchanged but still counts as
                    // handled. Red is the fallback given to ResourceUtils.getColor.
                    if (`val` != null) {
                        val color = ResourceUtils.getColor(`val`.toString(), Color.RED)
                        hostView?.setColorSchemeColors(color)
                    }
                    return true
                }
            }
        }
        return super.setStyleProperty(property, `val`)
    }

    override fun destroy() {
        // The view is released only after the base teardown.
        super.destroy()
        hostView?.release()
    }
}
