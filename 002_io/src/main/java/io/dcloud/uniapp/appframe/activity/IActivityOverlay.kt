package io.dcloud.uniapp.appframe.activity

import android.view.View

/**
 * An activity that can hold a view above its pages (a splash ad).
 */
interface IActivityOverlay {
    fun setOverlay(overlay: View)
    fun getOverlay(): View?
    fun removeOverlay()
}
