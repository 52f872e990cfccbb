// Stands in for the runtime library's JS RegExp (UTSRegExp) and its exec result (RegExpExecArray).
package io.dcloud.uts

import java.util.regex.Matcher
import java.util.regex.Pattern

open class UTSRegExp(pattern: String, flags: String) {
    val source: String = pattern
    val flags: String = flags
    val global: Boolean = flags.contains('g')
    private val sticky: Boolean = flags.contains('y')

    /** Where exec/test of a global or sticky expression starts next, as in JS. */
    var lastIndex: Number = 0

    internal val pattern: Pattern = Pattern.compile(
        translate(pattern),
        (if (flags.contains('i')) Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE else 0) or
            (if (flags.contains('m')) Pattern.MULTILINE else 0) or
            (if (flags.contains('s')) Pattern.DOTALL else 0)
    )

    fun test(string: String): Boolean = exec(string) != null

    /** The first match from lastIndex (global/sticky) or from 0, or null. */
    fun exec(string: String): RegExpExecArray? {
        val start = if (global || sticky) lastIndex.toInt() else 0
        if (start > string.length) {
            lastIndex = 0
            return null
        }
        val m = pattern.matcher(string)
        if (!m.find(start) || (sticky && m.start() != start)) {
            if (global || sticky) lastIndex = 0
            return null
        }
        if (global || sticky) lastIndex = m.end()
        return RegExpExecArray(m, string)
    }

    companion object {
        /** JS syntax Java reads otherwise: `[^]` (any char) and an unescaped `[` inside a class. */
        private fun translate(source: String): String {
            val sb = StringBuilder()
            var inClass = false
            var i = 0
            while (i < source.length) {
                val c = source[i]
                when {
                    c == '\\' && i + 1 < source.length -> {
                        sb.append(c).append(source[i + 1])
                        i += 2
                        continue
                    }
                    !inClass && source.startsWith("[^]", i) -> {
                        sb.append("[\\s\\S]")
                        i += 3
                        continue
                    }
                    !inClass && c == '[' -> {
                        inClass = true
                        sb.append(c)
                        if (source.startsWith("^]", i + 1)) { sb.append("^\\]"); i += 3; continue }
                        if (source.startsWith("]", i + 1)) { sb.append("\\]"); i += 2; continue }
                    }
                    inClass && c == '[' -> sb.append("\\[")
                    inClass && c == ']' -> { inClass = false; sb.append(c) }
                    else -> sb.append(c)
                }
                i++
            }
            return sb.toString()
        }
    }
}

/** `[0]` the whole match, `[n]` group n (null when it took no part), with the match index and the input. */
class RegExpExecArray internal constructor(m: Matcher, val input: String) : UTSArray<String?>() {
    val index: Number = m.start()

    init {
        for (g in 0..m.groupCount()) add(m.group(g))
    }
}
