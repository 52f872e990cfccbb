/*
 * Builds a text element's styled text and the StaticLayout that measures and draws it.
 * createSpanned calls appendText for the element's own text, which decodes HTML when asked,
 * applies the white-space and space rules, then sets each style as a span over only the range it
 * just appended. Nested text elements are then appended recursively, so each child's spans cover
 * only its own range. create turns the element's width mode, lines, white-space and text-overflow
 * into the layout's width, line limit and ellipsizing. The class keeps no state, so the one lazily
 * built instance is shared.
 */
package io.dcloud.animation

import android.graphics.Color
import android.os.Build
import android.text.Html
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.UnderlineSpan
import io.dcloud.transition.FontStyleSpan
import io.dcloud.transition.LetterSpacingSpan
import io.dcloud.transition.ShadowSpan
import io.dcloud.uniapp.dom.flexbox.FlexMeasureMode
import io.dcloud.uniapp.runtime.UniTextElementImpl
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniUtil
import kotlin.math.ceil
import kotlin.math.min

/**
 * Text of a text element as spans (its own styles over its own range, nested text elements after
 * it with theirs) and the Layout that measures and draws it.
 */
class TextLayoutHelper private constructor() {

    companion object {
        /**
         * by lazy is synchronized by default, so concurrent first reads still get a single
         * instance.
         */
        val instance: TextLayoutHelper by lazy { TextLayoutHelper() }
    }

    /**
     * The spanned text of [element] with [text] as its own text; with [withChildren], the nested
     * text elements follow it in order.
     */
    fun createSpanned(element: UniTextElementImpl, text: String?, withChildren: Boolean): SpannableStringBuilder {
        val sb = SpannableStringBuilder()
        appendText(sb, element, text)
        if (withChildren) {
            // Children of other element types are skipped; text children recurse, so grandchildren
            // follow their parent in document order.
            for (child in element.getChildren()) {
                if (child is UniTextElementImpl) sb.append(createSpanned(child, child.getValue(), true))
            }
        }
        return sb
    }

    private fun appendText(sb: SpannableStringBuilder, element: UniTextElementImpl, raw: String?) {
        // A null text appends nothing and sets no span, but createSpanned still appends the
        // children.
        var text = raw ?: return
        // Decoding comes first, so the white-space rules below see the decoded characters.
        if (element.getDecode()) text = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY) else @Suppress("DEPRECATION") Html.fromHtml(text)).toString()
        text = WhiteSpaceUtil.transform(element.getWhiteSpace(), text)
        text = when (element.getSpace()) {
            "ensp" -> text.replace(' ', '\u2002')
            "emsp" -> text.replace(' ', '\u2003')
            "nbsp" -> text.replace(' ', '\u00A0')
            else -> text
        }
        val start = sb.length
        sb.append(text)
        val end = sb.length
        // SpannableStringBuilder throws on a zero-length SPAN_EXCLUSIVE_EXCLUSIVE span, so empty
        // text returns before any span is set.
        if (start == end) return
        // Exclusive on both ends, so children appended later do not pick up this element's styles.
        fun span(what: Any) = sb.setSpan(what, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        span(ForegroundColorSpan(element.getColor()))
        // The int AbsoluteSizeSpan is in px, and the size rounds up: 14.2 becomes 15.
        if (element.getFontSize() > 0) span(AbsoluteSizeSpan(ceil(element.getFontSize()).toInt()))
        if (element.getBackgroundColor() != Color.TRANSPARENT) span(BackgroundColorSpan(element.getBackgroundColor()))
        if (element.mFontStyle != UniTextElementImpl.UNDEFINED || element.mFontWeight != UniTextElementImpl.UNDEFINED || element.getFontFamily() != null) {
            span(FontStyleSpan(element.mFontStyle, element.mFontWeight, element.getFontFamily(), element.pageNode.pageId))
        }
        if (element.mIsUnderlineTextDecorationSet) span(UnderlineSpan())
        if (element.mIsLineThroughTextDecorationSet) span(StrikethroughSpan())
        if (element.getLetterSpacing() > 0) span(LetterSpacingSpan(element.getLetterSpacing()))
        if (element.getLineHeight() > 0) span(FixedLineHeightSpan(element.getLineHeight()))
        element.getTextShadow()?.let { shadow ->
            span(
                ShadowSpan(
                    UniUtil.value2px(shadow.offsetX, 0f), UniUtil.value2px(shadow.offsetY, 0f),
                    UniUtil.value2px(shadow.blurRadius, 0f), ResourceUtils.getColor(shadow.color, 0x55000000)
                )
            )
        }
    }

    /**
     * Lays out [spanned] for [element]: the full [width] when EXACTLY, at most [width] when
     * AT_MOST, and the text's own width when UNDEFINED. nowrap and pre keep each line whole;
     * lines and text-overflow: ellipsis cut the text at the last allowed line.
     */
    fun create(element: UniTextElementImpl, spanned: CharSequence?, width: Float, widthMode: FlexMeasureMode): Layout {
        val text = spanned ?: ""
        val paint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)
        if (element.getFontSize() > 0) paint.textSize = element.getFontSize()
        // This is the unwrapped width of the whole text, rounded up, and it is the base for the
        // UNDEFINED and AT_MOST widths.
        val desired = ceil(Layout.getDesiredWidth(text, paint)).toInt()
        val noWrap = element.getWhiteSpace() == "nowrap" || element.getWhiteSpace() == "pre"
        // With desired 150: AT_MOST 200.3 gives 150, EXACTLY 200.3 gives 201, and UNDEFINED or a
        // NaN width gives 150; coerceAtLeast keeps a negative width from reaching StaticLayout.
        val layoutWidth = when {
            widthMode == FlexMeasureMode.UNDEFINED || width.isNaN() -> desired
            widthMode == FlexMeasureMode.AT_MOST -> min(desired, ceil(width).toInt())
            else -> ceil(width).toInt()
        }.coerceAtLeast(0)
        val maxLines = when {
            element.getLines() > 0 -> element.getLines()
            noWrap -> 1
            else -> Int.MAX_VALUE
        }
        // Ellipsis only applies when a line limit exists.
        val ellipsize = if (element.getTextOverflow() == "ellipsis" && maxLines != Int.MAX_VALUE) TextUtils.TruncateAt.END else null
        val extra = element.getLineSpacingExtra()
        val multiplier = if (element.getLineSpacingMultiplier() > 0) element.getLineSpacingMultiplier() else 1f
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // For nowrap without ellipsis, the width widens to the desired width so the line is
            // never broken. For example, desired 300 with AT_MOST 200 is built at 300, while the
            // ellipsized width stays 200.
            return StaticLayout.Builder.obtain(text, 0, text.length, paint, if (noWrap && ellipsize == null) maxOf(desired, layoutWidth) else layoutWidth)
                .setAlignment(element.getTextAlign())
                .setLineSpacing(extra, multiplier)
                .setIncludePad(false)
                .setMaxLines(maxLines)
                .setEllipsize(ellipsize)
                .setEllipsizedWidth(layoutWidth)
                .build()
        }
        // The pre-M constructor takes no max-line count, and it takes the multiplier before the
        // extra, the reverse of setLineSpacing.
        @Suppress("DEPRECATION")
        return StaticLayout(text, 0, text.length, paint, layoutWidth, element.getTextAlign(), multiplier, extra, false, ellipsize, layoutWidth)
    }
}
