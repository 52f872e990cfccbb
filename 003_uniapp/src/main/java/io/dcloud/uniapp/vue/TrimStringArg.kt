/*
 * Trims string values and returns every other value, null included, unchanged.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.vue.shared.isString

internal object TrimStringArg : (Any?) -> Any? {
    override fun invoke(a: Any?): Any? {
        return if (isString(a)) (a as String).trim() else a
    }
}
