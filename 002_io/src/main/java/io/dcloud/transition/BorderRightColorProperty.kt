/*
 * Exposes the right border color of a view's border drawable as an Int property that Android
 * animators can read and write.
 */
package io.dcloud.transition

import android.util.Property
import android.view.View
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle
import io.dcloud.uniapp.util.ViewUtils

class BorderRightColorProperty : Property<View, Int>(Int::class.java, "borderRightColor") {
    override fun get(view: View): Int? {
        // Views with no border drawable read as 0 and ignore writes.
        return ViewUtils.getBorderDrawable(view)?.getBorderColor(FlexNodeStyle.Edge.EDGE_RIGHT) ?: 0
    }

    override fun set(view: View, value: Int) {
        ViewUtils.getBorderDrawable(view)?.setBorderColor(FlexNodeStyle.Edge.EDGE_RIGHT, value)
    }
}
