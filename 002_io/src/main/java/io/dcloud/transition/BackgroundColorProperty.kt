/*
 * Lets property animators read and write a view's background color. It prefers the border drawable
 * from ViewUtils and falls back to a plain ColorDrawable background.
 */
package io.dcloud.transition

import android.graphics.drawable.ColorDrawable
import android.util.Property
import android.view.View
import io.dcloud.animation.AnimationItem
import io.dcloud.uniapp.util.ViewUtils

class BackgroundColorProperty : Property<View, Int>(Int::class.java, AnimationItem.PropertyAnimationBuilder.getBackgroundColorKey()) {
    /**
     * Returns 0 when the view has neither drawable, so an animation would start from 0.
     */
    override fun get(`object`: View): Int {
        var color = 0
        val b = ViewUtils.getBorderDrawable(`object`)
        if (b != null) {
            color = b.getColor()
        } else if (`object`.background is ColorDrawable) {
            val cd = `object`.background as ColorDrawable
            color = cd.color
        }
        return color
    }

    /**
     * If the view has neither drawable, the value is silently dropped.
     */
    override fun set(`object`: View, value: Int) {
        val b = ViewUtils.getBorderDrawable(`object`)
        if (b != null) {
            b.setBackgroundColor(value)
        } else if (`object`.background is ColorDrawable) {
            val cd = `object`.background as ColorDrawable
            cd.color = value
        }
    }

    companion object

}
