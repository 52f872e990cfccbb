/*
 * Converts an absolute letter spacing into the size-relative unit TextPaint uses by dividing it by
 * the text size, for both drawing and measuring; a NaN spacing leaves the paint unchanged.
 */
package io.dcloud.transition

import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class LetterSpacingSpan(val letterSpacing: Float): MetricAffectingSpan() {
    override fun updateDrawState(tp: TextPaint) {
        if(!letterSpacing.isNaN()){
            tp.letterSpacing = letterSpacing / tp.textSize
        }
    }

    override fun updateMeasureState(textPaint: TextPaint) {
        if(!letterSpacing.isNaN()){
            textPaint.letterSpacing = letterSpacing / textPaint.textSize
        }
    }
}
