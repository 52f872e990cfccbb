/*
 * Answers true only when the component name does not match the exclude pattern.
 */
package io.dcloud.uniapp.vue

internal class ExcludeMatcher(
    private val exclude: Any?,
) : (String) -> Boolean {
    override fun invoke(name: String): Boolean = !matches(exclude, name)
}
