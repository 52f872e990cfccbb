/*
 * Runs when the page's frame view is shown, applies the pending focus or blur to an input, marks
 * layout as finished and then detaches itself.
 */
package io.dcloud.uniapp.ui.component

import android.widget.EditText
import io.dcloud.uniapp.appframe.PageProxy

class LayoutFinishedListener(
        private val shouldFocus: Boolean,
        private val component: InputComponent,
        private val text: EditText
) : PageProxy.FrameViewEventListener {
    override fun onFrameViewShow() {
        if (this.shouldFocus) {
            component.hostViewFocus(text)
            // The selection is set after focusing, using the component's stored start and end.
            component.setSelectionRange(component.selectionStart, component.selectionEnd)
        } else {
            component.blur()
        }
        component.isLayoutFinished.set(true)
        // Removing itself and clearing the component's reference stops later shows from repeating
        // this.
        component.proxy.removeFrameViewEventListener(this)
        component.mFrameViewEventListener = null
    }
}
