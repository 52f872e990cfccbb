/*
 * Builds a fresh set of keep-alive component options on every call, with name and props from
 * UniKeepAlive, KeepAliveRender as the file entry, and new empty maps and an empty emits array.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray

open class KeepAliveOptions: () -> VueComponentOptions {
    override fun invoke(): VueComponentOptions {
        return VueComponentOptions(name = UniKeepAlive.name, `inheritAttrs` = true, `__isBuiltIn` = true, `__islocal` = "component", `components` = Map(), `props` = UniKeepAlive.props, `emits` = UTSArray(), `mixins` = Map(), `derived` = Map(), `options` = Map(), `__file` = KeepAliveRender);
    }
    companion object {
        val instance = KeepAliveOptions()
    }
}
