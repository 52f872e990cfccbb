/*
 * Builds a fresh set of teleport component options on every call, with name and props from
 * UniTeleport, new empty maps and no file entry.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray

open class TeleportOptions: () -> VueComponentOptions {
    override fun invoke(): VueComponentOptions {
        return VueComponentOptions(name = UniTeleport.name, `inheritAttrs` = true, `__isBuiltIn` = true, `__islocal` = "component", `components` = Map(), `props` = UniTeleport.props, `emits` = UTSArray(), `mixins` = Map(), `derived` = Map(), `options` = Map());
    }
    companion object {
        val instance = TeleportOptions()
    }
}
