/*
 * Returns the style suffix: hyphenated under __NODE_JS__2, otherwise capitalized for camelCase
 * joining.
 */
package io.dcloud.uniapp.vue

internal object BorderStyleSuffix : () -> String {
    override fun invoke(): String {
        if (__NODE_JS__2) {
            return "-style"
        }
        return "Style"
    }
}
