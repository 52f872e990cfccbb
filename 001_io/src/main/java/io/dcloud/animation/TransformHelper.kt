/*
 * Turns CSS-like transform and transform-origin strings into Android View float properties.
 * parseTransform passes the string to FunctionParser with a TransformMapper. The mapper resolves
 * each function name through propertyAliases to one or two View properties and converts its
 * arguments: degrees for rotations, lengths against the view's width or height for translations,
 * and plain floats for scales. createHolders turns the resulting map into animator holders, and
 * parseOrigin resolves a keyword or length pair into pixel pivot coordinates. The alias table and
 * the default values are built once in init and shared.
 */
package io.dcloud.animation

import android.animation.PropertyValuesHolder
import android.text.TextUtils
import android.util.Pair
import android.util.Property
import android.view.View
import androidx.collection.ArrayMap
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.util.FunctionParser
import io.dcloud.uniapp.util.UniUtil
import java.util.Collections

object TransformHelper {

    /**
     * One function name can drive two properties; for example, translate sets both X and Y, and
     * the order of each list is the order in which parsed values are assigned.
     */
    val propertyAliases: Map<String, List<Property<View, Float>>>

    val backgroundColorKey = "backgroundColor"

    val widthKey = "width"

    val heightKey = "height"

    /**
     * The identity value of each transform property: 0 for translations and rotations, 1 for
     * scales.
     */
    val defaultValues = HashMap<Property<View, Float>, Float>()

    init {
        val aliases: MutableMap<String, List<Property<View, Float>>> = ArrayMap()
        aliases["translate"] = listOf(View.TRANSLATION_X, View.TRANSLATION_Y)
        aliases["translateX"] = listOf(View.TRANSLATION_X)
        aliases["translateY"] = listOf(View.TRANSLATION_Y)
        aliases["rotate"] = listOf(View.ROTATION)
        aliases["rotateZ"] = listOf(View.ROTATION)
        aliases["rotateX"] = listOf(View.ROTATION_X)
        aliases["rotateY"] = listOf(View.ROTATION_Y)
        aliases["scale"] = listOf(View.SCALE_X, View.SCALE_Y)
        aliases["scaleX"] = listOf(View.SCALE_X)
        aliases["scaleY"] = listOf(View.SCALE_Y)

        // Wrapped as unmodifiable so that callers cannot change the shared alias table.
        propertyAliases = Collections.unmodifiableMap(aliases)

        defaultValues[View.TRANSLATION_X] = 0f
        defaultValues[View.TRANSLATION_Y] = 0f
        defaultValues[View.ROTATION] = 0f
        defaultValues[View.ROTATION_X] = 0f
        defaultValues[View.ROTATION_Y] = 0f
        defaultValues[View.SCALE_X] = 1f
        defaultValues[View.SCALE_Y] = 1f
    }

    /**
     * The width and height are the bases for percentage translations along X and Y.
     */
    class TransformMapper(private val width: Int, private val height: Int) : FunctionParser.Mapper {

        override fun map(
            key: String,
            params: List<String>?
        ): Map<Property<View, Float>, Float?> {
            // Unknown function names, and calls without arguments, contribute an empty map.
            if (!params.isNullOrEmpty() && propertyAliases.containsKey(key)) {
                val ps: List<Property<View, Float>> = propertyAliases[key]!!
                return buildValues(width, height, ps, params)
            }

            return HashMap()
        }

