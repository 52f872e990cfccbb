/*
 * Routes touches on a text view to the TextComponent's gesture detector. Pointer events are
 * dispatched first, then the hover state is updated, then gesture handling runs.
 */
package io.dcloud.transition

import android.view.MotionEvent
import android.view.View
import io.dcloud.uniapp.runtime.UniTextElementImpl
import io.dcloud.uniapp.ui.component.TextComponent

class TextTouchHandler (private val element: UniTextElementImpl) {

    fun handleTouch(view: View, event: MotionEvent): Boolean {
        (element.component as? TextComponent)?.mGestureDetector?.let { detector ->
            // 指针事件已被处理时不再继续处理触摸
            if (detector.dispatchPointerEvent(event)) return false
            // Updates the hover state for every event that pointer dispatch did not take.
            detector.dispatchHoverClass(event)
            return detector.onTouchEvent(view, event )
        }
        // This result is also returned when the component is not a TextComponent or has no
        // detector.
        return false
    }
}
