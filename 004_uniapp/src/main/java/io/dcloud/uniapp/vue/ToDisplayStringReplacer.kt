/*
 * Turns replacer into a shared two-argument callable that passes the key and value straight
 * through.
 */
package io.dcloud.uniapp.vue

open class ToDisplayStringReplacer: (Any, Any?) -> Any? {
    open override fun invoke(_key: Any, value: Any?): Any? {
        return replacer(_key, value)
    }
    companion object {
        val instance = ToDisplayStringReplacer()
    }
}
