/*
 * Forces each line covered by the span to a fixed pixel height by rewriting the font metrics that
 * Android passes to chooseHeight. The height is rounded to whole pixels once, in the constructor.
 * The branch taken depends on how the target compares with the natural descent and with the full
 * ascent-to-descent span.
 */
package io.dcloud.transition;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

import kotlin.math.MathKt;

public final class FixedLineHeightSpan implements LineHeightSpan {
    public final int height;

    public FixedLineHeightSpan(float lineHeight) {
        this.height = MathKt.roundToInt(lineHeight);
    }

    public void chooseHeight(CharSequence text, int start, int end, int spanStartV, int lineHeight, Paint.FontMetricsInt fm) {
        if (fm != null) {
            int descent = fm.descent;
            // If the target is smaller than the descent alone, the line runs from the baseline
            // down to the target height, e.g. height 5 with descent 8 gives ascent 0 and descent
            // 5.
            if (this.height < descent) {
                fm.ascent = 0;
                fm.descent = this.height;
                fm.top = 0;
                fm.bottom = this.height;
                return;
            }
            int ascent = fm.ascent;
            // If the target is shorter than the natural text height, ascent is raised so the text
            // is cut from above while descent keeps its value.
            if (this.height < descent - ascent) {
                fm.ascent = descent - this.height;
                fm.top = fm.ascent;
                fm.bottom = descent;
                return;
            }
            // Spread the extra space evenly above and below the text.
            int extra = this.height - (descent - ascent);
            fm.ascent = ascent - extra / 2;
            // The odd pixel goes below the text, e.g. extra 5 gives 2 above and 3 below, through
            // the ceil.
            fm.descent = descent + ((int) ((float) Math.ceil(extra / 2.0f)));
            fm.top = fm.ascent;
            fm.bottom = fm.descent;
        }
    }
}
