/*
 * Parses CSS colour strings into ARGB ints and builds gradient shaders from them. parseColor is
 * the core: it trims and lowercases the value, then tries the named table, hex after '#', and
 * rgb()/rgba() in that order, returning null for anything else. getColor turns that null into a
 * default. getShader splits a linear-gradient() with splitArgs, reads the direction, parses each
 * colour through parseColor and fits the gradient line to the box. isLightColor stands apart from
 * the parsing.
 */
package io.dcloud.uniapp.util

import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * CSS colour values: #rgb, #rgba, #rrggbb, #rrggbbaa, rgb(), rgba(), the CSS named colours and
 * "transparent"; and linear-gradient() shaders for background images.
 */
object ResourceUtils {

    /**
     * Built on first use from space-separated name/hex pairs. Each hex value gets a fully opaque
     * alpha OR'd in, and "transparent" is added last. Keys are lowercase, matching the trimmed,
     * lowercased lookups.
     */
    private val NAMED_COLORS: Map<String, Int> by lazy {
        ("aliceblue f0f8ff antiquewhite faebd7 aqua 00ffff aquamarine 7fffd4 azure f0ffff beige f5f5dc bisque ffe4c4 " +
            "black 000000 blanchedalmond ffebcd blue 0000ff blueviolet 8a2be2 brown a52a2a burlywood deb887 " +
            "cadetblue 5f9ea0 chartreuse 7fff00 chocolate d2691e coral ff7f50 cornflowerblue 6495ed cornsilk fff8dc " +
            "crimson dc143c cyan 00ffff darkblue 00008b darkcyan 008b8b darkgoldenrod b8860b darkgray a9a9a9 " +
            "darkgreen 006400 darkgrey a9a9a9 darkkhaki bdb76b darkmagenta 8b008b darkolivegreen 556b2f " +
            "darkorange ff8c00 darkorchid 9932cc darkred 8b0000 darksalmon e9967a darkseagreen 8fbc8f " +
            "darkslateblue 483d8b darkslategray 2f4f4f darkslategrey 2f4f4f darkturquoise 00ced1 darkviolet 9400d3 " +
            "deeppink ff1493 deepskyblue 00bfff dimgray 696969 dimgrey 696969 dodgerblue 1e90ff firebrick b22222 " +
            "floralwhite fffaf0 forestgreen 228b22 fuchsia ff00ff gainsboro dcdcdc ghostwhite f8f8ff gold ffd700 " +
            "goldenrod daa520 gray 808080 grey 808080 green 008000 greenyellow adff2f honeydew f0fff0 hotpink ff69b4 " +
            "indianred cd5c5c indigo 4b0082 ivory fffff0 khaki f0e68c lavender e6e6fa lavenderblush fff0f5 " +
            "lawngreen 7cfc00 lemonchiffon fffacd lightblue add8e6 lightcoral f08080 lightcyan e0ffff " +
            "lightgoldenrodyellow fafad2 lightgray d3d3d3 lightgreen 90ee90 lightgrey d3d3d3 lightpink ffb6c1 " +
            "lightsalmon ffa07a lightseagreen 20b2aa lightskyblue 87cefa lightslategray 778899 lightslategrey 778899 " +
            "lightsteelblue b0c4de lightyellow ffffe0 lime 00ff00 limegreen 32cd32 linen faf0e6 magenta ff00ff " +
            "maroon 800000 mediumaquamarine 66cdaa mediumblue 0000cd mediumorchid ba55d3 mediumpurple 9370db " +
            "mediumseagreen 3cb371 mediumslateblue 7b68ee mediumspringgreen 00fa9a mediumturquoise 48d1cc " +
            "mediumvioletred c71585 midnightblue 191970 mintcream f5fffa mistyrose ffe4e1 moccasin ffe4b5 " +
            "navajowhite ffdead navy 000080 oldlace fdf5e6 olive 808000 olivedrab 6b8e23 orange ffa500 " +
            "orangered ff4500 orchid da70d6 palegoldenrod eee8aa palegreen 98fb98 paleturquoise afeeee " +
            "palevioletred db7093 papayawhip ffefd5 peachpuff ffdab9 peru cd853f pink ffc0cb plum dda0dd " +
            "powderblue b0e0e6 purple 800080 rebeccapurple 663399 red ff0000 rosybrown bc8f8f royalblue 4169e1 " +
            "saddlebrown 8b4513 salmon fa8072 sandybrown f4a460 seagreen 2e8b57 seashell fff5ee sienna a0522d " +
            "silver c0c0c0 skyblue 87ceeb slateblue 6a5acd slategray 708090 slategrey 708090 snow fffafa " +
            "springgreen 00ff7f steelblue 4682b4 tan d2b48c teal 008080 thistle d8bfd8 tomato ff6347 " +
            "turquoise 40e0d0 violet ee82ee wheat f5deb3 white ffffff whitesmoke f5f5f5 yellow ffff00 " +
            "yellowgreen 9acd32").split(' ').chunked(2).associate { it[0] to (0xFF000000.toInt() or it[1].toInt(16)) } +
            ("transparent" to Color.TRANSPARENT)
    }

