package io.dcloud.uniapp.ui.gesture;

/** A view that hands its touch events to a component's GestureDispatcher. */
public interface GestureObservable {

    void registerGesture(GestureDispatcher gesture);

    GestureDispatcher getGestureDispatcher();
}
