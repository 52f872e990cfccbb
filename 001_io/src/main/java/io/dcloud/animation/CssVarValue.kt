/*
 * Splits a CSS value string into space-separated tokens, each either a literal word or a var(name,
 * fallback) reference, and later resolves the references through a CustomVarStack into a computed
 * style map. parseVarList returns null when there is nothing to resolve, and applyVarStyle
 * rebuilds the final value from a list it did return. Literal tokens keep their text in name; var
 * tokens keep the custom property name and optional fallback text.
 */
package io.dcloud.animation

import io.dcloud.uts.Map
import kotlin.text.regionMatches

class CssVarValue {
    var name: String = ""
    /**
     * Trimmed text after the first comma inside var(); stays null when there is no comma.
     */
    var fallback: String? = null
    var isVar: Boolean = false

    companion object Parser {

        /**
         * A single token is looked up as a var whatever its isVar, and the lookup result is stored
         * as is. Longer lists are rebuilt with single spaces: [1px, solid, var(--c)] with --c
         * resolving to red gives "1px solid red". Any unresolved var returns early and leaves
         * computedStyle[key] untouched.
         */
        fun applyVarStyle(
            key: String,
            value: ArrayList<CssVarValue>,
            computedStyle: Map<String, Any?>,
            context: CustomVarStack
        ) {
            if (value.size == 1) {
                val item = context.lookupVar(value[0].name, value[0].fallback)
                if (item != null) {
                    computedStyle[key] = item
                } else {
                    return
                }
            } else {
                val strings = StringBuilder()
                var i = 0
                while (i < value.size) {
                    if (i != 0) {
                        strings.append(" ")
                    }
                    if (value[i].isVar) {
                        val resolved = context.lookupVar(value[i].name, value[i].fallback)
                        if (resolved == null) {
                            return
                        }
                        strings.append(resolved)
                    } else {
                        strings.append(value[i].name)
                    }
                    i++
                }
                computedStyle[key] = strings.toString()
            }
        }

        fun parseVarList(input: String): ArrayList<CssVarValue>? {
            // Inputs under 8 characters return null without being parsed.
            if (input.count() < 8) {
                return null
            }
            val result: ArrayList<CssVarValue> = ArrayList<CssVarValue>()
            var i = 0
            val count = input.count()
            var hasVar = false

            while (i < count) {
                // var( is recognised only at the start of a token, so text such as a,var(--x)
                // stays one literal.
                if (input.regionMatches(i, "var(", 0, 4)) {
                    i += 4
                    var end = i
                    // The name ends at the first ',' or ')'. The fallback then runs up to the
                    // matching ')', so nested parentheses stay inside the fallback.
                    while (end < count && input[end] != ',' && input[end] != ')') end++

                    val v = CssVarValue()
                    v.isVar = true
                    v.name = input.substring(i, end).trim()
                    result.add(v)

                    if (end < count && input[end] == ',') {
                        end++
                        val fbStart = end
                        var depth = 0
                        // Depth tracking: for var(--a, calc(1px + 2px)) the inner ')' brings depth
                        // back to 0 and the loop stops at the outer one, giving the fallback
                        // calc(1px + 2px). An unclosed var( runs to the end of input.
                        while (end < count && (input[end] != ')' || depth > 0)) {
                            if (input[end] == '(') depth++ else if (input[end] == ')') depth--
                            end++
                        }
                        v.fallback = input.substring(fbStart, end).trim()
                    }
                    if (end < count && input[end] == ')') {
                        end++
                    }
                    hasVar = true
                    i = end
                } else {
                    // 普通文字：读到空格或结尾
                    var end = i
                    // Literals split on spaces only, so calc(1px + 2px) outside a var becomes
                    // three tokens, which applyVarStyle rejoins with single spaces.
                    while (end < count && input[end] != ' ') end++
                    val t = CssVarValue()
                    t.isVar = false
                    t.name = input.substring(i, end).trim()
                    result.add(t)
                    i = end
                }

                // 跳过空格
                while (i < count && input[i] == ' ') i++
            }

            // A lone var naming one of these reserved variables returns null even when it has a
            // fallback. Only the length and the text from index 2 are compared, e.g.
            // --status-bar-height is 2 + 17 = 19 characters. The same name next to other tokens is
            // kept.
            if (hasVar && result.size == 1) {
                val item = result[0].name
                if (item.count() == 25 && item.regionMatches(2, "uni-safe-area-inset-top", 0, 23)
                    || (item.count() == 28 && item.regionMatches(
                        2,
                        "uni-safe-area-inset-bottom",
                        0,
                        26
                    )) || (item.count() == 26 && item.regionMatches(
                        2,
                        "uni-safe-area-inset-left",
                        0,
                        24
                    )) || (item.count() == 27 && item.regionMatches(
                        2,
                        "uni-safe-area-inset-right",
                        0,
                        25
                    )) || (item.count() == 19 && item.regionMatches(
                        2,
                        "status-bar-height",
                        0,
                        17
                    )) || (item.count() == 12 && item.regionMatches(
                        2,
                        "window-top",
                        0,
                        10
                    )) || (item.count() == 15 && item.regionMatches(
                        2,
                        "window-bottom",
                        0,
                        13
                    ))
                ) return null
            }
            return if (hasVar) result else null
        }
    }
}
