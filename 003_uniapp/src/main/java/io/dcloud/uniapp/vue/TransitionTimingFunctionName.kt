/*
 * Gives the transition-timing-function name: hyphenated when __NODE_JS__5 is set, otherwise
 * camelCase.
 */
package io.dcloud.uniapp.vue

object TransitionTimingFunctionName: () -> String {
    override fun invoke(): String {
        if (__NODE_JS__5) {
            return "transition-timing-function"
        }
        return "transitionTimingFunction"
    }
}
