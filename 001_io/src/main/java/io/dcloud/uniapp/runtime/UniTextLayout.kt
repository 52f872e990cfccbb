/*
 * Flattens a tree of styled text nodes into one spanned string, lays it out with Android text
 * layouts, and measures the result against size constraints. Styles arrive as CSS-like strings
 * through the setters and are stored per node. measure() walks this node and then its appended
 * children depth-first, so each node's text follows its parent's. Each node's range gets spans
 * only for its own styles, and nothing is inherited. It then builds a BoringLayout or
 * StaticLayout, truncates lines for nowrap or pre white-space, clamps the size, and stores the
 * result in mLayout and mLayoutSize.
 */
package io.dcloud.uniapp.runtime

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.text.BidiFormatter
import android.text.BoringLayout
import android.text.Layout
import android.text.Layout.Alignment
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.StrikethroughSpan
import android.text.style.UnderlineSpan

import io.dcloud.transition.TextColorSpan
import io.dcloud.animation.FixedLineHeightSpan
import io.dcloud.transition.FontStyleSpan
import io.dcloud.transition.LetterSpacingSpan
import io.dcloud.animation.LocaleHelper
import io.dcloud.animation.StyledSpan
import io.dcloud.animation.TextShadow
import io.dcloud.transition.ShadowSpan
import io.dcloud.animation.WhiteSpaceUtil
import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniCssParser
import io.dcloud.uniapp.util.UniUtil

import kotlin.math.ceil

class UniTextLayout {
    private companion object {
        const val UNDEFINED: Int = -1

        const val ELLIPSIS: String = "\u2026"

        val DEFAULT_FONT_SIZE = UniUtil.value2px(16f)
    }

    /**
     * Used for every layout and width measurement. This class sets only anti-aliasing on it, so
     * the per-range spans decide size, color and style.
     */
    private val mTextPaint by lazy { TextPaint(Paint.ANTI_ALIAS_FLAG) }
    /**
     * Filled only by append(); a child's text and spans come after this node's in the flattened
     * string.
     */
    private val mChildren by lazy { mutableListOf<UniTextLayout>() }

    private var mText: String? = null
    private var mColor = Color.BLACK
    private var mFontSize = DEFAULT_FONT_SIZE
    private var mFontStyle: Int
    private var mFontWeight: Int
    private var mFontFamily: String? = null
    private var mLineHeight = UNDEFINED.toFloat()
    private var mLineHeightOrigin = ""
    private var mTextAlign: Alignment
    private var mTextShadow: TextShadow? = null
    private var mTextOverflow = "clip"
    private var mTextDecorationLine: String? = null
    private var mWhiteSpace = "keep"
    private var mLetterSpacing = UNDEFINED.toFloat()

    /**
     * Set by measure() to the final layout, which may have been rebuilt at the constrained width.
     */
    internal var mLayout: Layout? = null

    internal var mLayoutSize: UniLayoutSize? = null

    /**
     * Default alignment follows the locale direction; setTextAlign and buildStaticLayout can
     * change it later.
     */
    init {
        mTextAlign = if (LocaleHelper.isRtl()) {
            Alignment.ALIGN_OPPOSITE
        } else {
            Alignment.ALIGN_NORMAL
        }
        mFontStyle = UNDEFINED
        mFontWeight = UNDEFINED
    }

    /**
     * All span operations are collected for the whole tree first, then applied in collection
     * order, so parent spans are applied before child spans.
     */
    private fun createSpanned(): SpannableStringBuilder {
        val sb = SpannableStringBuilder()
        val ops = ArrayList<StyledSpan>()
        createSpanOperations(ops, sb)
        ops.forEach {
            it.applySpan(sb)
        }
        return sb
    }

