/*
 * Returns the top-right border radius property name: hyphenated when __NODE_JS__3 is true,
 * camelCase otherwise.
 */
package io.dcloud.uniapp.vue

internal object BorderTopRightRadiusName : () -> String {
    override fun invoke(): String {
        if (__NODE_JS__3) {
            return "border-top-right-radius"
        }
        return "borderTopRightRadius"
    }
}
