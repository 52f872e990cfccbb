/*
 * Parses CSS shorthand and keyword values (flex-flow, flex, border, border-style, border-width and
 * four-edge box values) that arrive as untyped Any? and pushes the decoded parts into setter
 * lambdas supplied by the caller instead of returning them. setFlexFlow, setFlex, setMappedValue,
 * setEdgeValues and setBorder ignore a value that is neither a String nor, where handled, a
 * Number. An empty string resets the affected properties to FlexBoxConfig defaults. Length tokens
 * are converted through UniUtil with a fallback, and setBorder reuses isBorderStyleKeyword,
 * isBorderWidth, setBorderStyle and setBorderWidth to classify each token.
 */
package io.dcloud.animation

import io.dcloud.uniapp.dom.flexbox.CssBorderStyle
import io.dcloud.uniapp.dom.flexbox.FlexBoxConfig
import io.dcloud.uniapp.dom.flexbox.FlexCSSDirection
import io.dcloud.uniapp.dom.flexbox.FlexEdge
import io.dcloud.uniapp.dom.flexbox.FlexValue
import io.dcloud.uniapp.dom.flexbox.FlexWrap
import io.dcloud.uniapp.util.UniUtil
import java.util.Locale

/**
 * Holds no mutable state, so its functions can be called in any order and from any caller.
 */
object CssShorthandParser {
    /**
     * Maps border-style keywords onto two internal states: none and hidden give BORDER_STYLE_NONE,
     * every other keyword gives BORDER_STYLE_BORDER, so dotted, dashed and the rest are not told
     * apart; the key set also serves as the keyword list for isBorderStyleKeyword, and keys are
     * lowercase, so callers lowercase input before looking it up.
     */
    @JvmField
    val borderStyles = mapOf(
        "none" to CssBorderStyle.BORDER_STYLE_NONE,
        "hidden" to CssBorderStyle.BORDER_STYLE_NONE,
        "dotted" to CssBorderStyle.BORDER_STYLE_BORDER,
        "dashed" to CssBorderStyle.BORDER_STYLE_BORDER,
        "double" to CssBorderStyle.BORDER_STYLE_BORDER,
        "solid" to CssBorderStyle.BORDER_STYLE_BORDER,
        "groove" to CssBorderStyle.BORDER_STYLE_BORDER,
        "ridge" to CssBorderStyle.BORDER_STYLE_BORDER,
        "inset" to CssBorderStyle.BORDER_STYLE_BORDER,
        "outset" to CssBorderStyle.BORDER_STYLE_BORDER
    )

    private fun applyBorderStyle(function: (CssBorderStyle) -> Unit, style: CssBorderStyle) = function(style)

    /**
     * Used as a filter predicate to drop the empty tokens that repeated spaces leave after
     * splitting on a single space.
     */
    private fun isNonEmpty(s: String): Boolean = s.isNotEmpty()

    private fun applyFlexValue(function: (FlexValue) -> Unit, value: FlexValue) = function(value)

    private fun forwardFlexValue(function: (FlexValue) -> Unit, value: FlexValue) = function(value)

