/*
 * Keeps an ordered set of TouchEventDispatcher2 listeners with no duplicates. Each touch event,
 * together with its context, is forwarded to every listener in registration order.
 */
package io.dcloud.transition

import android.view.MotionEvent

class TouchEventDispatcher {
    private val listeners: MutableSet<TouchEventDispatcher2> by lazy { LinkedHashSet() }

    fun addListener(listener: TouchEventDispatcher2) {
        listeners.add(listener)
    }

    fun removeListener(listener: TouchEventDispatcher2){
        listeners.remove(listener)
    }

    /**
     * A null event is passed on to the listeners unchanged.
     */
    fun dispatchTouchEvent2(context: Any, ev: MotionEvent?) {
        listeners.forEach { listener ->
            listener.dispatchTouchEvent(context,ev)
        }
    }
}
