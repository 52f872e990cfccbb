/*
 * Gives a function that calls _uA with the stored children on every call.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts._uA

internal class HRenderChildrenArray(
    private val children: Any?,
) : () -> Any {
    override fun invoke(): Any = _uA(children)
}
