/*
 * Set of effects with two numeric markers, w and n, starting at 0.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.Set
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA

open class TrackedMarkers<T>(args: UTSArray<T>? = null) : Set<T>(args ?: _uA()) {
    var w: Number = 0
    var n: Number = 0
}
