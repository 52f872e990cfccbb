/*
 * Lets property animations read and write a view's background color under the key supplied by
 * AnimationItem.PropertyAnimationBuilder, working through the border drawable or a plain color
 * drawable.
 */
package io.dcloud.animation

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.LayerDrawable
import android.util.Property
import android.view.View
import io.dcloud.uniapp.util.ViewUtils

internal class BackgroundColorProperty : Property<View, Int>(
    Int::class.java,
    AnimationItem.PropertyAnimationBuilder.getBackgroundColorKey()
) {


    /**
     * Prefers the border drawable that ViewUtils finds, then a plain ColorDrawable, and otherwise
     * returns 0, which as an ARGB int is fully transparent.
     */
    override fun get(view: View): Int? {
        val borderDrawable: BorderDrawable? = ViewUtils.getBorderDrawable(view)
        return if (borderDrawable != null) {
            borderDrawable.getColor()
        } else if (view.background is ColorDrawable) {
            return (view.background as ColorDrawable).color
        } else {
            0
        }
    }

    override fun set(view: View, i: Int) {
        val background = view.background
        // Only the first BorderDrawable layer is recolored and invalidated. A layer list without
        // one, or any other background type, leaves the view unchanged.
        if (background is LayerDrawable) {
            val layerCount = background.numberOfLayers
            for (index in 0 until layerCount) {
                if (background.getDrawable(index) is BorderDrawable) {
                    (background.getDrawable(index) as BorderDrawable).setBackgroundColor(i)
                    background.invalidateSelf()
                    return
                }
            }
            return
        } else if (background is BorderDrawable) {
            background.setBackgroundColor(i)
        } else if (background is ColorDrawable) {
            background.setColor(i)
        }
    }
}
