/*
 * Returns "-top" or "Top", chosen by the __NODE_JS__4 flag.
 */
package io.dcloud.uniapp.vue

internal open class TopSuffixFn : () -> String {
    override fun invoke(): String {
        return if (__NODE_JS__4) "-top" else "Top"
    }
}
