/*
 * Creates a UniSwitch for the given component instance, and the renderer string plays no part.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.ComponentInternalInstance

internal object UniSwitchClassFactory: (ComponentInternalInstance, String?) -> UniSwitch {
    override operator fun invoke(instance: ComponentInternalInstance, renderer: String?): UniSwitch = UniSwitch(instance)
}
