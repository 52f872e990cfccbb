/*
 * Expands a border shorthand declaration into width, style and color declarations. The value has
 * spaces around commas removed and is then split on whitespace. Each part is claimed by pattern,
 * or taken in order when any part starts with var(. Each of the three new declarations goes
 * through its own transform, and the results are joined in width, style, color order.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.replace
import io.dcloud.uts.split

internal object BorderDeclarationSplitter : (Declaration) -> UTSArray<Declaration> {
    override fun invoke(decl: Declaration): UTSArray<Declaration> {
        val prop = decl.prop
        val value = decl.value
        val important = decl.important
        val raws = decl.raws
        val source = decl.source
        // For example "1px solid rgb(1, 2, 3)" becomes ["1px", "solid", "rgb(1,2,3)"], so a color
        // with commas stays one token.
        var splitResult = value.replace(UTSRegExp("""\s*,\s*""", "g"), ",").split(UTSRegExp("""\s+""", ""))
        // values using var() are taken in order; otherwise each part is matched to width, style and color
        val result = if (splitResult.some { item: String -> item.startsWith("var(") }) {
            val tmp = splitResult
            // Emptying splitResult makes the leftover check below pass, so a var() value is never
            // returned unsplit.
            splitResult = UTSArray<String>()
            tmp
        } else {
            // The order matters. Width is claimed first, then style, and color then takes any
            // remaining token. Each match is spliced out so it cannot be claimed twice. For
            // example "red 2px" gives width 2px, no style and color red.
            _uA(
                UTSRegExp("""^[\d\.]+\S*|^(thin|medium|thick)$""", ""),
                UTSRegExp("""^(solid|dashed|dotted|none)$""", ""),
                UTSRegExp("""\S+""", "")
            ).map { item: UTSRegExp ->
                val index = splitResult.findIndex { str: String -> item.test(str) }
                if (index >= 0) {
                    splitResult.splice(index, 1).get(0)
                } else {
                    null
                }
            }
        }
        // A token left unclaimed, as in "1px solid red blue", keeps the original declaration
        // unchanged. An empty value skips this check and gets all defaults.
        if (splitResult.length > 0 && value != "") {
            return _uA<Declaration>(decl)
        }
        return transformBorderWidth(
            createDecl(prop + borderWidth(), (result[0])?.trim()?.toString() ?: "medium", important, raws, source)
        ).concat(
            transformBorderStyle(createDecl(prop + borderStyle(), (result[1])?.trim()?.toString() ?: "none", important, raws, source)),
            transformBorderColor(createDecl(prop + borderColor(), (result[2])?.trim()?.toString() ?: "#000000", important, raws, source))
        )
    }
}
