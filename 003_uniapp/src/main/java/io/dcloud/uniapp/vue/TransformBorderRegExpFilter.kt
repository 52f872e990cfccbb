/*
 * A predicate that reports whether the captured regular expression matches the given string.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.UTSRegExp

internal class TransformBorderRegExpFilter(
    private val item: UTSRegExp
) : (String) -> Boolean {
    override fun invoke(str: String): Boolean {
        return item.test(str)
    }
}
