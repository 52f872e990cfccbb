package io.dcloud.uniapp.runtime;

/**
 * tabBarItemTap, tabBarItemDoubleTap and tabBarMidButtonTap: the tapped tab's index. Java so that
 * callers can read both event.getIndex() and event.index.
 */
public class UniTabTapEvent extends UniEvent {
    private Number index;

    public UniTabTapEvent(String type, Number index) {
        super(type);
        this.index = index;
    }

    public Number getIndex() { return index; }
    public void setIndex(Number index) { this.index = index; }
}