    /**
     * Accepts a direction, a wrap, or both in either order; a pair is applied only when one token
     * is a valid direction and the other a valid wrap, otherwise neither setter runs, while a
     * single token sets its own property and resets the other to its default.
     */
    fun setFlexFlow(
        value: Any?,
        directionSetter: (FlexCSSDirection) -> Unit,
        wrapSetter: (FlexWrap) -> Unit,
    ) {
        if (value !is String) {
            return
        }

        if (value.isEmpty()) {
            directionSetter(FlexBoxConfig.defaultFlexDirection)
            wrapSetter(FlexBoxConfig.defaultWrap)
            return
        }

        var splits = value.trim().lowercase(Locale.ROOT).splitToSequence(" ")
        // Empty tokens are filtered only when there are more than two, so "row  wrap" (two spaces)
        // gives three tokens and is reduced to two; more than two real tokens match no branch
        // below and set nothing.
        if (splits.count() > 2) {
            splits = splits.filter(::isNonEmpty)
        }

        if (splits.count() == 2) {
            var trimmedValue1 = splits.elementAt(0).trim()
            var trimmedValue2 = splits.elementAt(1).trim()
            // INVALID is passed as the fallback, so it marks an unrecognised token rather than a
            // real direction.
            var direction = FlexCSSDirection.fromString(trimmedValue1, FlexCSSDirection.INVALID)
            if (direction != FlexCSSDirection.INVALID) {
                var wrap = FlexWrap.fromString(trimmedValue2, FlexWrap.INVALID)
                if (wrap != FlexWrap.INVALID) {
                    directionSetter(direction)
                    wrapSetter(wrap)
                }
            } else {
                // First token is not a direction, so the reversed order is tried: "wrap row" reads
                // "wrap" as the wrap and "row" as the direction.
                var wrap = FlexWrap.fromString(trimmedValue1, FlexWrap.INVALID)
                if (wrap != FlexWrap.INVALID) {
                    direction = FlexCSSDirection.fromString(trimmedValue2, FlexCSSDirection.INVALID)
                    if (direction != FlexCSSDirection.INVALID) {
                        directionSetter(direction)
                        wrapSetter(wrap)
                    }
                }
            }
        } else if (splits.count() == 1) {
            var trimmedValue = splits.elementAt(0).trim()
            var direction = FlexCSSDirection.fromString(trimmedValue, FlexCSSDirection.INVALID)
            if (direction != FlexCSSDirection.INVALID) {
                directionSetter(direction)
                wrapSetter(FlexBoxConfig.defaultWrap)
            } else {
                var wrap = FlexWrap.fromString(trimmedValue, FlexWrap.INVALID)
                if (wrap != FlexWrap.INVALID) {
                    wrapSetter(wrap)
                    directionSetter(FlexBoxConfig.defaultFlexDirection)
                }
            }
        }
    }

    /**
     * Decodes the flex shorthand into grow, shrink and basis; an exception anywhere is caught at
     * the bottom and only printed, so setters already called keep their values, e.g. "2 abc" calls
     * growSetter(2) and then fails on "abc".toFloat().
     */
    fun setFlex(
        value: Any?,
        growSetter: (Float) -> Unit,
        shrinkSetter: (Float) -> Unit,
        basisSetter: (FlexValue) -> Unit
    ) {
        try {
            if (value is String) {
                if (value.isEmpty()) {
                    growSetter(FlexBoxConfig.defaultFlexGrow)
                    shrinkSetter(FlexBoxConfig.defaultFlexShrink)
                    basisSetter(FlexBoxConfig.defaultFlexBasis)
                    return
                }

                // After trim and lowercasing, " AUTO " matches; the three keywords set only grow
                // and shrink and leave basis untouched.
                value.trim().lowercase(Locale.ROOT).let { flexVal ->
                    if (flexVal == "auto") {
                        growSetter(1.0f)
                        shrinkSetter(1.0f)
                        return
                    } else if (flexVal == "none") {
                        growSetter(0.0f)
                        shrinkSetter(0.0f)
                        return
                    } else if (flexVal == "initial") {
                        growSetter(0.0f)
                        shrinkSetter(1.0f)
                        return
                    }

                    // Not filtered, so empty tokens from repeated spaces change the count and can
                    // select the wrong branch.
                    var valueSequence = flexVal.splitToSequence(" ")
                    if (valueSequence.count() == 1) {
                        var grow: Float? = null
                        try {
                            // A lone unitless number sets grow to it, shrink to 1 and basis to 0%,
                            // e.g. "2" gives 2 1 0%; a negative number returns without calling any
                            // setter.
                            grow = valueSequence.elementAt(0).toFloat()

                            if (grow < 0.0f) {
                                return
                            }

                            growSetter(grow)
                            basisSetter(FlexValue.percent(0f))
                            shrinkSetter(1.0f)
                            return
                        } catch (e: Exception) {
                        }

                        // Reached only when toFloat failed; a token ending in px, rpx or % becomes
                        // the basis with grow and shrink 1, e.g. "50%" gives 1 1 50%, and any
                        // other word sets nothing.
                        val trimmedValue = valueSequence.elementAt(0).trim()
                        if (trimmedValue.endsWith("px") || trimmedValue.endsWith("rpx") || trimmedValue.endsWith('%')) {
                            growSetter(1.0f)
                            shrinkSetter(1.0f)
                            basisSetter(UniUtil.value2FlexValue(trimmedValue, FlexValue.UNDEFINED))
                        }
                    } else if (valueSequence.count() == 2) {
                        // The second token decides its role: "1 2" gives grow 1, shrink 2, basis
                        // 0%, while "1 30px" gives grow 1, shrink 1, basis 30px.
                        growSetter(valueSequence.elementAt(0).toFloat())
                        val value1Trimmed = valueSequence.elementAt(1).trim()
                        if (!value1Trimmed.endsWith("px") && !value1Trimmed.endsWith("rpx") && !value1Trimmed.endsWith('%')) {
                            shrinkSetter(value1Trimmed.toFloat())
                            basisSetter(FlexValue.percent(0f))
                        } else {
                            shrinkSetter(1.0f)
                            basisSetter(UniUtil.value2FlexValue(value1Trimmed, FlexValue.UNDEFINED))
                        }
                    } else if (valueSequence.count() == 3) {
                        // Three tokens are taken positionally as grow, shrink and basis; an
                        // unconvertible basis falls back to FlexValue.UNDEFINED.
                        growSetter(valueSequence.elementAt(0).toFloat())
                        shrinkSetter(valueSequence.elementAt(1).toFloat())

                        val lastTrimmed = valueSequence.elementAt(2).trim()
                        basisSetter(UniUtil.value2FlexValue(lastTrimmed, FlexValue.UNDEFINED))
                    }
                }
            } else if (value is Number) {
                // A numeric value follows the lone unitless string case: grow = n, shrink 1, basis
                // 0%, and negatives are ignored.
                val flexVal = value.toFloat()
                if (flexVal < 0.0f) {
                    return
                }
                growSetter(flexVal)
                shrinkSetter(1.0f)
                basisSetter(FlexValue.percent(0f))
            }
        } catch (e: Exception) {
            println("set flex" + e.toString() + " ")
        }
    }

