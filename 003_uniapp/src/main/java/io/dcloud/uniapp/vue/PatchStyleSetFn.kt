/*
 * Records a style value in the batched map and mirrors it into the style map, when one is given.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.Map

internal open class PatchStyleSetFn(private val batchedStyles: Map<String, Any?>, private val style: Map<String, Any?>?): (Any, String) -> Unit {
    override fun invoke(value: Any, key: String) {
        batchedStyles.set(key, value)
        style?.set(key, value)
    }
}
