/*
 * Runs a height recalculation once at the textarea's next global layout pass, then unregisters
 * itself so it fires only once.
 */
package io.dcloud.uniapp.ui.component

import android.view.ViewTreeObserver

class TextareaGlobalLayoutListener(
    private val runnable: Runnable,
    private val component: TextareaComponent,
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        runnable.run()
        component.hostView?.let {
            it.viewTreeObserver?.removeOnGlobalLayoutListener(this)
        }
    }
}