    fun setFlexValueWithDefault(
        value: Any?, valueSetter: (FlexValue) -> Unit, default: FlexValue
    ) {
        // Conversion, and whether valueSetter is called at all, are left to
        // UniUtil.value2FlexValue; this only adapts the setter to its callback parameter.
        UniUtil.value2FlexValue(value, default, forwardFlexValue@{ flexValue: FlexValue ->
            forwardFlexValue(
                valueSetter, flexValue
            )
        })
    }

    /**
     * Case-insensitive keyword lookup: non-strings are ignored, an empty string applies
     * defaultValue, and a keyword missing from valueRange leaves the property unchanged.
     */
    fun <T> setMappedValue(
        value: Any?, valueRange: Map<String, T>, valueSetter: (T) -> Unit, defaultValue: T
    ) {
        if (value !is String) {
            return
        }
        if (value.isEmpty()) {
            valueSetter(defaultValue)
            return
        }
        value.trim().lowercase(Locale.ROOT).let { borderVal ->
            valueRange[borderVal]?.let { mappedValue ->
                valueSetter(
                    mappedValue
                )
            }
        }
    }

    /**
     * "Dashed" is lowercased and maps to BORDER_STYLE_BORDER; an unlisted word such as "wavy"
     * calls no setter.
     */
    fun setBorderStyle(value: Any?, valueSetter: (CssBorderStyle) -> Unit) {
        setMappedValue(
            value, borderStyles, { applyBorderStyle(valueSetter, it) }, FlexBoxConfig.defaultBorderStyle
        )
    }

    fun setPureFloat(value: Any?, defaultVal: Float, valueSetter: (Float) -> Unit) {
        // An empty string is caught here so it yields defaultVal directly; every other input,
        // including non-strings, goes through UniUtil.getPureFloat with the same default.
        if (value is String && value.isEmpty()) {
            valueSetter(defaultVal)
            return
        }

        val pureFloat = UniUtil.getPureFloat(value, defaultVal)
        valueSetter(pureFloat)
    }

