/*
 * Merges one style entry into a map that is shared through a Ref, letting "!"-prefixed keys win
 * over their plain names; the Ref must already hold a map, or the !! calls throw.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.Map
import io.dcloud.uts.indexOf
import io.dcloud.uts.slice
import kotlin.jvm.internal.Ref

internal class NormalizeStyleEntryAction(
    private val normalizedStyle: Ref.ObjectRef<Map<String, Any>?>
) : (Any, String) -> Unit {
    override fun invoke(value: Any, key: String) {
        // a "!"-prefixed key replaces its plain counterpart and is never overwritten by it
        if (indexOf(key, "!") == 0) {
            normalizedStyle.element!!.set(key, value)
            // slice(key, 1) drops the leading "!", so for example "!color" removes any existing
            // "color".
            normalizedStyle.element!!.delete(slice(key, 1))
        } else {
            if (!normalizedStyle.element!!.has("!$key")) {
                normalizedStyle.element!!.set(key, value)
            }
        }
    }
}
