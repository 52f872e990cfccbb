/*
 * A final ForegroundColorSpan subclass that only passes the color on to its parent.
 */
package io.dcloud.transition;

import android.text.style.ForegroundColorSpan;

public final class TextColorSpan extends ForegroundColorSpan {
    public TextColorSpan(int color) {
        super(color);
    }
}
