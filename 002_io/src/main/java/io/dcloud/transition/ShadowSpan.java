/*
 * Text span that draws a shadow under the characters it covers. The fields are public and mutable,
 * and each draw pass copies their current values into the paint's shadow layer.
 */
package io.dcloud.transition;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

public final class ShadowSpan extends CharacterStyle {
    public float shadowDx;
    public float shadowDy;
    public float shadowRadius;
    public int shadowColor;

    public ShadowSpan(float dx, float dy, float radius, int color) {
        this.shadowDx = dx;
        this.shadowDy = dy;
        this.shadowRadius = radius;
        this.shadowColor = color;
    }

    public void updateDrawState(TextPaint textPaint) {
        if (textPaint != null) {
            textPaint.setShadowLayer(this.shadowRadius, this.shadowDx, this.shadowDy, this.shadowColor);
        }
    }
}
