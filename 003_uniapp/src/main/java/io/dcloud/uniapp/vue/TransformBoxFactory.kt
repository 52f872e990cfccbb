/*
 * For a given property prefix, builds a splitter that expands a box shorthand into top, right,
 * bottom and left declarations. All four keep the original importance, raws and source.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts._uA
import io.dcloud.uts.split

internal object TransformBoxFactory : (String) -> (Declaration) -> UTSArray<Declaration> {
    override fun invoke(type: String): (decl: Declaration) -> UTSArray<Declaration> {
        return { decl: Declaration ->
            val value = decl.`value`
            val important = decl.`important`
            val raws = decl.`raws`
            val source = decl.`source`
            val resultSplit = value.`split`(UTSRegExp("""\s+""", ""))
            val resultSplitLength = resultSplit.`length`
            // Missing sides are filled as in CSS shorthand. One value applies to all sides. Two
            // values give vertical then horizontal. With three, left reuses the second value. For
            // example "1px 2px" becomes [1px, 2px, 1px, 2px] and "1px 2px 3px" becomes [1px, 2px,
            // 3px, 2px].
            if (resultSplitLength == 1) {
                resultSplit.`push`(resultSplit.get(0), resultSplit.get(0), resultSplit.get(0))
            } else if (resultSplitLength == 2) {
                resultSplit.`push`(resultSplit.get(0), resultSplit.get(1))
            } else if (resultSplitLength == 3) {
                resultSplit.`push`(resultSplit.get(1))
            }
            // Four or more values are used as they are, and only the first four are read.
            _uA(
                    createDecl(type + top(), resultSplit.get(0), important, raws, source),
                    createDecl(type + right(), resultSplit.get(1), important, raws, source),
                    createDecl(type + bottom(), resultSplit.get(2), important, raws, source),
                    createDecl(type + left(), resultSplit.get(3), important, raws, source)
                )
        }
    }
}
