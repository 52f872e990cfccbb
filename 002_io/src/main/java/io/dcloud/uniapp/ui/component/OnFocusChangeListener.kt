package io.dcloud.uniapp.ui.component

/** A focus change of a component's host view (BasicComponent.addFocusChangeListener). */
fun interface OnFocusChangeListener {
    fun onFocusChange(isFocus: Boolean)
}