    /**
     * Applies the CSS box shorthand: one token sets all edges, two set vertical then horizontal,
     * three set top, horizontal and bottom, and four set top, right, bottom, left clockwise; e.g.
     * "10px 20px" gives top and bottom 10px, left and right 20px.
     */
    fun setEdgeValues(value: Any?, fallbackValue: FlexValue, valueSetter: (FlexEdge, FlexValue) -> Unit) {
        if (value is String) {
            if (value.isEmpty()) {
                valueSetter(FlexEdge.TOP, fallbackValue)
                valueSetter(FlexEdge.BOTTOM, fallbackValue)
                valueSetter(FlexEdge.LEFT, fallbackValue)
                valueSetter(FlexEdge.RIGHT, fallbackValue)
                return
            }

            // No empty-token filtering here, so repeated spaces add tokens that are converted like
            // any other; beyond four tokens only the first four are read.
            value.trim().lowercase(Locale.ROOT).splitToSequence(" ").let { sequence ->
                if (sequence.count() == 1) {
                    UniUtil.value2FlexValue(sequence.elementAt(0), fallbackValue).let { flexVal ->
                        valueSetter(FlexEdge.TOP, flexVal)
                        valueSetter(FlexEdge.BOTTOM, flexVal)
                        valueSetter(FlexEdge.LEFT, flexVal)
                        valueSetter(FlexEdge.RIGHT, flexVal)
                    }
                } else if (2 == sequence.count()) {
                    UniUtil.value2FlexValue(sequence.elementAt(0), fallbackValue).let { verticalVal ->
                        UniUtil.value2FlexValue(sequence.elementAt(1), fallbackValue).let { horizontalVal ->
                            valueSetter(FlexEdge.TOP, verticalVal)
                            valueSetter(FlexEdge.BOTTOM, verticalVal)
                            valueSetter(FlexEdge.LEFT, horizontalVal)
                            valueSetter(FlexEdge.RIGHT, horizontalVal)
                        }
                    }
                } else if (3 == sequence.count()) {
                    UniUtil.value2FlexValue(sequence.elementAt(0), fallbackValue).let { topVal ->
                        UniUtil.value2FlexValue(sequence.elementAt(1), fallbackValue).let { horizontalVal ->
                            UniUtil.value2FlexValue(sequence.elementAt(2), fallbackValue).let { bottomVal ->
                                valueSetter(FlexEdge.TOP, topVal)
                                valueSetter(FlexEdge.LEFT, horizontalVal)
                                valueSetter(FlexEdge.RIGHT, horizontalVal)
                                valueSetter(FlexEdge.BOTTOM, bottomVal)
                            }
                        }
                    }
                } else if (sequence.count() >= 4) {
                    UniUtil.value2FlexValue(sequence.elementAt(0), fallbackValue).let { topVal ->
                        UniUtil.value2FlexValue(sequence.elementAt(1), fallbackValue).let { rightVal ->
                            UniUtil.value2FlexValue(sequence.elementAt(2), fallbackValue).let { bottomVal ->
                                UniUtil.value2FlexValue(sequence.elementAt(3), fallbackValue).let { leftVal ->
                                    valueSetter(FlexEdge.TOP, topVal)
                                    valueSetter(FlexEdge.RIGHT, rightVal)
                                    valueSetter(FlexEdge.BOTTOM, bottomVal)
                                    valueSetter(FlexEdge.LEFT, leftVal)
                                }
                            }
                        }
                    }
                }
            }
        } else if (value is Number) {
            // A Number goes through UniUtil.value2px with the fallback's numeric value as its
            // default and is applied once to FlexEdge.ALL, unlike strings, which set the four
            // edges one by one.
            val numericVal = UniUtil.value2px(value, fallbackValue.value)
            val flexVal = FlexValue.point(numericVal)
            valueSetter(FlexEdge.ALL, flexVal)
        }
    }

