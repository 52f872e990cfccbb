/*
 * A predicate that is true when a value is reactive or shallow.
 */
package io.dcloud.uniapp.vue

internal object IsReactiveOrShallow : (Any?) -> Boolean {
    override fun invoke(s: Any?): Boolean {
        return isReactive(s) || isShallow(s)
    }
}
