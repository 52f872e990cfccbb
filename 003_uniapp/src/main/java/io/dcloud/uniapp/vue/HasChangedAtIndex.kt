/*
 * Tells whether a value differs from the element at the same index of the previous array held in
 * the shared ref.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.UTSArray
import io.dcloud.uniapp.vue.shared.hasChanged
import kotlin.jvm.internal.Ref

internal class HasChangedAtIndex(
    private val oldValue: Ref.ObjectRef<Any?>
) : (Any?, Number) -> Boolean {
    override fun invoke(v: Any?, i: Number): Boolean {
        return hasChanged(v, (oldValue.element as UTSArray<Any>).get(i))
    }
}
