package io.dcloud.transition

import android.view.ViewGroup

/**
 * Uses SizeAccessor's width-named methods to read and write height instead.
 */
class HeightAccessor : SizeAccessor() {
    override fun getWidth(layoutParams: ViewGroup.LayoutParams): Int {
        return layoutParams.height
    }

    override fun setWidth(layoutParams: ViewGroup.LayoutParams, width: Int) {
        layoutParams.height = width
    }
}
