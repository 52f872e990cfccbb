/*
 * A callable that writes an item into a Java array at an index through reflection.
 */
package io.dcloud.uniapp.vue.shared

internal class TypedArraySetter(private val typedArray: Any) : (Any?, Number) -> Unit {
    override fun invoke(item: Any?, index: Number) {
        java.lang.reflect.Array.set(typedArray, index.toInt(), item)
    }
}
