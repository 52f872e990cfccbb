/*
 * Returns the color suffix: hyphenated under __NODE_JS__2, otherwise capitalized for camelCase
 * joining.
 */
package io.dcloud.uniapp.vue

internal object BorderColorSuffix : () -> String {
    override fun invoke(): String {
        if (__NODE_JS__2) {
            return "-color"
        }
        return "Color"
    }
}
