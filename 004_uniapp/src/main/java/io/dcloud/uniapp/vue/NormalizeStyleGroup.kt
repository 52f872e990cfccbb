/*
 * Merges one selector's style entries into a shared map of normalized styles, which is keyed by
 * selector. Repeated calls for the same selector write into the same inner map, so the order of
 * calls decides which values remain.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.Map
import io.dcloud.uts.indexOf
import io.dcloud.uts.slice

open class NormalizeStyleGroup: (Map<String, Any>, String) -> Unit {
    open lateinit var normalizedStyles: Map<String, Map<String, Any>>
    constructor(normalizedStyles: Map<String, Map<String, Any>>) {
        this.normalizedStyles = normalizedStyles
    }
    override fun invoke(value: Map<String, Any>, parentSelector: String) {
        val parentStyle = value
        // The inner map is created and stored on first use, so later calls for this selector find
        // it.
        var normalizedStyle = this.normalizedStyles.get(parentSelector)
        if (normalizedStyle == null) {
            normalizedStyle = Map()
            this.normalizedStyles[parentSelector] = normalizedStyle
        }
        // Keys prefixed with "!" take precedence over their plain counterparts
        parentStyle.forEach(fun(value: Any, name: String){
            if (name.indexOf("!") == 0) {
                normalizedStyle!!.set(name, value)
                // Drops the plain key so only the "!" form stays; e.g. "!color" removes an earlier
                // "color".
                normalizedStyle!!.delete(name.slice(1))
            } else {
                // A plain key is skipped once its "!" form exists, whether that form was set in
                // this call or an earlier one.
                if (!normalizedStyle!!.has("!" + name)) {
                    normalizedStyle!!.set(name, value)
                }
            }
        }
        )
    }
}
