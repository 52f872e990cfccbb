/*
 * Expands a border color shorthand declaration into four per-side declarations. Each copy keeps
 * the original important flag, raws and source.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.vue.shared.capitalize
import io.dcloud.uniapp.vue.shared.hyphenate
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts.minus
import io.dcloud.uts.replace
import io.dcloud.uts.split
import io.dcloud.uts.utsArrayOf

open class TransformBorderColor: (Declaration) -> UTSArray<Declaration> {
    override fun invoke(decl: Declaration): UTSArray<Declaration> {
        val prop = decl.prop
        val value = decl.value
        val important = decl.important
        val raws = decl.raws
        val source = decl.source
        // The last hyphen segment of the prop becomes the suffix; e.g. "borderColor" hyphenates to
        // "border-color" and gives "color".
        val _property_split = split(hyphenate(prop), "-")
        var property = _property_split[_property_split.length - 1]
        // The segment is capitalized unless __NODE_JS__1 is set, so "color" becomes "Color" and
        // can be joined onto the side prefixes.
        if (!__NODE_JS__1) {
            property = capitalize(property)
        }
        // Spaces around commas are removed first, so "rgb(1, 2, 3) red" splits on whitespace into
        // two tokens and not five.
        val splitResult = split(replace(value, UTSRegExp("\\s*,\\s*", "g"), ","), UTSRegExp("\\s+", ""))
        val length = splitResult.length
        // Expand the shorthand to four values: top, right, bottom, left
        if (length == 1) {
            // A single value on a three-part prop such as one that hyphenates to
            // "border-top-color" already names a side, so the declaration is returned unchanged.
            if (_property_split.length === 3) {
                return utsArrayOf(decl)
            }
            splitResult.push(splitResult[0], splitResult[0], splitResult[0])
        } else if (length == 2) {
            // Two values "red blue" become red blue red blue; three values "a b c" become a b c b,
            // so left copies right.
            splitResult.push(splitResult[0], splitResult[1])
        } else if (length == 3) {
            splitResult.push(splitResult[1])
        }
        // Each name joins a side prefix from borderTop() and the matching side functions with the
        // suffix; tokens beyond the fourth are never read.
        val borderTopDecl = createDecl(borderTop() + property, splitResult[0], important, raws, source)
        val borderRightDecl = createDecl(borderRight() + property, splitResult[1], important, raws, source)
        val borderBottomDecl = createDecl(borderBottom() + property, splitResult[2], important, raws, source)
        val borderLeftDecl = createDecl(borderLeft() + property, splitResult[3], important, raws, source)
        return utsArrayOf(borderTopDecl, borderRightDecl, borderBottomDecl, borderLeftDecl)
    }
    companion object {
        val instance = TransformBorderColor()
    }
}
