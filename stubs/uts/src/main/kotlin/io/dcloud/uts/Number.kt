// Stands in for the runtime library's JS number model: Number operators, Math, UTSNumber, parseInt/parseFloat
// and number-to-string helpers. Every number produced is normalised: integral and within Int -> Int, else Double.
package io.dcloud.uts

import java.math.BigDecimal
import java.math.RoundingMode

/** An integral value that fits in Int comes back as Int, anything else as Double (callers compare with ==). */
internal fun normalize(d: Double): Number {
    if (d % 1.0 == 0.0 && d >= Int.MIN_VALUE && d <= Int.MAX_VALUE) return d.toInt()
    return d
}

internal fun normalize(n: Number): Number = when (n) {
    is Int -> n
    is Short, is Byte -> n.toInt()
    is Long -> if (n >= Int.MIN_VALUE && n <= Int.MAX_VALUE) n.toInt() else n.toDouble()
    else -> normalize(n.toDouble())
}

private fun isIntegral(n: Number) = n is Int || n is Long || n is Short || n is Byte

operator fun Number.plus(other: Number): Number =
    if (isIntegral(this) && isIntegral(other)) normalize(this.toLong() + other.toLong())
    else normalize(this.toDouble() + other.toDouble())

/** JS concatenation: `size + "px"`. */
operator fun Number.plus(other: String): String = numberToString(this) + other

operator fun Number.minus(other: Number): Number =
    if (isIntegral(this) && isIntegral(other)) normalize(this.toLong() - other.toLong())
    else normalize(this.toDouble() - other.toDouble())

operator fun Number.times(other: Number): Number = normalize(this.toDouble() * other.toDouble())

operator fun Number.div(other: Number): Number = normalize(this.toDouble() / other.toDouble())

operator fun Number.rem(other: Number): Number = normalize(this.toDouble() % other.toDouble())

operator fun Number.compareTo(other: Number): Int = this.toDouble().compareTo(other.toDouble())

operator fun Number.inc(): Number = this + 1

operator fun Number.dec(): Number = this - 1

infix fun Number.and(other: Number): Number = this.toInt() and other.toInt()

/** JS `Number.prototype.toString(radix)`; other receivers give their plain string. */
fun Any.toString(radix: Number): String {
    if (this !is Number) return this.toString()
    val d = this.toDouble()
    val r = radix.toInt()
    if (r == 10 || d.isNaN() || d.isInfinite()) return numberToString(this)
    if (d % 1.0 == 0.0) return java.lang.Long.toString(d.toLong(), r)
    val sb = StringBuilder(java.lang.Long.toString(d.toLong(), r)).append('.')
    var frac = kotlin.math.abs(d % 1.0)
    var digits = 0
    while (frac > 0 && digits < 52) {
        frac *= r
        val digit = frac.toInt()
        sb.append(Character.forDigit(digit, r))
        frac -= digit
        digits++
    }
    return if (d < 0 && d > -1) "-$sb" else sb.toString()
}

/** JS `Number.prototype.toFixed`: rounds the exact binary value half up. */
fun Number.toFixed(digits: Number): String {
    val d = this.toDouble()
    if (d.isNaN() || d.isInfinite()) return numberToString(d)
    return BigDecimal(d).setScale(digits.toInt(), RoundingMode.HALF_UP).toPlainString()
}

/** JS `String(x)`: an integral number prints without ".0", null as "null". */
fun Any?.toString_number_nullable(): String = if (this is Number) numberToString(this) else this.toString()

/** JS number to string: 1.0 -> "1", 1e21 -> "1e+21", 1e-7 -> "1e-7". */
internal fun numberToString(n: Number): String {
    if (isIntegral(n)) return n.toString()
    val d = n.toDouble()
    if (d.isNaN()) return "NaN"
    if (d.isInfinite()) return if (d > 0) "Infinity" else "-Infinity"
    if (d == 0.0) return "0"
    val bd = BigDecimal(d.toString()).stripTrailingZeros()
    val abs = kotlin.math.abs(d)
    if (abs >= 1e-6 && abs < 1e21) return bd.toPlainString()
    val unscaled = bd.unscaledValue().abs().toString()
    val exp = unscaled.length - 1 - bd.scale()
    val mantissa = if (unscaled.length > 1) unscaled[0] + "." + unscaled.substring(1) else unscaled
    return (if (d < 0) "-" else "") + mantissa + "e" + (if (exp >= 0) "+" else "-") + kotlin.math.abs(exp)
}

val infinity: Number = Double.POSITIVE_INFINITY

/** JS parseInt: leading digits of the radix, NaN when there are none; radix 0 (the default) reads "0x" as hex. */
fun parseInt(string: String?, radix: Number = 0): Number {
    var s = (string ?: "null").trim()
    var sign = 1
    if (s.startsWith("-") || s.startsWith("+")) {
        if (s[0] == '-') sign = -1
        s = s.substring(1)
    }
    var r = radix.toDouble().let { if (it.isNaN()) 0 else it.toInt() }
    if ((r == 0 || r == 16) && (s.startsWith("0x") || s.startsWith("0X"))) {
        s = s.substring(2)
        r = 16
    }
    if (r == 0) r = 10
    if (r < 2 || r > 36) return Double.NaN
    var end = 0
    while (end < s.length && Character.digit(s[end], r) >= 0) end++
    if (end == 0) return Double.NaN
    val digits = s.substring(0, end)
    val value = if (end <= 12) java.lang.Long.parseLong(digits, r).toDouble() else java.math.BigInteger(digits, r).toDouble()
    return normalize(sign * value)
}

private val floatPrefix = Regex("^[+-]?(Infinity|(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?)")

/** JS parseFloat: the longest decimal prefix, NaN when there is none. */
fun parseFloat(string: String?): Number {
    val m = floatPrefix.find((string ?: "").trim()) ?: return Double.NaN
    return normalize(m.value.toDouble())
}

object Math {
    val PI: Number = kotlin.math.PI

    fun abs(x: Number): Number = normalize(kotlin.math.abs(x.toDouble()))

    fun max(vararg values: Number): Number {
        var result = Double.NEGATIVE_INFINITY
        for (v in values) {
            val d = v.toDouble()
            if (d.isNaN()) return Double.NaN
            if (d > result) result = d
        }
        return normalize(result)
    }

    fun min(vararg values: Number): Number {
        var result = Double.POSITIVE_INFINITY
        for (v in values) {
            val d = v.toDouble()
            if (d.isNaN()) return Double.NaN
            if (d < result) result = d
        }
        return normalize(result)
    }

    /** JS rounding: halves go up (floor(x + 0.5)). */
    fun round(x: Number): Number = normalize(kotlin.math.floor(x.toDouble() + 0.5))
}

object UTSNumber {
    /** Kept a Double box: callers compare it with == against Double values. */
    val POSITIVE_INFINITY: Number = Double.POSITIVE_INFINITY

    fun isInteger(value: Any?): Boolean {
        if (value !is Number) return false
        val d = value.toDouble()
        return !d.isInfinite() && !d.isNaN() && d % 1.0 == 0.0
    }
}

open class Date {
    companion object {
        /** Epoch milliseconds; a Long because it no longer fits in Int. */
        fun now(): Number = System.currentTimeMillis().let { if (it <= Int.MAX_VALUE) it.toInt() else it }
    }
}