        private fun buildValues(
            width: Int,
            height: Int,
            ps: List<Property<View, Float>>,
            params: List<String>
        ): Map<Property<View, Float>, Float?> {
            val values: MutableMap<Property<View, Float>, Float?> = LinkedHashMap()

            val parseValues: MutableList<Float> = ArrayList(ps.size)

            // The first matching branch decides how every argument is parsed, so each alias list
            // is handled by exactly one parser.
            when {
                ps.contains(View.ROTATION) -> parseValues.addAll(parseDegrees(params))
                ps.contains(View.ROTATION_X) -> parseValues.addAll(parseDegrees(params))
                ps.contains(View.ROTATION_Y) -> parseValues.addAll(parseDegrees(params))

                ps.contains(View.TRANSLATION_X) -> parseValues.addAll(
                    parseTranslation(
                        ps,
                        width,
                        height,
                        params
                    )
                )

                ps.contains(View.TRANSLATION_Y) -> parseValues.addAll(
                    parseTranslation(
                        ps,
                        width,
                        height,
                        params
                    )
                )

                ps.contains(View.SCALE_X) -> parseValues.addAll(parseFloats(ps.size, params))
                ps.contains(View.SCALE_Y) -> parseValues.addAll(parseFloats(ps.size, params))
                ps.contains(UniProperty.emptyProperty() as Property<View, Float>) -> parseValues.add(parseScale(params))
            }

            // Values are kept only when there is exactly one per property; otherwise the function
            // is dropped, so rotate(10deg, 20deg) yields two values for one property and maps to
            // nothing.
            if (ps.size == parseValues.size) {
                for (i in ps.indices) {
                    values[ps[i]] = parseValues[i]
                }
            }

            return values
        }

        /**
         * Each argument becomes a float. A single argument for a two-property function is
         * duplicated, so scale(2) gives 2 for both SCALE_X and SCALE_Y.
         */
        private fun parseFloats(size: Int, params: List<String>): List<Float> {
            val values = ArrayList<Float>(params.size * 2)

            val floatParams: MutableList<Float> = ArrayList(params.size)

            for (s in params) {
                floatParams.add(UniUtil.fastGetFloat(s))
            }

            values.addAll(floatParams)

            if (size != 1 && params.size == 1) {
                values.addAll(floatParams)
            }

            return values
        }

        /**
         * Arguments with a deg suffix are read as degrees; any other argument is taken as radians
         * and converted, so rotate(90deg) gives 90 and rotate(3.14159) gives about 180.
         */
        private fun parseDegrees(params: List<String>): List<Float> {
            val values = ArrayList<Float>(1)

            for (s in params) {
                val index = s.lastIndexOf("deg")

                if (index != -1) {
                    val name = s.substring(0, index)
                    values.add(UniUtil.fastGetFloat(name))
                } else {
                    val v = Math.toDegrees(UniUtil.fastGetFloat(s).toDouble()).toFloat()
                    values.add(v)
                }
            }

            return values
        }

        private fun parseTranslation(
            ps: List<Property<View, Float>>,
            width: Int,
            height: Int,
            params: List<String>
        ): List<Float> {
            val values = ArrayList<Float>(2)

            // params is non-empty here because map rejects empty argument lists.
            val x = params[0]

            // Single-axis functions read only the first argument, measured against the base of
            // their own axis.
            if (ps.size == 1) {
                addTranslation(ps, width, height, values, x)
            } else {
                addPairValues(width, height, params, values, x)
            }

            return values
        }

        private fun addTranslation(
            ps: List<Property<View, Float>>,
            width: Int,
            height: Int,
            values: MutableList<Float>,
            x: String
        ) {
            if (ps.contains(View.TRANSLATION_X)) {
                values.add(parseLength(x, width))
            } else if (ps.contains(View.TRANSLATION_Y)) {
                values.add(parseLength(x, height))
            }
        }

        private fun addPairValues(
            width: Int,
            height: Int,
            params: List<String>,
            values: MutableList<Float>,
            x: String
        ) {
            // A lone argument is reused for y, so translate(50%) on a 200 by 100 view gives 100
            // and 50.
            val y = if (params.size == 1) x else params[1]

            values.add(parseLength(x, width))
            values.add(parseLength(y, height))
        }

        /**
         * Gives Float.MAX_VALUE unless there is exactly one argument whose converted value is a
         * positive number; otherwise it returns that value multiplied by the engine scale.
         */
        private fun parseScale(params: List<String>): Float {
            if (params.size == 1) {
                val value = UniUtil.value2px(UniUtil.getFloat(params[0]))
                val scale = UniSDKEngine.getScale()

                if (!value.isNaN() && value > 0) {
                    return value * scale
                }
            }

            return Float.MAX_VALUE
        }
    }

