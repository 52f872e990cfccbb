/*
 * Builds the component options for UniKeepAlive from its name and props, with new empty maps and
 * an empty array in the other slots, and KeepAliveSetupLambda as the final argument, which routes
 * to keepAliveSetup.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray

internal object KeepAliveOptionsFactory : () -> VueComponentOptions {
    override fun invoke(): VueComponentOptions {
        return VueComponentOptions(
            UniKeepAlive.name,
            true,
            null,
            true,
            "component",
            Map(),
            UniKeepAlive.props,
            UTSArray(),
            Map(),
            Map(),
            Map(),
            KeepAliveSetupLambda
        )
    }
}