    private fun createSpanOperations(
        ops: MutableList<StyledSpan>, sb: SpannableStringBuilder, layout: UniTextLayout = this
    ) {
        val start = sb.length
        // The root node's white-space value decides the transform for every node's text. The
        // transformed text is written back into the node, so a later measure() transforms
        // already-transformed text.
        if (mWhiteSpace == "normal" || mWhiteSpace == "nowrap" || mWhiteSpace == "pre-line") {
            @Suppress("NAME_SHADOWING") layout.mText = layout.mText?.let {
                WhiteSpaceUtil.transform(
                    mWhiteSpace, it
                )
            }
        }
        sb.append(layout.mText)
        val end = sb.length
        if (start <= end) {
            // Black is skipped because a range without a color span keeps the paint's color. A
            // child set to black therefore also gets no span.
            if (layout.mColor != Color.BLACK) {
                ops.add(StyledSpan(start, end, TextColorSpan(layout.mColor)))
            }
            if (layout.mLetterSpacing != UNDEFINED.toFloat()) {
                ops.add(StyledSpan(start, end, LetterSpacingSpan(layout.mLetterSpacing)))
            }
            // The size is truncated to whole pixels, for example 16.7 becomes 16.
            if (layout.mFontSize.toInt() != UNDEFINED) {
                ops.add(StyledSpan(start, end, AbsoluteSizeSpan(layout.mFontSize.toInt())))
            }
            val fontStyle = layout.mFontStyle
            val fontWeight = layout.mFontWeight
            val fontFamily = layout.mFontFamily
            // Looked up once per node, even when no font span ends up being added.
            val pageId =
                UniAppManager.currentApp.getPageManager()?.getTopPage(true)?.pageId
            if (fontStyle != UNDEFINED || fontWeight != UNDEFINED || fontFamily != null) {
                ops.add(
                    StyledSpan(
                        start,
                        end,
                        FontStyleSpan(fontStyle, fontWeight, fontFamily, pageId)
                    )
                )
            }
            if (layout.mTextDecorationLine == "underline") {
                ops.add(StyledSpan(start, end, UnderlineSpan()))
            } else if (layout.mTextDecorationLine == "line-through") {
                ops.add(StyledSpan(start, end, StrikethroughSpan()))
            }
            layout.mTextShadow?.let {
                // A blur radius of exactly zero is replaced by the smallest positive float, so the
                // span never receives zero. The shadow color falls back to the node's text color.
                var radius = UniUtil.value2px(it.blurRadius)
                if (radius == 0f) {
                    // 0是降级值
                    radius = java.lang.Float.MIN_VALUE
                }
                ops.add(
                    StyledSpan(
                        start,
                        end,
                        ShadowSpan(
                            UniUtil.value2px(it.offsetX),
                            UniUtil.value2px(it.offsetY),
                            radius,
                            ResourceUtils.getColor(
                                it.color, layout.mColor
                            )
                        )
                    )
                )
            }
            if (layout.mLineHeight != UNDEFINED.toFloat()) {
                ops.add(StyledSpan(start, end, FixedLineHeightSpan(layout.mLineHeight)))
            }
        }
        // Pre-order recursion: a node's own range and spans come before those of its children, in
        // append order.
        for (element in layout.mChildren) {
            createSpanOperations(ops, sb, element)
        }
    }

    @Suppress("DEPRECATION_ERROR")
    private fun createLayout(spanned: SpannableStringBuilder, width: Float): Layout {
        val layout: Layout
        // isBoring returns null for text that is not simple single-line text, and that case needs
        // a StaticLayout. Both paths round the width up, for example 120.3 becomes 121.
        val boring = BoringLayout.isBoring(spanned, mTextPaint)
        if (boring == null) {
            layout = buildStaticLayout(spanned, mTextPaint, ceil(width).toInt())
        } else {
            layout = BoringLayout.make(
                spanned,
                mTextPaint,
                ceil(width).toInt(),
                mTextAlign,
                1f,
                0f,
                boring,
                true
            )
        }
        // For nowrap or pre, a result that wraps is rebuilt so each hard line fits on one visual
        // line.
        if (mWhiteSpace == "nowrap" || mWhiteSpace == "pre") {
            if (layout.lineCount > 1) {
                return if (spanned.contains('\n')) {
                    var start = 0
                    val sb = SpannableStringBuilder()
                    // Splits at each newline. For "ab\ncd", index 2 yields "ab" plus a newline and
                    // sets start to 3, and the last index yields "cd". Each piece is truncated on
                    // its own.
                    spanned.forEachIndexed { index: Int, c: Char ->
                        if (c == '\n' || index == spanned.length - 1) {
                            val end = if (spanned[index] == '\n') {
                                index
                            } else {
                                spanned.length
                            }
                            val seq = spanned.subSequence(start, end)
                            sb.append(truncateLastLine(seq, ceil(width).toInt()))
                            if (end < spanned.length) {
                                sb.append('\n')
                            }
                            start = index + 1
                        }
                    }
                    buildStaticLayout(sb, mTextPaint, ceil(width).toInt())
                } else {
                    // With no newline, the whole text is cut down to a single line.
                    createLastLineLayout(spanned, 0, ceil(width).toInt())
                }
            }
        }
        return layout
    }

