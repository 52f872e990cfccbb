/*
 * Gives the animation property access to a view's layout height, both to read it and to write it.
 */
package io.dcloud.transition

import android.view.ViewGroup
import io.dcloud.animation.LayoutParamsProperty

/**
 * Reads and writes the layout height through LayoutParamsProperty.
 */
class HeightAccessor : LayoutParamsProperty() {
    override fun getParamValue(layoutParams: ViewGroup.LayoutParams): Int {
        return layoutParams.height
    }

    /**
     * The value may be a pixel size or a negative LayoutParams constant such as MATCH_PARENT.
     */
    override fun setParamValue(layoutParams: ViewGroup.LayoutParams, width: Int) {
        layoutParams.height = width
    }
}
