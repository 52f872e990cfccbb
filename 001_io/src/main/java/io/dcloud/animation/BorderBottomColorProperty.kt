/*
 * Lets an animator read and write the bottom border color of a view's border drawable. Reading
 * falls back to 0 when ViewUtils finds no border drawable.
 */
package io.dcloud.animation

import android.graphics.drawable.LayerDrawable
import android.util.Property
import android.view.View

import io.dcloud.uniapp.dom.flexbox.FlexEdge
import io.dcloud.uniapp.util.ViewUtils

class BorderBottomColorProperty : Property<View, Int>(Int::class.java, "borderBottomColor") {
    override fun get(v: View): Int {
        val drawable = ViewUtils.getBorderDrawable(v)
        return if (drawable != null) drawable.getBorderColor(FlexEdge.BOTTOM) else 0
    }

    override fun set(view: View, color: Int) {
        val drawable = view.background
        // When the background is a layer stack, only the first BorderDrawable layer is recolored
        // and the stack invalidated; backgrounds of any other type are left untouched.
        if (drawable is LayerDrawable) {
            for (i in 0 until drawable.numberOfLayers) {
                val child = drawable.getDrawable(i)
                if (child is BorderDrawable) {
                    child.setBorderColor(FlexEdge.BOTTOM, color)
                    drawable.invalidateSelf()
                    return
                }
            }
        } else if (drawable is BorderDrawable) {
            drawable.setBorderColor(FlexEdge.BOTTOM, color)
        }
    }
}
