/*
 * Builds the component options for UniTeleport from its name and props, with new empty maps and an
 * empty array elsewhere; unlike the keep-alive options, it passes no twelfth argument.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray

internal object TeleportOptionsFactory : () -> VueComponentOptions {
    override fun invoke(): VueComponentOptions {
        return VueComponentOptions(
            UniTeleport.name,
            true,
            null,
            true,
            "component",
            Map(),
            UniTeleport.props,
            UTSArray(),
            Map(),
            Map(),
            Map()
        )
    }
}
