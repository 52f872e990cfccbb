/*
 * Builds a new UniRadio bound to the given component instance on every call.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.ComponentInternalInstance

val UniRadioFactory: (instance: ComponentInternalInstance, renderer: String?) -> UniRadio = fun(instance: ComponentInternalInstance, renderer: String?): UniRadio {
	return UniRadio(instance)
}