    /**
     * One holder is made per map entry, in iteration order. Every slot is filled because the array
     * size equals the map size, which is what makes the cast to a non-null array hold.
     */
    fun createHolders(transformMap: Map<Property<View, Float>, Float>): Array<PropertyValuesHolder> {
        val holders = arrayOfNulls<PropertyValuesHolder>(transformMap.size)

        var i = 0

        for ((key, value) in transformMap) {
            holders[i++] = PropertyValuesHolder.ofFloat(key, value)
        }

        @Suppress("UNCHECKED_CAST")
        return holders as Array<PropertyValuesHolder>
    }

    fun parseTransform(
        properties: String?,
        width: Int,
        height: Int
    ): Map<Property<View, Float>, Float> {
        // Any exception during parsing is swallowed and, like a null or empty string, yields an
        // empty map.
        try {
            if (!TextUtils.isEmpty(properties)) {
                return FunctionParser(
                    properties!!,
                    TransformMapper(width, height)
                ).parse()
            }
        } catch (_: Exception) {
        }

        return LinkedHashMap()
    }

    /**
     * Needs two tokens separated by spaces; a single token such as "center", or one followed only
     * by trailing spaces, returns null.
     */
    fun parseOrigin(origin: String?, width: Int, height: Int): Pair<Float, Float>? {
        if (origin.isNullOrEmpty()) return null

        val i = origin.indexOf(' ')

        if (i != -1) {
            // 跳过 x 与 y 之间的空格，得到 y 的起始位置
            var start = i
            // Runs of several spaces are skipped, so "left   top" still splits into two tokens.
            while (start < origin.length && origin[start] == ' ') {
                start++
            }

            if (start < origin.length && origin[start] != ' ') {
                val pair = java.util.ArrayList<String>(2)

                // <x与y的起始位置 0, i>
                val x = origin.substring(0, i).trim { it <= ' ' }

                pair.add(x)

                val y = origin.substring(start, origin.length).trim { it <= ' ' }

                pair.add(y)

                // For example, "right 25%" with width 200 and height 80 gives 200 and 20.
                return parseOriginPair(pair, width, height)
            }
        }

        return null
    }

    private fun parseOriginPair(pair: List<String>, width: Int, height: Int): Pair<Float, Float> {
        val x = parseOriginX(pair[0], width)
        val y = parseOriginY(pair[1], height)
        return Pair(x, y)
    }

    /**
     * Keywords become percentages of the width before parsing; any other text is parsed as a
     * length.
     */
    private fun parseOriginX(origin: String, width: Int): Float {
        val x = when (origin) {
            "left" -> "0%"
            "right" -> "100%"
            "center" -> "50%"
            else -> origin
        }

        return parseLength(x, width)
    }

    /**
     * The same as parseOriginX, but with the vertical keywords and the height as the base.
     */
    private fun parseOriginY(origin: String, height: Int): Float {
        val y = when (origin) {
            "top" -> "0%"
            "bottom" -> "100%"
            "center" -> "50%"
            else -> origin
        }

        return parseLength(y, height)
    }

    /**
     * Suffixes are checked in this order: percent first, then rpx before px, because "px" also
     * matches inside "rpx". Percentages scale the base, and px values and bare numbers both go
     * through value2px.
     */
    private fun parseLength(text: String, base: Int): Float {
        val index = text.lastIndexOf('%')

        if (index != -1) {
            val substring = text.substring(0, index)
            return parsePercent(substring, base, 1f)
        }

        val rpx = text.lastIndexOf("rpx")

        if (rpx != -1) {
            // The whole text, suffix included, is passed to value2px.
            return UniUtil.value2px(text)
        }

        val px = text.lastIndexOf("px")

        if (px != -1) {
            val substring = text.substring(0, px)
            val length = UniUtil.fastGetFloat(substring, 1f)
            return UniUtil.value2px(length)
        }

        val length = UniUtil.fastGetFloat(text, 1f)
        return UniUtil.value2px(length)
    }

    /**
     * Divides by 100 and multiplies by the base, so "25" with a base of 80 gives 20.
     */
    private fun parsePercent(text: String, base: Int, default: Float): Float {
        val percent = UniUtil.fastGetFloat(text, default) / 100

        return percent * base
    }
}
