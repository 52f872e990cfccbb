/*
 * Splits a CSS text-shadow value on whitespace and maps its two to four tokens into a TextShadow.
 * The isColor check on the first token decides whether the color comes first or last. Offsets and
 * blur start as "0" and color as null, and every token is stored as the raw string without
 * checking its unit or color syntax.
 */
package io.dcloud.uniapp.util

import io.dcloud.animation.TextShadow
import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts.UTSSourceMapPosition
import io.dcloud.uts.compareTo
import io.dcloud.uts.split

class UniCssParser : IUTSSourceMap {
    override fun `__$getOriginalPosition`(): UTSSourceMapPosition {
        return UTSSourceMapPosition("UniCssParser", "uni_modules/uni-css-parser/utssdk/index.uts", 10, 14)
    }

    companion object {
        // 解析 textShadow 函数
        fun parseTextShadow(textShadow: String): TextShadow? {
            // Trimming first stops leading or trailing spaces from adding tokens, so " 1px 2px "
            // gives two parts.
            val parts = textShadow.trim().toString().split(UTSRegExp("\\s+", ""))
            // 检查 textShadow 的各个部分是否是颜色值
            fun isColor(value: String): Boolean {
                // A part counts as a color if it starts with "#" or "rgb", has no digit (as in
                // "red"), or has none of these length units and is not a plain number.
                return value.startsWith("#") || value.startsWith("rgb") || !UTSRegExp("\\d", "").test(value) || !UTSRegExp("px|em|rem|%|vw|vh|pt|pc|in|cm|mm|ex|ch", "").test(value) && !UTSRegExp("^[-+]?[\\d.]+$", "").test(value)
            }
            // One token, or five or more, returns null.
            if (parts.length < 2 || parts.length > 4) {
                return null
            }
            val textShadowResult: TextShadow = TextShadow(offsetX = "0", offsetY = "0", blurRadius = "0", color = null)
            // With two tokens only the offsets are set, so blur stays "0" and color stays null.
            if (parts.length == 2) {
                /* 2 parts */
                textShadowResult.offsetX = parts[0]
                textShadowResult.offsetY = parts[1]
            } else if (parts.length == 3) {
                /* 3 parts */
                if (isColor(parts[0])) {
                    // For example "red 1px 2px": "red" has no digit, so it is the color.
                    textShadowResult.color = parts[0]
                    textShadowResult.offsetX = parts[1]
                    textShadowResult.offsetY = parts[2]
                } else {
                    // For example "1px 2px red": "1px" has a digit and a unit, so the color is
                    // taken from the end.
                    textShadowResult.offsetX = parts[0]
                    textShadowResult.offsetY = parts[1]
                    textShadowResult.color = parts[2]
                }
            } else if (parts.length == 4) {
                /* 4 parts */
                if (isColor(parts[0])) {
                    // For example "#000 1px 2px 3px" gives color "#000" and blur "3px".
                    textShadowResult.color = parts[0]
                    textShadowResult.offsetX = parts[1]
                    textShadowResult.offsetY = parts[2]
                    textShadowResult.blurRadius = parts[3]
                } else {
                    // For example "1px 2px 3px #000" gives blur "3px" and color "#000".
                    textShadowResult.offsetX = parts[0]
                    textShadowResult.offsetY = parts[1]
                    textShadowResult.blurRadius = parts[2]
                    textShadowResult.color = parts[3]
                }
            }
            return textShadowResult
        }
    }
}
