// Stands in for the runtime library's JS string methods in extension form (`str.slice(1)`), with Number indices.
@file:JvmName("StringExtensionsKt")

package io.dcloud.uts

import java.util.Locale
import kotlin.text.indexOf as ktIndexOf
import kotlin.text.substring as ktSubstring

/** JS split on a literal separator; "" splits into characters. */
fun String.split(separator: String): UTSArray<String> = split(separator, Int.MAX_VALUE)

fun String.split(separator: String, limit: Number): UTSArray<String> {
    val max = limit.toLong() and 0xFFFFFFFFL
    val result = UTSArray<String>()
    if (max == 0L) return result
    if (separator.isEmpty()) {
        for (c in this) {
            if (result.size >= max) break
            result.add(c.toString())
        }
        return result
    }
    var from = 0
    while (result.size < max) {
        val at = this.ktIndexOf(separator, from)
        if (at < 0) {
            result.add(this.ktSubstring(from, this.length))
            break
        }
        result.add(this.ktSubstring(from, at))
        from = at + separator.length
    }
    return result
}

/** JS split on a regular expression: captured groups go into the result too. */
fun String.split(separator: UTSRegExp): UTSArray<String> {
    val result = UTSArray<String>()
    val m = separator.pattern.matcher(this)
    if (this.isEmpty()) {
        if (!m.lookingAt()) result.add(this)
        return result
    }
    var p = 0
    var q = 0
    while (q < this.length) {
        if (!m.find(q) || m.start() >= this.length) break
        val e = m.end()
        if (e == p) {
            q = m.start() + 1
            continue
        }
        result.add(this.ktSubstring(p, m.start()))
        @Suppress("UNCHECKED_CAST")
        for (g in 1..m.groupCount()) (result as UTSArray<String?>).add(m.group(g))
        p = e
        q = p
    }
    result.add(this.ktSubstring(p, this.length))
    return result
}

fun String.slice(start: Number): String = slice(start, this.length)

fun String.slice(start: Number, end: Number): String {
    val from = relativeIndex(start, this.length)
    val to = relativeIndex(end, this.length)
    return if (from >= to) "" else this.ktSubstring(from, to)
}

/** JS replace: the first match, or all of them with the g flag; `$&`, `$1`, `$$`... in the replacement. */
fun String.replace(regex: UTSRegExp, replacement: String): String =
    replaceMatches(this, regex) { m -> expandReplacement(m, this, replacement) }

/** JS replace with a function: it gets (match, groups..., offset, string), as many as it takes. */
fun String.replace(regex: UTSRegExp, replacer: Function<String>): String =
    replaceMatches(this, regex) { m ->
        val args = ArrayList<Any?>()
        for (g in 0..m.groupCount()) args.add(m.group(g))
        args.add(m.start())
        args.add(this)
        callFunction(replacer, args).toString()
    }

private fun replaceMatches(str: String, regex: UTSRegExp, replacement: (java.util.regex.Matcher) -> String): String {
    val m = regex.pattern.matcher(str)
    val sb = StringBuilder()
    var last = 0
    var from = 0
    while (from <= str.length && m.find(from)) {
        sb.append(str, last, m.start()).append(replacement(m))
        last = m.end()
        if (!regex.global) break
        from = if (m.end() == m.start()) m.end() + 1 else m.end()
    }
    if (regex.global) regex.lastIndex = 0
    sb.append(str, last, str.length)
    return sb.toString()
}

private fun expandReplacement(m: java.util.regex.Matcher, str: String, replacement: String): String {
    val sb = StringBuilder()
    var i = 0
    while (i < replacement.length) {
        val c = replacement[i]
        if (c != '$' || i + 1 >= replacement.length) {
            sb.append(c)
            i++
            continue
        }
        val n = replacement[i + 1]
        when {
            n == '$' -> { sb.append('$'); i += 2 }
            n == '&' -> { sb.append(m.group()); i += 2 }
            n == '`' -> { sb.append(str, 0, m.start()); i += 2 }
            n == '\'' -> { sb.append(str, m.end(), str.length); i += 2 }
            n.isDigit() -> {
                var g = n - '0'
                var len = 2
                if (i + 2 < replacement.length && replacement[i + 2].isDigit()) {
                    val two = g * 10 + (replacement[i + 2] - '0')
                    if (two in 1..m.groupCount()) { g = two; len = 3 }
                }
                if (g in 1..m.groupCount()) {
                    sb.append(m.group(g) ?: "")
                    i += len
                } else {
                    sb.append(c)
                    i++
                }
            }
            else -> { sb.append(c); i++ }
        }
    }
    return sb.toString()
}

fun String.toUpperCase(): String = this.uppercase(Locale.ROOT)

fun String.toLowerCase(): String = this.lowercase(Locale.ROOT)

fun String.indexOf(searchString: String): Number = this.ktIndexOf(searchString)

/** JS substring: indices clamped to [0, length] and swapped when start > end. */
fun String.substring(start: Number): String = substring(start, this.length)

fun String.substring(start: Number, end: Number): String {
    fun clamp(n: Number): Int = n.toDouble().let { if (it.isNaN()) 0 else it.coerceIn(0.0, this.length.toDouble()).toInt() }
    val a = clamp(start)
    val b = clamp(end)
    return this.ktSubstring(minOf(a, b), maxOf(a, b))
}

fun String.charAt(index: Number): String {
    val i = index.toDouble()
    return if (i >= 0 && i < this.length) this[i.toInt()].toString() else ""
}

fun String.includes(searchString: String): Boolean = this.contains(searchString)
