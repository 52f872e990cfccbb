/*
 * Returns the same stored vnode array on every call, not a copy.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.UTSArray

internal class NormalizedSlotsGetter(
    private val normalized: UTSArray<VNode>,
) : () -> UTSArray<VNode> {
    override fun invoke(): UTSArray<VNode> = normalized
}