    fun isNamedColor(value: String?): Boolean {
        // Trims and lowercases first, so " Red " counts; hex and rgb() values return false.
        return value != null && NAMED_COLORS.containsKey(value.trim().lowercase())
    }

    /**
     * Anything that isn't a colour falls back to transparent.
     */
    fun getColor(value: String?): Int = getColor(value, Color.TRANSPARENT)

    /** The colour that [value] names, or [defaultColor] when it is empty or not a colour. */
    fun getColor(value: String?, defaultColor: Int): Int {
        return parseColor(value) ?: defaultColor
    }

    private fun parseColor(raw: String?): Int? {
        val value = raw?.trim()?.lowercase() ?: return null
        if (value.isEmpty()) return null
        // Names are tried first. A prefix test on "rgb" also covers "rgba(", and splitting on
        // commas, spaces and '/' lets "rgb(255 0 0 / 50%)" parse like the comma form.
        NAMED_COLORS[value]?.let { return it }
        if (value.startsWith("#")) return parseHex(value.substring(1))
        if (value.startsWith("rgb") && value.endsWith(")")) {
            val open = value.indexOf('(')
            if (open < 0) return null
            val args = value.substring(open + 1, value.length - 1).split(',', ' ', '/').filter { it.isNotBlank() }
            if (args.size != 3 && args.size != 4) return null
            // Inside these inline lambdas, `return null` leaves parseColor, so one bad channel
            // rejects the whole value. Example: "rgba(255, 0, 0, 0.5)" gives alpha round(127.5) =
            // 128 and Color.argb(128, 255, 0, 0).
            val rgb = args.take(3).map { channel(it) ?: return null }
            val alpha = if (args.size == 4) alpha(args[3]) ?: return null else 255
            return Color.argb(alpha, rgb[0], rgb[1], rgb[2])
        }
        return null
    }

    private fun parseHex(hex: String): Int? {
        // Any non-hex character rejects the value; a bare "#" has length 0 and falls to the else
        // branch.
        if (hex.any { Character.digit(it, 16) < 0 }) return null
        val full = when (hex.length) {
            // Short forms double each digit: "f0a" becomes "ff00aa" and "f0a8" becomes "ff00aa88".
            3, 4 -> hex.map { "$it$it" }.joinToString("")
            6, 8 -> hex
            else -> return null
        }
        val rgb = full.substring(0, 6).toInt(16)
        val alpha = if (full.length == 8) full.substring(6, 8).toInt(16) else 255
        // Alpha goes in the top byte: "#ff000080" gives 0x80FF0000, a negative Int, which is the
        // usual ARGB form.
        return (alpha shl 24) or rgb
    }

    private fun channel(s: String): Int? {
        // Percent channels scale by 2.55 and everything is clamped: "50%" gives 127.5, rounded to
        // 128, and 300 gives 255.
        val v = if (s.endsWith("%")) s.dropLast(1).toFloatOrNull()?.times(2.55f) else s.toFloatOrNull()
        return v?.roundToInt()?.coerceIn(0, 255)
    }

    private fun alpha(s: String): Int? {
        // Alpha is a 0–1 number or a percentage: "50%" becomes 0.5, then 128; 2 is clamped to 1
        // and gives 255.
        val v = if (s.endsWith("%")) s.dropLast(1).toFloatOrNull()?.div(100f) else s.toFloatOrNull()
        return v?.let { (it.coerceIn(0f, 1f) * 255).roundToInt() }
    }

