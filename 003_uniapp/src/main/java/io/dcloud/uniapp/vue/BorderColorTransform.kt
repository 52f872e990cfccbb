/*
 * Splits a border color declaration into four per-side declarations, each keeping the original
 * important flag, raws and source. The value is split into a list of up to four entries. Missing
 * entries are filled in the standard top, right, bottom, left order, so each side gets its own
 * value.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.vue.shared.capitalize
import io.dcloud.uniapp.vue.shared.hyphenate
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts._uA
import io.dcloud.uts.minus
import io.dcloud.uts.replace
import io.dcloud.uts.split

object BorderColorTransform: (Declaration) -> UTSArray<Declaration> {
    override fun invoke(decl: Declaration): UTSArray<Declaration> {
        val prop = decl.prop
        val value = decl.value
        val important = decl.important
        val raws = decl.raws
        val source = decl.source
        val _property_split = hyphenate(prop).split("-")
        // For borderColor, hyphenate gives border-color, so the suffix is color. It becomes Color
        // unless __NODE_JS__1 is set, and it is appended to each side prefix.
        var property = _property_split[_property_split.length - 1]
        if (!__NODE_JS__1) {
            property = capitalize(property)
        }
        // Spaces around commas are removed before splitting on whitespace, so a value like rgb(1,
        // 2, 3) stays a single token.
        var values = value.replace(UTSRegExp("\\s*,\\s*", "g"), ",").split(UTSRegExp("\\s+", ""))
        // Fill the missing sides the same way the CSS shorthand does
        when (values.length) {
            1 -> {
                // A three-part name such as border-top-color already names one side, so its single
                // value is returned unchanged.
                if (_property_split.length == 3) {
                    return _uA(decl)
                }
                values.push(
                    *arrayOf(
                        values[0],
                        values[0],
                        values[0]
                    )
                )
            }
            // [a, b] becomes [a, b, a, b]: bottom repeats top and left repeats right.
            2 -> {
                values.push(
                    *arrayOf(
                        values[0],
                        values[1]
                    )
                )
            }
            // [a, b, c] becomes [a, b, c, b], so left repeats right.
            3 -> {
                values.push(
                    *arrayOf(
                        values[1]
                    )
                )
            }
        }
        return _uA(
            createDecl(borderTop() + property, values[0], important, raws, source),
            createDecl(borderRight() + property, values[1], important, raws, source),
            createDecl(borderBottom() + property, values[2], important, raws, source),
            createDecl(borderLeft() + property, values[3], important, raws, source),
        )
    }
}
