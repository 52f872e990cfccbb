/*
 * Parses CSS-style shorthand values such as flex, flex-flow, border, border-width, border-style
 * and four-edge box lists, given as Any?, into typed flexbox values. Each result goes to a setter
 * lambda supplied by the caller instead of being returned. An empty string resets the targets to
 * FlexBoxConfig defaults. Other strings are trimmed, lowercased and split on single spaces, and
 * numbers are taken as plain values. For many unrecognised inputs no setter is called, so the
 * target keeps its previous value. applyBorder builds on isBorderStyle, isBorderWidth,
 * applyBorderStyle and applyBorderWidth, and the only shared state is the immutable
 * borderStyleMap.
 */
package io.dcloud.transition

import io.dcloud.uniapp.dom.flexbox.CssBorderStyle
import io.dcloud.uniapp.dom.flexbox.FlexBoxConfig
import io.dcloud.uniapp.dom.flexbox.FlexCSSDirection
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle.Edge
import io.dcloud.uniapp.dom.flexbox.FlexValue
import io.dcloud.uniapp.dom.flexbox.FlexWrap
import io.dcloud.uniapp.util.UniUtil

internal object ShorthandParser {

    // 缓存border-style映射表
    private val borderStyleMap = mapOf(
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

    /**
     * The setter is called exactly once on every path. An empty string gives default directly, and
     * anything else, null included, is converted by UniUtil.getPureFloat with the same default.
     */
    internal fun applyPureFloat(
        value: Any?,
        default: Float,
        valueSetter: (Float) -> Unit
    ) {
        if (value is String && "" == value) valueSetter(default)
        else valueSetter(UniUtil.getPureFloat(value, default))
    }

    /**
     * The whole body sits in one try, so a failed toFloat is caught and printed. Setters that
     * already ran before the throw stay applied. For "2 abc", grow is set to 2, then
     * "abc".toFloat() throws, and shrink and basis are left untouched.
     */
    internal fun applyFlex(
        value: Any?,
        growSetter: (Float) -> Unit,
        shrinkSetter: (Float) -> Unit,
        basisSetter: (FlexValue) -> Unit
    ) {
        try {
            val flex = value
            if (flex is String) {
                if ("" == flex) {
                    growSetter(FlexBoxConfig.defaultFlexGrow)
                    shrinkSetter(FlexBoxConfig.defaultFlexShrink)
                    basisSetter(FlexBoxConfig.defaultFlexBasis)
                } else {
                    val value = flex.trim().lowercase()

                    // These keywords set only grow and shrink and return without calling
                    // basisSetter, so basis keeps whatever value it had before.
                    if (value == "auto") {
                        growSetter(1f)
                        shrinkSetter(1f)
                        return
                    } else if (value == "none") {
                        growSetter(0f)
                        shrinkSetter(0f)
                        return
                    } else if (value == "initial") {
                        growSetter(0f)
                        shrinkSetter(1f)
                        return
                    }

                    // Splitting on a single space lets repeated spaces create empty tokens that
                    // raise the count. "1  2" yields three tokens and goes to the three-part
                    // branch, where "".toFloat() throws after grow is set to 1. Four or more
                    // tokens call no setter.
                    val elements = value.splitToSequence(" ")
                    if (elements.count() == 1) {
                        // A bare number sets grow, a 0% basis and shrink 1, so "2" gives 2 / 1 /
                        // 0%. A negative number returns before any setter runs.
                        try {
                            val grow = elements.elementAt(0).toFloat()
                            if (grow < 0) return
                            growSetter(grow)
                            basisSetter(FlexValue.percent(0f))
                            shrinkSetter(1f)
                            return
                        } catch (e: Exception) {
                            val trimmedValue = elements.elementAt(0).trim()
                            if (trimmedValue.endsWith("rpx") || trimmedValue.endsWith("px") || trimmedValue.endsWith(
                                    '%'
                                )
                            ) {
                                growSetter(1f)
                                shrinkSetter(1f)
                                basisSetter(
                                    UniUtil.value2FlexValue(
                                        trimmedValue,
                                        FlexValue.UNDEFINED
                                    )
                                )
                            }
                        }
                    } else if (elements.count() == 2) {
                        // The first token is always grow. The second is a basis when it has a
                        // length suffix, otherwise it is parsed as shrink with a 0% basis. "1
                        // 30px" gives 1 / 1 / 30px, and "2 3" gives 2 / 3 / 0%.
                        val grow = elements.elementAt(0).toFloat()
                        growSetter(grow)
                        val trimmedValue = elements.elementAt(1).trim()
                        if (trimmedValue.endsWith("rpx") || trimmedValue.endsWith("px") || trimmedValue.endsWith(
                                '%'
                            )
                        ) {
                            shrinkSetter(1f)
                            basisSetter(
                                UniUtil.value2FlexValue(
                                    trimmedValue,
                                    FlexValue.UNDEFINED
                                )
                            )
                        } else {
                            val shrink = trimmedValue.toFloat()
                            shrinkSetter(shrink)
                            basisSetter(FlexValue.percent(0f))
                        }
                    } else if (elements.count() == 3) {
                        // With three tokens there is no suffix check: the third is always
                        // converted as the basis, falling back to FlexValue.UNDEFINED.
                        growSetter(elements.elementAt(0).toFloat())
                        shrinkSetter(elements.elementAt(1).toFloat())
                        val trimmedValue = elements.elementAt(2).trim()
                        basisSetter(
                            UniUtil.value2FlexValue(
                                trimmedValue,
                                FlexValue.UNDEFINED
                            )
                        )
                    }
                }
            } else if (flex is Number) {
                // A numeric flex behaves like a single-number string, and a negative value is
                // ignored.
                val grow = flex.toFloat()
                if (grow < 0) return
                growSetter(grow)
                shrinkSetter(1f)
                basisSetter(FlexValue.percent(0f))
            }
        } catch (e: Exception) {
            println("set flex" + e.toString() + ' ')
        }
    }

    /**
     * Keywords thin, medium and thick are swapped for FlexBoxConfig constants. Other strings are
     * trimmed and lowercased, and non-strings pass through unchanged. All of them go to
     * value2FlexValue with defaultBorderWidth as the fallback.
     */
    internal fun applyBorderWidth(
        value: Any?,
        borderSetter: (FlexValue) -> Unit
    ) {
        val border = when (value) {
            is String -> {
                // An empty string resets the width and returns before any conversion.
                if ("" == value) {
                    borderSetter(FlexBoxConfig.defaultBorderWidth)
                    return
                }
                when (val value = value.trim().lowercase()) {
                    "thin" -> FlexBoxConfig.BORDER_WIDTH_THIN
                    "medium" -> FlexBoxConfig.BORDER_WIDTH_MEDIUM
                    "thick" -> FlexBoxConfig.BORDER_WIDTH_THICK
                    else -> value
                }
            }

            else -> value
        }
        // The result reaches borderSetter through the callback. Any exception from the conversion
        // is swallowed, so the setter may not be called at all.
        try {
            UniUtil.value2FlexValue(border, FlexBoxConfig.defaultBorderWidth) { borderSetter(it) }
        } catch (e: Exception) {
        }
    }

    /**
     * Direction and wrap may appear in either order. Input that is not a String is ignored.
     */
    internal fun applyFlexFlow(
        value: Any?,
        directionSetter: (FlexCSSDirection) -> Unit,
        wrapSetter: (FlexWrap) -> Unit
    ) {
        val flexString = value
        if (flexString is String) {
            if ("" == flexString) {
                directionSetter(FlexBoxConfig.defaultFlexDirection)
                wrapSetter(FlexBoxConfig.defaultWrap)
            } else {
                val value = flexString.trim().lowercase()
                var elements = value.splitToSequence(" ")
                // Empty tokens are filtered only when there are more than two. "row  wrap" splits
                // into three tokens and is filtered back to two, while more than two real tokens
                // set nothing.
                if (elements.count() > 2) elements = elements.filter { it.isNotEmpty() }
                // Both tokens must be valid and of different kinds, and then both setters run
                // together. "row row" finds no wrap in the second token, so nothing is set.
                if (elements.count() == 2) {
                    val firstValue = elements.elementAt(0).trim()
                    val tempValueDir =
                        FlexCSSDirection.fromString(firstValue, FlexCSSDirection.INVALID)
                    if (tempValueDir != FlexCSSDirection.INVALID) {
                        val secondValue = elements.elementAt(1).trim()
                        val tempValueWrap = FlexWrap.fromString(secondValue, FlexWrap.INVALID)
                        if (tempValueWrap != FlexWrap.INVALID) {
                            directionSetter(tempValueDir)
                            wrapSetter(tempValueWrap)
                        }
                    } else {
                        val tempValueWrap = FlexWrap.fromString(firstValue, FlexWrap.INVALID)
                        if (tempValueWrap != FlexWrap.INVALID) {
                            val secondValue = elements.elementAt(1).trim()
                            val tempValueDir = FlexCSSDirection.fromString(
                                secondValue,
                                FlexCSSDirection.INVALID
                            )
                            if (tempValueDir != FlexCSSDirection.INVALID) {
                                directionSetter(tempValueDir)
                                wrapSetter(tempValueWrap)
                            }
                        }
                    }
                } else if (elements.count() == 1) {
                    // A single token sets the property it names and resets the other to its
                    // default, so "wrap" also restores defaultFlexDirection.
                    val firstValue = elements.elementAt(0).trim()
                    val tempValueDir = FlexCSSDirection.fromString(firstValue, FlexCSSDirection.INVALID)
                    if (tempValueDir != FlexCSSDirection.INVALID) {
                        directionSetter(tempValueDir)
                        wrapSetter(FlexBoxConfig.defaultWrap)
                    } else {
                        val tempValueWrap = FlexWrap.fromString(firstValue, FlexWrap.INVALID)
                        if (tempValueWrap != FlexWrap.INVALID) {
                            wrapSetter(tempValueWrap)
                            directionSetter(FlexBoxConfig.defaultFlexDirection)
                        }
                    }
                }
            }
        }
    }

    /**
     * A thin pass-through that leaves the fallback choice and the setter call to
     * UniUtil.value2FlexValue.
     */
    internal fun applyValue(
        value: Any?,
        valueSetter: (FlexValue) -> Unit,
        default: FlexValue
    ) {
        UniUtil.value2FlexValue(value, default) { valueSetter(it) }
    }

    /**
     * Only strings are handled. An empty string applies default, and any other string is looked up
     * after trimming and lowercasing. An unknown key or a non-String value calls no setter.
     */
    internal fun<T> applyMappedValue(
        value: Any?,
        valueRange:Map<String,T>,
        valueSetter: (T) -> Unit,
        default: T
    ){
        if(value is String) {
            if ("" == value) {
                valueSetter(default)
            } else {
                valueRange[value.trim().lowercase()]?.let(valueSetter)
            }
        }
    }

    /**
     * Uses the shared borderStyleMap, so an unmapped keyword leaves the style unchanged.
     */
    internal fun applyBorderStyle(
        value: Any?,
        valueSetter: (CssBorderStyle) -> Unit
    ) {
        applyMappedValue(value,borderStyleMap,valueSetter,FlexBoxConfig.defaultBorderStyle)
    }

    /**
     * Follows the CSS box shorthand order. A Number makes one EDGE_ALL call, converted by value2px
     * with the fallback's float as its default, while strings set the edges one at a time.
     */
    internal fun applyEdges(
        value: Any?,
        fallbackValue: FlexValue,
        valueSetter: (Edge, FlexValue) -> Unit
    ) {
        if (value is Number) {
            val pointValue = UniUtil.value2px(value, fallbackValue.floatValue())
            valueSetter(Edge.EDGE_ALL, FlexValue.point(pointValue))
        } else if (value is String) {
            if ("" == value) {
                valueSetter(Edge.EDGE_TOP, fallbackValue)
                valueSetter(Edge.EDGE_BOTTOM, fallbackValue)
                valueSetter(Edge.EDGE_LEFT, fallbackValue)
                valueSetter(Edge.EDGE_RIGHT, fallbackValue)
            } else {
                // Extra spaces produce empty tokens that still count toward the one-to-four cases
                // below.
                val values = value.trim().lowercase().splitToSequence(" ")
                if (1 == values.count()) {
                    val flexValue = UniUtil.value2FlexValue(values.elementAt(0), fallbackValue)
                    valueSetter(Edge.EDGE_TOP, flexValue)
                    valueSetter(Edge.EDGE_BOTTOM, flexValue)
                    valueSetter(Edge.EDGE_LEFT, flexValue)
                    valueSetter(Edge.EDGE_RIGHT, flexValue)
                } else if (2 == values.count()) {
                    val verticalValue =
                        UniUtil.value2FlexValue(values.elementAt(0), fallbackValue)
                    val horizontalValue =
                        UniUtil.value2FlexValue(values.elementAt(1), fallbackValue)
                    valueSetter(Edge.EDGE_TOP, verticalValue)
                    valueSetter(Edge.EDGE_BOTTOM, verticalValue)
                    valueSetter(Edge.EDGE_LEFT, horizontalValue)
                    valueSetter(Edge.EDGE_RIGHT, horizontalValue)
                } else if (3 == values.count()) {
                    // Three values mean top, horizontal and bottom, so "1px 2px 3px" sets top 1px,
                    // left and right 2px and bottom 3px.
                    val topValue = UniUtil.value2FlexValue(values.elementAt(0), fallbackValue)
                    val horizontalValue =
                        UniUtil.value2FlexValue(values.elementAt(1), fallbackValue)
                    val bottomValue =
                        UniUtil.value2FlexValue(values.elementAt(2), fallbackValue)
                    valueSetter(Edge.EDGE_TOP, topValue)
                    valueSetter(Edge.EDGE_LEFT, horizontalValue)
                    valueSetter(Edge.EDGE_RIGHT, horizontalValue)
                    valueSetter(Edge.EDGE_BOTTOM, bottomValue)
                } else if (values.count() >= 4) {
                    // Tokens after the fourth are ignored.
                    val topValue = UniUtil.value2FlexValue(values.elementAt(0), fallbackValue)
                    val rightValue =
                        UniUtil.value2FlexValue(values.elementAt(1), fallbackValue)
                    val bottomValue =
                        UniUtil.value2FlexValue(values.elementAt(2), fallbackValue)
                    val leftValue = UniUtil.value2FlexValue(values.elementAt(3), fallbackValue)
                    valueSetter(Edge.EDGE_TOP, topValue)
                    valueSetter(Edge.EDGE_RIGHT, rightValue)
                    valueSetter(Edge.EDGE_BOTTOM, bottomValue)
                    valueSetter(Edge.EDGE_LEFT, leftValue)
                }
            }
        }
    }

    /**
     * An exact key match, so the caller must trim and lowercase first, as applyBorder does.
     */
    internal fun isBorderStyle(value: String): Boolean {
        return borderStyleMap.containsKey(value)
    }

    /**
     * Accepts the three width keywords or anything UniUtil.isLength accepts.
     */
    internal fun isBorderWidth(value: String): Boolean {
        return arrayOf("thin", "medium", "thick").contains(value) || UniUtil.isLength(value)
    }

    /**
     * A Number sets the width in points, black and the default style. In a string, the tokens may
     * come in any order.
     */
    internal fun applyBorder(
        value: Any?,
        widthSetter: (FlexValue) -> Unit,
        styleSetter: (CssBorderStyle) -> Unit,
        colorSetter: (String) -> Unit
    ) {
        if (value is Number) {
            val pointValue = UniUtil.value2px(value, FlexBoxConfig.defaultBorderWidth.floatValue())
            widthSetter(FlexValue.point(pointValue))
            colorSetter("black")
            styleSetter(FlexBoxConfig.defaultBorderStyle)
        } else if (value is String) {
            if ("" == value) {
                widthSetter(FlexBoxConfig.defaultBorderWidth)
                styleSetter(FlexBoxConfig.defaultBorderStyle)
                colorSetter("black")
                return
            }
            val value = value.trim().lowercase()
            val elements = value.splitToSequence(" ")
            var isStyle = true
            var isWidth = true
            var isColor = true

            // Results are collected in locals so that no setter runs until the whole string has
            // been classified.
            var borderWidth: FlexValue = FlexValue.UNDEFINED
            var borderStyle: CssBorderStyle = CssBorderStyle.BORDER_STYLE_NONE
            var borderColor = ""
            var unparsedCount = 0
            for (valueSeed in elements) {
                // Only the first style keyword is taken as the style. A later one moves on to the
                // width test, and if it fails that too, it is counted as unparsed.
                if (isStyle && isBorderStyle(valueSeed)) {
                    applyBorderStyle(valueSeed) {
                        borderStyle = it
                    }
                    isStyle = false
                    continue
                }
                if (isWidth && isBorderWidth(valueSeed)) {
                    applyBorderWidth(valueSeed) { borderWidth = it }
                    isWidth = false
                    continue
                }
                // Each unparsed token overwrites borderColor, so the last one wins.
                unparsedCount = unparsedCount + 1
                isColor = false
                borderColor = valueSeed
            }
            // The values are applied only when at most one token was unparsed, and any missing
            // part falls back to its default. "1px solid red" sets 1px, BORDER_STYLE_BORDER and
            // red, "solid" sets the style with the default width and black, and "1px red blue"
            // sets nothing.
            if (unparsedCount <= 1) {
                if (!isStyle) styleSetter(borderStyle) else styleSetter(FlexBoxConfig.defaultBorderStyle)
                if (!isWidth) widthSetter(borderWidth) else widthSetter(FlexBoxConfig.defaultBorderWidth)
                if (!isColor) colorSetter(borderColor) else colorSetter("black")
            }
        }
    }
}
