/*
 * Adapts an Int field of a view's layout params into an animatable Property; subclasses choose
 * which field to read and write.
 */
package io.dcloud.animation

import android.util.Property
import android.view.View
import android.view.ViewGroup

abstract class LayoutParamsProperty : Property<View, Int>(Int::class.java, "layoutParams") {

    override fun get(view: View): Int {
        return view.layoutParams?.let { getParamValue(it) } ?: 0
    }

    override fun set(view: View, value: Int) {
        // Without layout params, set does nothing and get returns 0.
        view.layoutParams?.let {
            setParamValue(it, value)
            view.requestLayout()
        }
    }

    abstract fun getParamValue(layoutParams: ViewGroup.LayoutParams): Int

    abstract fun setParamValue(layoutParams: ViewGroup.LayoutParams, value: Int)
}
