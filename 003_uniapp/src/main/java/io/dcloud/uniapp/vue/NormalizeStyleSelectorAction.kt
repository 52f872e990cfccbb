/*
 * Merges one selector's style map into the shared per-selector result, so that repeated selectors
 * accumulate into a single map; each entry then goes through NormalizeStyleEntryAction.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.Map
import kotlin.jvm.internal.Ref

internal class NormalizeStyleSelectorAction(
    private val normalizedStyles: Ref.ObjectRef<Map<String, Map<String, Any>>?>
) : (Map<String, Any>, String) -> Unit {
    override fun invoke(value: Map<String, Any>, key: String) {
        val parentStyle = value
        val normalizedStyle = Ref.ObjectRef<Map<String, Any>?>()
        normalizedStyle.element = normalizedStyles.element!!.get(key)
        if (normalizedStyle.element == null) {
            normalizedStyle.element = Map<String, Any>()
            // The new map is stored before the merge, so later calls with the same key find this
            // map and extend it.
            normalizedStyles.element!!.set(key, normalizedStyle.element!!)
        }
        // Every entry is written through the Ref into the very map held in normalizedStyles.
        parentStyle.forEach(NormalizeStyleEntryAction(normalizedStyle))
    }
}
