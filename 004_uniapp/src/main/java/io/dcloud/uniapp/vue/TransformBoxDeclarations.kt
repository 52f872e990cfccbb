/*
 * Expands a box shorthand declaration into four per-side declarations. Each name joins the stored
 * type prefix with a suffix from top(), right(), bottom() or left(). Every result keeps the
 * original important flag, raws and source.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts.split
import io.dcloud.uts.utsArrayOf

open class TransformBoxDeclarations: (Declaration) -> UTSArray<Declaration> {
    open lateinit var type: String
    constructor(type: String) {
        this.type = type
    }
    override fun invoke(decl: Declaration): UTSArray<Declaration> {
        val value = decl.value
        val important = decl.important
        val raws = decl.raws
        val source = decl.source
        // Splits only on runs of whitespace; e.g. "1px 2px" gives two tokens, while any
        // comma-joined text stays in a single token.
        val splitResult = split(value, UTSRegExp("\\s+", ""))
        val length = splitResult.length
        // Expand the shorthand to four values: top, right, bottom, left
        if (length == 1) {
            // One value "4px" is copied to all four sides, giving 4px 4px 4px 4px.
            splitResult.push(splitResult[0], splitResult[0], splitResult[0])
        } else if (length == 2) {
            splitResult.push(splitResult[0], splitResult[1])
        } else if (length == 3) {
            // Three values "a b c" become a b c b, so the left side copies the right; two values
            // "a b" become a b a b.
            splitResult.push(splitResult[1])
        }
        // Only indices 0 to 3 are read, so any values past the fourth are dropped from the output.
        return utsArrayOf(
            createDecl(this.type + top(), splitResult[0], important, raws, source),
            createDecl(this.type + right(), splitResult[1], important, raws, source),
            createDecl(this.type + bottom(), splitResult[2], important, raws, source),
            createDecl(this.type + left(), splitResult[3], important, raws, source)
        )
    }
}
