/*
 * Passes both arguments to replacer and returns its result unchanged.
 */
package io.dcloud.uniapp.vue

internal object ReplacerFunctionRef : (Any, Any?) -> Any? {
    override fun invoke(p0: Any, p1: Any?): Any? {
        return replacer(p0, p1)
    }
}
