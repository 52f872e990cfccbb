/*
 * Implements a LineHeightSpan that forces a line to a fixed pixel height by rewriting, in place,
 * the FontMetricsInt that text layout passes to chooseHeight. Only the tallest span of this type
 * on the line changes the metrics, so several spans on one line do not stack their adjustments.
 */
package io.dcloud.animation

import android.graphics.Paint
import android.text.SpannableStringBuilder
import android.text.style.LineHeightSpan
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * 设置固定行高的 span。
 *
 * 以 [fontHeight] 为行高，并根据 FontMetrics 调整行距；同一行中有多个此类 span 时，只由高度最大的一个生效。
 */
class FixedLineHeightSpan(fontHeight: Float) : LineHeightSpan {
    /**
     * Rounded once, so 27.6f becomes 28. This value is used both for the tallest-span vote and for
     * every metric change below.
     */
    val height = fontHeight.roundToInt()

    override fun chooseHeight(sequence: CharSequence?, start: Int, end: Int, spanStartV: Int, v: Int, fontMetrics: Paint.FontMetricsInt?) {
        if (sequence == null || fontMetrics == null) {
            return
        }

        // Relies on the laid-out text returning a SpannableStringBuilder from subSequence; any
        // other type makes this cast throw.
        val spans =
            (sequence.subSequence(start, end) as SpannableStringBuilder).let {
                it.getSpans(0, it.length, FixedLineHeightSpan::class.java)
            }
        val tallest = spans.maxByOrNull { it.height }

        // 只针对当前的FixedLineHeightSpan处理
        if (tallest != this) {
            return
        }

        if (height < fontMetrics.descent) {
            // 当行高小于字号高度的时候
            // 保证行底部不会过多的超过文本。
            fontMetrics.ascent = 0
            fontMetrics.descent = height
            fontMetrics.top = 0
            fontMetrics.bottom = height
        } else if (height < fontMetrics.descent - fontMetrics.ascent) {
            // 当行高小于总字号高度的时候
            // 保证行顶部不会过多的超过文本。
            fontMetrics.ascent = fontMetrics.descent - height
            fontMetrics.top = fontMetrics.ascent
            fontMetrics.bottom = fontMetrics.descent
        } else if (height < fontMetrics.bottom - fontMetrics.top) {
            // 对于固定多行高度，上下减半
            val gap = height - (fontMetrics.descent - fontMetrics.ascent)

            // Odd gaps put the extra pixel below the text. With ascent -20, descent 5, top -22,
            // bottom 8 and height 28, the gap is 3, so ascent becomes -21 and descent becomes 7. A
            // height exactly equal to bottom - top matches no branch and leaves the metrics as
            // they are.
            fontMetrics.ascent -= gap / 2
            fontMetrics.descent += ceil(gap / 2f).toInt()

            fontMetrics.top = fontMetrics.ascent
            fontMetrics.bottom = fontMetrics.descent
        } else if (height > fontMetrics.bottom - fontMetrics.top) {
            // 对于固定多行高度，上下减半
            val gap = height - (fontMetrics.bottom - fontMetrics.top)

            fontMetrics.top -= gap / 2
            fontMetrics.bottom += ceil(gap / 2f).toInt()

            fontMetrics.ascent = fontMetrics.top
            fontMetrics.descent = fontMetrics.bottom
        }
    }
}