    @Suppress("DEPRECATION_ERROR")
    private fun buildStaticLayout(source: CharSequence, paint: TextPaint, width: Int): StaticLayout {
        // In an RTL locale, a right-to-left string already starts at the right under ALIGN_NORMAL,
        // so ALIGN_OPPOSITE is switched to NORMAL. This changes mTextAlign for every later layout
        // of this node.
        if (LocaleHelper.isRtl()) {
            BidiFormatter.getInstance().apply {
                if (isRtl(source.toString())) {
                    if (mTextAlign == Alignment.ALIGN_OPPOSITE) {
                        mTextAlign = Alignment.ALIGN_NORMAL
                    }
                }
            }
        }
        // Both branches use spacing multiplier 1, extra spacing 0 and include font padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return StaticLayout.Builder.obtain(source, 0, source.length, paint, width)
                .setAlignment(mTextAlign).setIncludePad(true).build()
        }
        return StaticLayout(source, paint, width, mTextAlign, 1f, 0f, true)
    }

    /**
     * 最后一行使用截断
     */
    @Suppress("DEPRECATION_ERROR")
    private fun createLastLineLayout(
        spanned: SpannableStringBuilder, lastLineStart: Int, width: Int
    ): StaticLayout {
        val seq = truncateLastLine(spanned, width, lastLineStart)
        return buildStaticLayout(seq, mTextPaint, width)
    }

    private fun truncateLastLine(
        source: CharSequence, width: Int, start: Int = 0
    ): CharSequence {
        val layout = buildStaticLayout(source, mTextPaint, width)
        // single line, no need to truncate
        if (layout.lineCount <= 1) {
            return source
        }
        // The first guess for the cut point is the length of the text that TextUtils.ellipsize
        // fits into the width, counted from start.
        var end = start + TextUtils.ellipsize(
            source.subSequence(start, source.length),
            mTextPaint,
            width.toFloat(),
            TextUtils.TruncateAt.END
        ).length
        // Removes one character at a time until the kept text, plus the ellipsis unless overflow
        // is "clip", fits on one line. If nothing fits, the result is empty or just the ellipsis.
        while (start < end) {
            var seq: CharSequence = if (mTextOverflow == "clip") {
                source.subSequence(start, end)
            } else {
                (source.subSequence(start, end) as SpannableStringBuilder).append(ELLIPSIS)
            }
            val layout2 = buildStaticLayout(seq, mTextPaint, width)
            if (layout2.lineCount <= 1) {
                break
            }
            end--
        }
        // Every overflow value other than "clip" gets the ellipsis character appended.
        return if (mTextOverflow == "clip") {
            source.subSequence(0, end)
        } else {
            (source.subSequence(0, end) as SpannableStringBuilder).append(ELLIPSIS)
        }
    }

    fun setText(text: String) {
        mText = text
    }

    fun setColor(color: String) {
        mColor = ResourceUtils.getColor(color, Color.BLACK)
    }

    fun setFontFamily(family: String) {
        mFontFamily = family
    }

    fun setFontSize(size: String) {
        // Any unparsable size falls back to DEFAULT_FONT_SIZE.
        this.mFontSize = UniUtil.value2px(size, DEFAULT_FONT_SIZE)
        // 按新字号重新计算行高
        setLineHeight(this.mLineHeightOrigin)
    }

    fun setFontStyle(style: String) {
        // Any value other than "italic" gives NORMAL rather than UNDEFINED, so any call to this
        // setter leads to a font style span.
        mFontStyle = when (style) {
            "italic" -> Typeface.ITALIC
            else -> Typeface.NORMAL
        }
    }

    fun setFontWeight(weight: String) {
        // Numeric weights outside 1..1000 become UNDEFINED, and the rest are clamped to 100..900.
        // For example, 950 becomes 900, 50 becomes 100, and 0 becomes UNDEFINED.
        mFontWeight = when (weight) {
            "normal" -> 400
            "bold" -> 700
            else -> UniUtil.getInt(weight, UNDEFINED).run {
                if (this !in 1..1000) {
                    UNDEFINED
                } else {
                    coerceIn(100, 900)
                }
            }
        }
    }

    fun setLineHeight(height: String) {
        this.mLineHeightOrigin = height
        // Values ending in px or rpx are absolute lengths with a fallback of 16 × 1.2. Any other
        // value multiplies the current font size; for example "1.5" with a 32px font gives 48px.
        this.mLineHeight = when (height.endsWith("px") || height.endsWith("rpx")) {
            true -> UniUtil.value2px(height, 16 * 1.2f)
            else -> {
                this.mFontSize * UniUtil.getFloat(height, 1.2f)
            }
        }
    }

    fun setTextAlign(align: String) {
        // Unknown values, including an empty one, restore the locale-based default alignment.
        this.mTextAlign = when (align) {
            "center" -> {
                Alignment.ALIGN_CENTER
            }

            "right" -> {
                Alignment.ALIGN_OPPOSITE
            }

            "left" -> {
                Alignment.ALIGN_NORMAL
            }

            else -> {
                if (LocaleHelper.isRtl()) {
                    Alignment.ALIGN_OPPOSITE
                } else {
                    Alignment.ALIGN_NORMAL
                }
            }
        }
    }

    fun setTextOverflow(overflow: String) {
        this.mTextOverflow = overflow
    }

    fun setTextShadow(shadow: String) {
        this.mTextShadow = UniCssParser.parseTextShadow(shadow)
    }

    fun setTextDecorationLine(decorationLine: String) {
        this.mTextDecorationLine = decorationLine
    }

    fun setWhiteSpace(whiteSpace: String) {
        this.mWhiteSpace = whiteSpace
    }

    fun setLetterSpacing(letterSpacing: String) {
        // The fallback is UNDEFINED, so an unparsable value adds no letter-spacing span.
        this.mLetterSpacing = UniUtil.value2px(letterSpacing, UNDEFINED.toFloat())
    }

    /**
     * The child keeps its own styles; this node's spans do not cover the child's text.
     */
    fun append(text: UniTextLayout) {
        mChildren.add(text)
    }

    fun measure(constraint: UniLayoutConstraintSize): UniLayoutSize {
        val spanned = createSpanned()
        // 先创建单行文本，算出宽度和高度
        var layout = createLayout(spanned, Layout.getDesiredWidth(spanned, mTextPaint))
        // 如果宽和高制定了最小宽高，则用单行宽度和最小宽高的较大值
        val measuredWidth = UniUtil.px2dip(layout.width)
        // Widths are compared in dip, and a missing bound never clamps. Float.MIN_VALUE is the
        // smallest positive float, not a negative value.
        val finalWidth: Number = when {
            (measuredWidth < (constraint.minWidth?.toFloat()
                ?: Float.MIN_VALUE)) -> (constraint.minWidth ?: Float.MIN_VALUE)

            measuredWidth > (constraint.maxWidth?.toFloat()
                ?: Float.MAX_VALUE) -> (constraint.maxWidth ?: Float.MAX_VALUE)

            else -> measuredWidth
        }
        // 宽度被约束修改后，按新宽度重新布局
        if (finalWidth != measuredWidth) {
            layout = createLayout(spanned, UniUtil.value2px(finalWidth))
        }
        val measuredHeight = UniUtil.px2dip(layout.height)

        // Height is clamped but never triggers a relayout, so the stored layout can be taller or
        // shorter than the reported height.
        val finalHeight: Number = when {
            (measuredHeight < (constraint.minHeight?.toFloat()
                ?: Float.MIN_VALUE)) -> (constraint.minHeight ?: Float.MIN_VALUE)

            measuredHeight > (constraint.maxHeight?.toFloat()
                ?: Float.MAX_VALUE) -> (constraint.maxHeight ?: Float.MAX_VALUE)

            else -> measuredHeight
        }
        val layoutSize = UniLayoutSize().apply {
            width = finalWidth
            height = finalHeight
        }
        this.mLayoutSize = layoutSize
        this.mLayout = layout
        return layoutSize
    }
}
