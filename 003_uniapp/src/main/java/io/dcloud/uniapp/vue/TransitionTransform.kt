/*
 * Splits a single transition value into separate property, duration, timing-function and delay
 * declarations. Each one keeps the original important flag, raws and source. One of two regular
 * expressions is chosen by whether the value holds cubic-bezier. Its four optional capture groups
 * map in order to the four longhands. Only groups that matched produce a declaration, so the
 * result can hold zero to four entries.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.RegExpExecArray
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts._uA
import io.dcloud.uts.includes

object TransitionTransform: (Declaration) -> UTSArray<Declaration> {
    override fun invoke(decl: Declaration): UTSArray<Declaration> {
        val value = decl.value
        val important = decl.important
        val raws = decl.raws
        val source = decl.source
        val result : UTSArray<Declaration> = _uA()
        var matched : RegExpExecArray? = null
        // cubic-bezier(...) contains spaces, so it needs the extra alternative in group 3 to be
        // captured whole. For example, opacity 0.3s ease 1s yields opacity, 0.3s, ease and 1s.
        if (decl.value.includes("cubic-bezier")) {
            val CHUNK_REGEXP = UTSRegExp("^(\\S*)?\\s*(\\d*\\.?\\d+(?:ms|s)?)?\\s*((?:\\S*)|cubic-bezier\\(.*\\))?\\s*(\\d*\\.?\\d+(?:ms|s)?)?$", "")
            matched = CHUNK_REGEXP.exec(value)
        } else {
            val CHUNK_REGEXP2 = UTSRegExp("^(\\S*)?\\s*(\\d*\\.?\\d+(?:ms|s)?)?\\s*(\\S*)?\\s*(\\d*\\.?\\d+(?:ms|s)?)?$", "")
            matched = CHUNK_REGEXP2.exec(value)
        }
        // If the value does not fit the pattern, the empty array is returned and the declaration
        // produces no output.
        if (matched == null) {
            return result
        }
        // A group that took no part in the match is null and adds no declaration.
        if (matched[1] != null) {
            result.push(
                *arrayOf(
                    createDecl(transitionProperty(), matched[1]!!, important, raws, source)
                )
            )
        }
        if (matched[2] != null) {
            result.push(
                *arrayOf(
                    createDecl(transitionDuration(), matched[2]!!, important, raws, source)
                )
            )
        }
        if (matched[3] != null) {
            result.push(
                *arrayOf(
                    createDecl(transitionTimingFunction(), matched[3]!!, important, raws, source)
                )
            )
        }
        if (matched[4] != null) {
            result.push(
                *arrayOf(
                    createDecl(transitionDelay(), matched[4]!!, important, raws, source)
                )
            )
        }
        return result
    }
}
