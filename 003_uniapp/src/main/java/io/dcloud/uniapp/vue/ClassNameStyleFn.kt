/*
 * Merges one style declaration into the shared weights and styles maps, keeping for each key the
 * value with the highest weight.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.Map
import io.dcloud.uts.slice

internal open class ClassNameStyleFn(private val weights: Map<String, Int>, private val classWeight: Int, private val styles: Map<String, Any?>): (Any, String) -> Unit {
    override fun invoke(value: Any, reassignedKey: String) {
        var key = reassignedKey
        // a leading "!" marks an important declaration
        val isImportant = key.indexOf("!") == 0
        if (isImportant) {
            key = key.slice(1)
        }
        val oldWeight = weights.get(key) ?: 0
        val weight = classWeight + (if (isImportant) WEIGHT_IMPORTANT else 0)
        // Ties go to the later call, so an equal weight overwrites; a key not yet seen counts as
        // weight 0.
        if (weight >= oldWeight) {
            weights[key] = weight
            styles[key] = value
        }
    }
}
