/*
 * Gives the transition-property name: hyphenated when __NODE_JS__5 is set, otherwise camelCase.
 */
package io.dcloud.uniapp.vue

object TransitionPropertyName: () -> String {
    override fun invoke(): String {
        if (__NODE_JS__5) {
            return "transition-property"
        }
        return "transitionProperty"
    }
}
