/*
 * Creates a UniRadioGroup around the supplied component instance, producing a distinct group
 * object each call.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.ComponentInternalInstance

val UniRadioGroupFactory: (instance: ComponentInternalInstance, renderer: String?) -> UniRadioGroup = fun(instance: ComponentInternalInstance, renderer: String?): UniRadioGroup {
	return UniRadioGroup(instance)
}
