/*
 * Returns "-right" or "Right", chosen by the __NODE_JS__4 flag.
 */
package io.dcloud.uniapp.vue

internal open class RightSuffixFn : () -> String {
    override fun invoke(): String {
        return if (__NODE_JS__4) "-right" else "Right"
    }
}
