/*
 * Holds one span object with its character range and attaches it to a SpannableStringBuilder,
 * logging instead of throwing when the builder rejects the range.
 */
package io.dcloud.animation

import android.text.SpannableStringBuilder
import android.text.Spanned
import io.dcloud.uniapp.util.LogUtils

/**
 * 文本样式
 */
class StyledSpan(
    val start: Int,
    val end: Int,
    val what: Any,
) {
    fun applySpan(sb: SpannableStringBuilder) {
        // With EXCLUSIVE_INCLUSIVE, text typed at the span's end joins the span but text inserted
        // at its start does not. A span starting at 0 also takes in text inserted at the very
        // front.
        var flag = Spanned.SPAN_EXCLUSIVE_INCLUSIVE
        if (start == 0) {
            flag = Spanned.SPAN_INCLUSIVE_INCLUSIVE
        }
        try {
            sb.setSpan(
                what,
                start,
                end,
                flag
            )
        } catch (e: Exception) {
            // setSpan throws for ranges outside the builder or with end before start. The span is
            // then dropped and the failure is logged under the tag "TextNode".
            LogUtils.e(
                "TextNode", "setSpan exception msg: " + e.message as Any
            )
        }
    }
}
