/*
 * Returns the bottom suffix: hyphenated under __NODE_JS__4, otherwise capitalized for camelCase
 * joining.
 */
package io.dcloud.uniapp.vue

internal object BottomSuffix : () -> String {
    override fun invoke(): String {
        if (__NODE_JS__4) {
            return "-bottom"
        }
        return "Bottom"
    }
}
