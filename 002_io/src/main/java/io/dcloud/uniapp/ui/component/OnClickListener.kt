package io.dcloud.uniapp.ui.component

import android.view.View

/** A click on a component's host view (BasicComponent.addClickListener). */
fun interface OnClickListener {
    fun onHostViewClick(view: View)
}
