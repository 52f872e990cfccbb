/*
 * Answers true when the component name matches the include pattern.
 */
package io.dcloud.uniapp.vue

internal class IncludeMatcher(
    private val include: Any?,
) : (String) -> Boolean {
    override fun invoke(name: String): Boolean = matches(include, name)
}
