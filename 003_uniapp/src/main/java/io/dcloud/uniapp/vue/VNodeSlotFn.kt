/*
 * Slot function that returns the same prebuilt vnode array on every call.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.UTSArray

internal open class VNodeSlotFn(private val normalized: UTSArray<VNode>): () -> UTSArray<VNode> {
    override fun invoke(): UTSArray<VNode> {
        return normalized
    }
}
