/*
 * A Set filled from an optional array (empty when null) that also carries two Number fields, w and
 * n, both starting at 0.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.Set
import io.dcloud.uts.UTSArray
import io.dcloud.uts.utsArrayOf

open class TrackedMarkers<T>: Set<T> {
    var w: Number = 0

    var n: Number = 0

    constructor(args: UTSArray<T>? = null) : super(args ?: utsArrayOf()) {
    }
}
