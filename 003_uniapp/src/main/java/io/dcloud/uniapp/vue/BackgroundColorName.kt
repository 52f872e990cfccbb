/*
 * Returns the background color property name: hyphenated when __NODE_JS__ is true, camelCase
 * otherwise.
 */
package io.dcloud.uniapp.vue

internal object BackgroundColorName : () -> String {
    override fun invoke(): String {
        if (__NODE_JS__) {
            return "background-color"
        }
        return "backgroundColor"
    }
}
