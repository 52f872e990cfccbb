/*
 * Gives the transition-delay name: hyphenated when __NODE_JS__5 is set, otherwise camelCase.
 */
package io.dcloud.uniapp.vue

object TransitionDelayName: () -> String {
    override fun invoke(): String {
        if (__NODE_JS__5) {
            return "transition-delay"
        }
        return "transitionDelay"
    }
}