    // 属性值排列顺序组合
    fun setBorder(value: Any?, widthSetter: (FlexValue) -> Unit, styleSetter: (CssBorderStyle) -> Unit, colorSetter: (String) -> Unit) {
        // Tokens may come in any order: the first border-style keyword becomes the style, the
        // first width token the width, and any other token is counted as a colour, e.g. "1px solid
        // red" gives width 1px, style BORDER, colour "red"; parts not given fall back to defaults,
        // with colour "black".
        if (value is String) {
            if (value.isEmpty()) {
                widthSetter(FlexBoxConfig.defaultBorderWidth)
                styleSetter(FlexBoxConfig.defaultBorderStyle)
                colorSetter("black")
                return
            }

            value.trim().lowercase(Locale.ROOT).splitToSequence(" ").let { splits ->
                val flags = booleanArrayOf(true, true, true)
                var styleVal = CssBorderStyle.BORDER_STYLE_NONE
                var widthVal = FlexValue.UNDEFINED
                var colorValueReserved = ""
                var colorCount = 0
                splits.forEach { borderVal ->
                    if (flags[0] && isBorderStyleKeyword(borderVal)) {
                        // Results are captured into locals rather than applied, so nothing reaches
                        // the caller until every token is classified and the colour count is
                        // checked.
                        setBorderStyle(borderVal) {
                            styleVal = it
                        }
                        flags[0] = false
                    } else if (flags[1] && isBorderWidth(borderVal)) {
                        setBorderWidth(borderVal) {
                            widthVal = it
                        }
                        flags[1] = false
                    } else {
                        colorCount++
                        flags[2] = false
                        colorValueReserved = borderVal
                    }
                }
                // return@let leaves the let block, which ends the String branch, so none of the
                // three setters is called.
                if (colorCount > 1) {
                    // 颜色值只能有一个，否则不设置任何边框属性
                    return@let
                }

                // Once the tokens are accepted, all three setters run, each with either the parsed
                // part or its default.
                if (!flags[0]) {
                    styleSetter(styleVal)
                } else {
                    styleSetter(FlexBoxConfig.defaultBorderStyle)
                }
                if (!flags[1]) {
                    widthSetter(widthVal)
                } else {
                    widthSetter(FlexBoxConfig.defaultBorderWidth)
                }
                if (!flags[2]) {
                    colorSetter(colorValueReserved)
                } else {
                    colorSetter("black")
                }
            }
        } else if (value is Number) {
            // For a Number only the width is derived; colour and style are reset to "black" and
            // the default style.
            UniUtil.value2px(value, FlexBoxConfig.defaultBorderWidth.value).let {
                widthSetter(FlexValue.point(it))
            }
            colorSetter("black")
            styleSetter(FlexBoxConfig.defaultBorderStyle)
        }
    }

    /**
     * The keywords thin, medium and thick are swapped for FlexBoxConfig constants before
     * conversion; other strings and non-string values pass through unchanged, and exceptions from
     * the conversion are swallowed.
     */
    fun setBorderWidth(value: Any?, borderSetter: (FlexValue) -> Unit) {
        var processedInput = value
        if (value is String) {
            if (value.isEmpty()) {
                borderSetter(FlexBoxConfig.defaultBorderWidth)
                return
            }

            processedInput = value.trim().lowercase(Locale.ROOT).let { borderVal ->
                when (borderVal) {
                    "thin" -> FlexBoxConfig.BORDER_WIDTH_THIN
                    "medium" -> FlexBoxConfig.BORDER_WIDTH_MEDIUM
                    "thick" -> FlexBoxConfig.BORDER_WIDTH_THICK
                    else -> borderVal
                }
            }
        }

        try {
            UniUtil.value2FlexValue(processedInput, FlexBoxConfig.defaultBorderWidth) { flexValue: FlexValue -> applyFlexValue(borderSetter, flexValue) }
        } catch (error: Exception) {
        }
    }

    /**
     * The lookup is case-sensitive and a null keyword gives false; setBorder passes tokens that
     * are already lowercased.
     */
    fun isBorderStyleKeyword(keyword: String?): Boolean = borderStyles.containsKey(keyword)

    /**
     * True for the three width keywords, otherwise for whatever UniUtil.isLength accepts.
     */
    fun isBorderWidth(keyword: String?): Boolean {
        return if (arrayOf("thin", "medium", "thick").contains(keyword)) {
            true
        } else {
            UniUtil.isLength(keyword)
        }
    }

}
