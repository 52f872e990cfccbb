/*
 * Returns the background image property name: hyphenated when __NODE_JS__ is true, camelCase
 * otherwise.
 */
package io.dcloud.uniapp.vue

internal object BackgroundImageName : () -> String {
    override fun invoke(): String {
        if (__NODE_JS__) {
            return "background-image"
        }
        return "backgroundImage"
    }
}
