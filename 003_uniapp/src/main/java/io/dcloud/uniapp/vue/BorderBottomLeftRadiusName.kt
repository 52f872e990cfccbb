/*
 * Returns the bottom-left border radius property name: hyphenated when __NODE_JS__3 is true,
 * camelCase otherwise.
 */
package io.dcloud.uniapp.vue

internal object BorderBottomLeftRadiusName : () -> String {
    override fun invoke(): String {
        if (__NODE_JS__3) {
            return "border-bottom-left-radius"
        }
        return "borderBottomLeftRadius"
    }
}
