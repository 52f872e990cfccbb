/*
 * Gives LayoutParamsProperty direct read and write access to a LayoutParams' width, including
 * negative MATCH_PARENT or WRAP_CONTENT values.
 */
package io.dcloud.animation

import android.view.ViewGroup

class WidthAccessor: LayoutParamsProperty() {
    override fun getParamValue(layoutParams: ViewGroup.LayoutParams): Int {
        return layoutParams.width
    }

    override fun setParamValue(layoutParams: ViewGroup.LayoutParams, width: Int) {
        layoutParams.width = width
    }
}
