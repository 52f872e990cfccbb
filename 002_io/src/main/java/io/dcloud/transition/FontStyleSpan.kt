/*
 * A text span that sets font style, weight, family and variant on the paint through TypeFaceUtil.
 * It applies the same settings both when text is drawn and when it is measured.
 */
package io.dcloud.transition

import android.text.TextPaint
import android.text.style.MetricAffectingSpan
import io.dcloud.uniapp.util.TypeFaceUtil

class FontStyleSpan(
    val fontStyle: Int,
    val fontWeight: Int,
    val fontFamily: String?,
    val fontVariant: String?
) : MetricAffectingSpan(){

    override fun updateDrawState(tp: TextPaint) {
        TypeFaceUtil.apply(
            tp,
            fontStyle,
            fontWeight,
            fontFamily,
            fontVariant
        )
    }


    /**
     * This applies the same font during layout measurement, so measured widths match the glyphs
     * that updateDrawState paints.
     */
    override fun updateMeasureState(textPaint: TextPaint) {
        TypeFaceUtil.apply(
            textPaint,
            fontStyle,
            fontWeight,
            fontFamily,
            fontVariant
        )
    }
}
