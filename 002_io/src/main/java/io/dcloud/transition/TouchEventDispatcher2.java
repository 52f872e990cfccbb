/*
 * Forwards a MotionEvent to a given target object.
 */
package io.dcloud.transition;

import android.view.MotionEvent;

public interface TouchEventDispatcher2 {
    void dispatchTouchEvent(Object target, MotionEvent motionEvent);
}
