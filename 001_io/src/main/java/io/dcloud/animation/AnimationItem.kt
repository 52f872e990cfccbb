/*
 * Describes one animation step and turns its CSS-like style into Android property animations.
 * PropertyAnimationBuilder.applyStyle runs the steps in order: it parses the transform origin into
 * pixels, merges transform values from TransformHelper, fills untouched transform properties with
 * identity defaults, then builds one PropertyValuesHolder per property plus an alpha holder when
 * opacity is set. The companion's static tables map transform function names to View properties
 * and hold the identity defaults shared by every builder. Origin strings are turned into float
 * pairs through keyword, percent, rpx and px parsing.
 */
package io.dcloud.animation

import android.animation.PropertyValuesHolder
import android.text.TextUtils
import android.util.Pair
import android.util.Property
import android.view.View

import androidx.collection.ArrayMap

import io.dcloud.uniapp.util.UniUtil

import java.util.Collections
import java.util.LinkedList

class AnimationItem {

    @JvmField
    var name: String? = null

    @JvmField
    var style: PropertyAnimationBuilder? = null

    @JvmField
    var duration: Long = 0

    @JvmField
    var startDelay: Long = 0

    companion object

    class PropertyAnimationBuilder {

        var width: String? = null
        var height: String? = null
        var opacity: String? = null

        @JvmField
        var transformOrigin: Pair<Float, Float>? = null

        @JvmField
        val values: MutableMap<Property<View, Float>, Float> = LinkedHashMap()

        @JvmField
        val holders: MutableList<PropertyValuesHolder> = LinkedList()
        var sentinel: Float = Int.MAX_VALUE.toFloat()
        var backgroundColor: String? = null

        /**
         * Transform values go in before defaults, so fillDefaults only adds properties the
         * transform left out; buildHolders must run last because it reads the filled map.
         */
        fun applyStyle(style: String?, transform: String?, originWidth: Int, originHeight: Int) {
            transformOrigin = parseOriginString(style, originWidth, originHeight)
            values.putAll(TransformHelper.parseTransform(transform, originWidth, originHeight))
            fillDefaults()
            buildHolders()
        }

        fun fillDefaults() {
            for ((key, value) in defaultValues) {
                if (!values.containsKey(key)) {
                    values[key] = value
                }
            }
        }

        /**
         * Creates one float holder per entry in values, then one alpha holder only when opacity is
         * non-empty.
         */
        fun buildHolders() {
            for ((key, value) in values) {
                val holder = PropertyValuesHolder.ofFloat(key, value)
                holders.add(holder)
            }

            if (!TextUtils.isEmpty(opacity)) {
                val holder = PropertyValuesHolder.ofFloat(View.ALPHA, UniUtil.fastGetFloat(opacity!!, 3f))
                holders.add(holder)
            }

        }

        companion object {

            /**
             * Maps transform function names to the View properties they drive; translate and scale
             * each fan out to both the X and Y axes. It is wrapped unmodifiable in init.
             */
            @JvmField
            var propertyAliases: Map<String, List<Property<View, Float>>>

            /**
             * Identity value for each transform property: 0 for translations and rotations, 1 for
             * scales. This one map is shared across every builder.
             */
            @JvmField
            val defaultValues: MutableMap<Property<View, Float>, Float> = ArrayMap()

            private const val WIDTH_KEY: String = "width"
            private const val HEIGHT_KEY: String = "height"
            private const val BACKGROUND_COLOR_KEY: String = "backgroundColor"

            init {
                val temp: MutableMap<String, List<Property<View, Float>>> = ArrayMap()
                temp["translate"] = listOf(View.TRANSLATION_X, View.TRANSLATION_Y)
                temp["translateX"] = listOf(View.TRANSLATION_X)
                temp["translateY"] = listOf(View.TRANSLATION_Y)
                temp["rotate"] = listOf(View.ROTATION)
                temp["rotateX"] = listOf(View.ROTATION_X)
                temp["rotateY"] = listOf(View.ROTATION_Y)
                temp["scale"] = listOf(View.SCALE_X, View.SCALE_Y)
                temp["scaleX"] = listOf(View.SCALE_X)
                temp["scaleY"] = listOf(View.SCALE_Y)
                propertyAliases = Collections.unmodifiableMap(temp)

                defaultValues[View.TRANSLATION_X] = 0f
                defaultValues[View.TRANSLATION_Y] = 0f
                defaultValues[View.SCALE_X] = 1f
                defaultValues[View.SCALE_Y] = 1f
                defaultValues[View.ROTATION] = 0f
                defaultValues[View.ROTATION_X] = 0f
                defaultValues[View.ROTATION_Y] = 0f
            }

            /**
             * Splits on whitespace: two or more tokens use the first two, one non-empty token gets
             * a vertical center, and null, empty or blank input yields null. For "center" on a 200
             * by 100 view, both tokens become 50% and the pair is (100, 50).
             */
            fun parseOriginString(origin: String?, width: Int, height: Int): Pair<Float, Float>? {
                if (origin == null) return null

                val trimmed = origin.trim()
                val segments = trimmed.split("\\s+".toRegex()).toTypedArray()
                return when {
                    segments.size >= 2 -> buildOriginPair(listOf(segments[0], segments[1]), width, height)
                    segments.size == 1 && segments[0].isNotEmpty() -> buildOriginPair(
                        listOf(segments[0], "center"),
                        width,
                        height
                    )

                    else -> null
                }
            }

            fun buildOriginPair(segments: List<String>, width: Int, height: Int): Pair<Float, Float> {
                return Pair(
                    parseHorizontal(segments[0], width),
                    parseVertical(segments[1], height)
                )
            }

            /**
             * Keywords left, right and center become 0%, 100% and 50% of the width; any other text
             * passes through unchanged to parseLength.
             */
            fun parseHorizontal(raw: String, width: Int): Float {
                var value: String = raw
                when (value) {
                    "left" -> value = "0%"
                    "right" -> value = "100%"
                    "center" -> value = "50%"
                }
                return parseLength(value, width)
            }

            fun parseVertical(raw: String, height: Int): Float {
                var value: String = raw
                when (value) {
                    "top" -> value = "0%"
                    "bottom" -> value = "100%"
                    "center" -> value = "50%"
                }
                return parseLength(value, height)
            }

            /**
             * Checks percent, then rpx, then px; "rpx" must be tested ahead of "px" because it
             * also ends in px. Percent text is scaled by basis, rpx is handed whole to value2px,
             * px has its suffix cut before conversion, and bare numbers convert as they are.
             */
            fun parseLength(value: String, basis: Int): Float {
                val percentIndex = value.lastIndexOf('%')
                if (percentIndex != -1) {
                    val numeric = value.substring(0, percentIndex)
                    return parsePercent(numeric, basis, 1f)
                }

                if (value.lastIndexOf("rpx") != -1) {
                    return UniUtil.value2px(value)
                }

                val pxIndex = value.lastIndexOf("px")
                if (pxIndex != -1) {
                    val numeric = value.substring(0, pxIndex)
                    return UniUtil.value2px(UniUtil.fastGetFloat(numeric, 1f))
                }

                return UniUtil.value2px(UniUtil.fastGetFloat(value, 1f))
            }

            /**
             * Divides by 100 and then multiplies by basis, so "25" with basis 400 gives 100.
             */
            fun parsePercent(raw: String, basis: Int, fallback: Float): Float {
                return UniUtil.fastGetFloat(raw, fallback) / 100 * basis
            }

            fun getBackgroundColorKey(): String {
                return BACKGROUND_COLOR_KEY
            }
        }
    }
}
