/*
 * A replacement span that draws its text with its own paint, using the uni-icon typeface and the
 * given size and color, and centers the glyphs vertically in the line.
 */
package io.dcloud.uniapp.appframe.ui.navigation

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import android.text.style.ReplacementSpan

//写个垂直居中方案
class VerticalAlignTextSpan(private val ctx : Context, private val textSize : Float, private val textColor : Int) : ReplacementSpan() {

    private val paint: TextPaint by lazy {
        TextPaint().apply {
            this.textSize = this@VerticalAlignTextSpan.textSize
            this.color = this@VerticalAlignTextSpan.textColor
            this.typeface = NavigationBarUtil.getTypeface(ctx)
        }
    }

    /**
     * Width comes from the span's own paint; fm is left untouched, so the line height stays that
     * of the surrounding text.
     */
    override  fun getSize(paint: Paint, text : CharSequence? , start : Int, end: Int, fm : Paint.FontMetricsInt ?) : Int {
        return  this.paint.measureText(text?.subSequence(start, end).toString()).toInt()
    }


    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val fm = this.paint.fontMetrics
        // Offset of the glyph midpoint from the line midpoint: with y 40, ascent -30, descent 8,
        // top 0 and bottom 50 it is 29 - 25 = 4, so the text is drawn at 36 and its midpoint lands
        // on 25.
        var textY = ((y + fm.descent + y + fm.ascent) / 2) - ((bottom + top) / 2)
        canvas.drawText(text?.subSequence(start, end).toString(), x, y - textY, this.paint)
    }
}
