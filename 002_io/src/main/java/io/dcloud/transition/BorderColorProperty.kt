/*
 * Lets property animators drive a view's border color on all edges through its border drawable.
 */
package io.dcloud.transition

import android.util.Property
import android.view.View

import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle
import io.dcloud.uniapp.util.ViewUtils

/// 供动画使用的 borderColor 属性，读写视图边框的颜色
class BorderColorProperty : Property<View, Int>(Int::class.java, "borderColor") {
    /**
     * Reads 0 when the view has no border drawable, and set on such a view does nothing.
     */
    override fun get(view: View): Int {
        return ViewUtils.getBorderDrawable(view)?.getBorderColor(FlexNodeStyle.Edge.EDGE_ALL)?:0
    }

    override fun set(view: View, value: Int) {
        ViewUtils.getBorderDrawable(view)?.setBorderColor(FlexNodeStyle.Edge.EDGE_ALL, value)
    }
}
