package io.dcloud.uniapp.runtime

import io.dcloud.uniapp.ui.gesture.GestureDispatcher
import io.dcloud.uts.UTSArray

/**
 * UniTouchEvent class represents a touch event in UI.
 * This class extends the UniEvent class and provides additional properties specific to touch events.
 * These properties include the touches and the changed touches.
 *
 * @property touches An array of all current touches on the screen.
 * @property changedTouches An array of all touches that have changed since the last event.
 */
class UniTouchEvent(private val gesture: GestureDispatcher?, type: String, val touches: UTSArray<UniTouch>, val changedTouches: UTSArray<UniTouch>) :
    UniEvent(type) {

    /**
     * Constructor for the UniTouchEvent class.
     *
     * @param type The type of the touch event.
     * @param touches An array of all current touches on the screen.
     * @param changedTouches An array of all touches that have changed since the last event.
     */
    constructor(type: String, touches: UTSArray<UniTouch>, changedTouches: UTSArray<UniTouch>) : this(
        null,
        type,
        touches,
        changedTouches
    )

    /**
     * Prevents the default action associated with the event.
     * This method overrides the preventDefault method in the UniEvent class.
     */
    override fun preventDefault() {
        // Only events built with a gesture dispatcher can block the default action. The
        // three-argument constructor passes null, so on those events this call does nothing.
        gesture?.preventDefault()
    }

    /**
     * Indicates whether the event can be canceled.
     * By default, this property is set to true.
     */
    override var cancelable = true

    /**
     * Indicates whether the event can bubble up through the DOM tree.
     * By default, this property is set to true.
     */
    override var bubbles = true
}
