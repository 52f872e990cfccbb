/*
 * Gives the left suffix: -left when __NODE_JS__4 is true, else Left.
 */
package io.dcloud.uniapp.vue

internal object LeftSuffix : () -> String {
    override fun invoke(): String = if (__NODE_JS__4) {
        "-left"
    } else {
        "Left"
    }
}
