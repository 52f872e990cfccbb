/*
 * Draws a span's text with its own size, color and typeface, centered vertically in the line box
 * instead of sitting on the baseline. getSize reports the width measured with this private paint,
 * and draw moves the baseline so the glyphs' ascent-to-descent midpoint lands on the line's
 * top-to-bottom midpoint.
 */
package io.dcloud.uniapp.appframe.ui.navigation

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import android.text.style.ReplacementSpan

/**
 *文件描述：垂直居中 ReplacementSpan
 */
class VerticalAlignTextSpan(private val ctx: Context, private val textSize: Float, private val textColor: Int) :
    ReplacementSpan() {
    private val textPaint by lazy {
        TextPaint().apply {
            this.textSize = this@VerticalAlignTextSpan.textSize
            this.color = this@VerticalAlignTextSpan.textColor
            this.typeface = NavigationBarUtil.getTypeface(ctx)
        }
    }

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        return textPaint.measureText(text?.subSequence(start, end).toString()).toInt()
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence?,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        val fontMetrics = textPaint.fontMetrics
        val content = text?.subSequence(start, end).toString()
        // Shifts the baseline by the gap between the two midpoints; e.g. y=50, ascent=-20,
        // descent=5, top=20, bottom=60 gives a glyph midpoint of 42.5 and a line midpoint of 40,
        // so transY=47.5.
        val transY = y - ((y + fontMetrics.descent + y + fontMetrics.ascent) / 2 - (bottom + top) / 2)
        canvas.drawText(
            content, x, transY.toFloat(), textPaint
        )
    }
}
