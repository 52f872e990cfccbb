package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.shared.camelize
import io.dcloud.uts.toString

// Maps an attribute name to the string value of the matching prop, or null if there is no such prop
internal class UniNavigatorPropLookup(private val navigator: UniNavigator) : (String) -> String? {
    override operator fun invoke(key: String): String? {
        // Kebab-case attribute names map to camelCase prop keys, e.g. hover-class becomes
        // hoverClass.
        val name = camelize(key)
        if (navigator.`$props`.has(name)) {
            val value = navigator.`$props`[name]
            // A known prop holding null gives an empty string, not null.
            return if (value == null) {
                ""
            } else {
                value.toString(10)
            }
        }
        return null
    }
}