    /** True when the colour's relative luminance is above the middle, so dark content reads on it. */
    fun isLightColor(color: Int): Boolean {
        // Weighted channel sum scaled to 0–1, with 0.5 itself counting as light. Pure red gives
        // 0.299 and is dark; white gives 1.0 and is light.
        val luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
        return luminance >= 0.5
    }

    /**
     * A LinearGradient for "linear-gradient(<direction>, <color> [<stop>%], ...)" over a box of
     * [width] x [height]; the direction is "to <side> [<side>]" or an angle in deg, default "to
     * bottom". Null when [value] is no linear gradient or has fewer than two colours.
     */
    fun getShader(value: String?, width: Int, height: Int): Shader? {
        val v = value?.trim() ?: return null
        if (!v.startsWith("linear-gradient(") || !v.endsWith(")")) return null
        val args = splitArgs(v.substring("linear-gradient(".length, v.length - 1))
        if (args.isEmpty()) return null
        // 180 degrees is the "to bottom" default. A first argument that is neither a "to" phrase
        // nor a deg angle stays in the list and is read as a colour.
        var angle = 180.0
        var colorArgs = args
        val first = args[0].lowercase()
        if (first.startsWith("to ")) {
            val sides = first.removePrefix("to ").trim().split(Regex("\\s+"))
            val x = if ("left" in sides) -1 else if ("right" in sides) 1 else 0
            val y = if ("top" in sides) -1 else if ("bottom" in sides) 1 else 0
            // Sides map to a vector and atan2(x, -y) turns it into CSS degrees: to top 0, to right
            // 90, to bottom 180, to bottom right 135. With no known side, atan2(+0, -0) gives 180,
            // so the direction is bottom.
            angle = Math.toDegrees(Math.atan2(x.toDouble(), -y.toDouble()))
            colorArgs = args.drop(1)
        } else if (first.endsWith("deg")) {
            // "45deg" gives 45; a number that won't parse rejects the whole gradient.
            angle = first.removeSuffix("deg").toDoubleOrNull() ?: return null
            colorArgs = args.drop(1)
        }
        val colors = IntArray(colorArgs.size)
        val stops = FloatArray(colorArgs.size)
        var hasStops = true
        colorArgs.forEachIndexed { i, arg ->
            val end = if (arg.endsWith("%")) arg.lastIndexOf(' ') else -1
            colors[i] = parseColor(if (end > 0) arg.substring(0, end) else arg) ?: return null
            if (end > 0) stops[i] = arg.substring(end + 1).dropLast(1).toFloat() / 100f else hasStops = false
        }
        // Fewer than two colours, including a lone direction with no colours, give no shader.
        if (colors.size < 2) return null
        val rad = Math.toRadians(angle)
        // Angle 0 points up (dy -1) and 90 points right, with y growing downward.
        val dx = sin(rad)
        val dy = -cos(rad)
        // Half the gradient line's length, so its ends reach the box's corners. Example: in a
        // 200x100 box at 135deg, dx and dy are 0.707 and half is (141.4 + 70.7) / 2 = 106.07, so
        // the line runs from (25, -25) to (175, 125).
        val half = (abs(width * dx) + abs(height * dy)) / 2
        val cx = width / 2.0
        val cy = height / 2.0
        return LinearGradient(
            (cx - dx * half).toFloat(), (cy - dy * half).toFloat(),
            (cx + dx * half).toFloat(), (cy + dy * half).toFloat(),
            colors, if (hasStops) stops else null, Shader.TileMode.CLAMP
        )
    }

    /** Splits on the commas that stand outside parentheses. */
    internal fun splitArgs(s: String): List<String> {
        val out = ArrayList<String>()
        // Depth counts open parentheses, so "to right, rgba(0,0,0,.5), red" splits into three
        // pieces with rgba() kept whole.
        var depth = 0
        var start = 0
        s.forEachIndexed { i, c ->
            when (c) {
                '(' -> depth++
                ')' -> depth--
                ',' -> if (depth == 0) { out.add(s.substring(start, i).trim()); start = i + 1 }
            }
        }
        out.add(s.substring(start).trim())
        // Empty pieces are dropped, so a trailing comma or an empty list adds nothing.
        return out.filter { it.isNotEmpty() }
    }
}
