/*
 * Splits a border radius declaration into four per-corner declarations, in the order top-left,
 * top-right, bottom-right, bottom-left. Each one keeps the original important flag, raws and
 * source. A list of two or three values is padded to four, the same way the shorthand fills
 * missing corners.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts._uA
import io.dcloud.uts.includes
import io.dcloud.uts.split

object BorderRadiusTransform: (Declaration) -> UTSArray<Declaration> {
    override fun invoke(decl: Declaration): UTSArray<Declaration> {
        val value = decl.value
        val important = decl.important
        val raws = decl.raws
        val source = decl.source
        var values = value.split(UTSRegExp("\\s+", ""))
        // A slash separates horizontal from vertical radii, which this split does not handle, so
        // the declaration is kept whole.
        if (value.includes("/")) {
            return _uA(decl)
        }
        // Fill the missing corners the same way the CSS shorthand does
        when (values.length) {
            // A single value applies to every corner already and needs no split.
            1 -> {
                return _uA(decl)
            }
            // [a, b] becomes [a, b, a, b], so bottom-right matches top-left and bottom-left
            // matches top-right.
            2 -> {
                values.push(
                    *arrayOf(
                        values[0],
                        values[1]
                    )
                )
            }
            3 -> {
                values.push(
                    *arrayOf(
                        values[1]
                    )
                )
            }
        }
        return _uA(
            createDecl(borderTopLeftRadius(), values[0], important, raws, source),
            createDecl(borderTopRightRadius(), values[1], important, raws, source),
            createDecl(borderBottomRightRadius(), values[2], important, raws, source),
            createDecl(borderBottomLeftRadius(), values[3], important, raws, source),
        )
    }
}
