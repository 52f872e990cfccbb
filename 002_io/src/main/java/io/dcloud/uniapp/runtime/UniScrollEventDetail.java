package io.dcloud.uniapp.runtime;

import io.dcloud.uts.UTSObject;

/**
 * Scroll offsets, content size and the last scroll delta, in dip. Java bean so that callers can
 * use both detail.setScrollTop(v) and detail.scrollTop = v.
 */
public class UniScrollEventDetail extends UTSObject {
    private Number scrollTop = 0;
    private Number scrollLeft = 0;
    private Number scrollHeight = 0;
    private Number scrollWidth = 0;
    private Number deltaY = 0;
    private Number deltaX = 0;

    public Number getScrollTop() { return scrollTop; }
    public void setScrollTop(Number value) { scrollTop = value; }
    public Number getScrollLeft() { return scrollLeft; }
    public void setScrollLeft(Number value) { scrollLeft = value; }
    public Number getScrollHeight() { return scrollHeight; }
    public void setScrollHeight(Number value) { scrollHeight = value; }
    public Number getScrollWidth() { return scrollWidth; }
    public void setScrollWidth(Number value) { scrollWidth = value; }
    public Number getDeltaY() { return deltaY; }
    public void setDeltaY(Number value) { deltaY = value; }
    public Number getDeltaX() { return deltaX; }
    public void setDeltaX(Number value) { deltaX = value; }
}
