/*
 * Makes a callback that adds each non-internal key to deleteKeys if that key is missing from the
 * map the ref holds at call time.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import kotlin.jvm.internal.Ref

fun updateSlotsKeyCollector(deletionComparisonTarget: Ref.ObjectRef<Map<String, Any?>>, deleteKeys: UTSArray<String>): (Any?, String) -> Unit = { value, key ->
    if (!isInternalKey(key) && !deletionComparisonTarget.element.containsKey(key)) {
        deleteKeys.push(key);
    }
}
