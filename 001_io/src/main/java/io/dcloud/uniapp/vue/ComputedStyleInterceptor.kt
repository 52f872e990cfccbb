/*
 * Bundles watched style property names, their computed values as a map, and a filter flag.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray

open class ComputedStyleInterceptor (
    var properties: UTSArray<String>,
    var reactiveComputedStyle: Map<String, String>,
    var filterProperties: Boolean = true
)
