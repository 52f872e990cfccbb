/*
 * Per-app settings with defaults: an empty global property map, no tag treated as native, and
 * errors printed to the console.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.Map
import io.dcloud.uts.console

/**
 * app config
 */
open class VueAppConfig {
    open var globalProperties: Map<String, Any?> = Map()
    open var isNativeTag: (tag: String) -> Boolean = { _ -> false }
    open var errorHandler: (err: Any?, instance: VueComponent?, info: String) -> Unit =
        { err, instance, info ->
            console.error(err)
        }
}
