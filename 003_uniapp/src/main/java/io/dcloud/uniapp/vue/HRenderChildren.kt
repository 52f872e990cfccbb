/*
 * Gives a function that returns the stored children and throws if they are null.
 */
package io.dcloud.uniapp.vue

internal class HRenderChildren(
    private val children: Any?,
) : () -> Any {
    override fun invoke(): Any = children!!
}
