package io.dcloud.animation

import android.util.Property
import android.view.View
import io.dcloud.uniapp.dom.flexbox.FlexEdge
import io.dcloud.uniapp.util.ViewUtils

/**
 * Animates the left border colour. It reads 0 and ignores writes when the view has no border
 * drawable.
 */
class BorderLeftColorProperty : Property<View, Int>(Int::class.java, "borderLeftColor") {
    override fun get(v: View): Int {
        return ViewUtils.getBorderDrawable(v)?.getBorderColor(FlexEdge.LEFT) ?: 0
    }

    override fun set(view: View, color: Int) {
        ViewUtils.getBorderDrawable(view)?.apply {
            setBorderColor(FlexEdge.LEFT, color)
            invalidateSelf()
        }
    }
}
