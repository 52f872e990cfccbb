/*
 * Creates a UniCheckboxGroup for the given component instance; each call constructs a fresh group
 * object.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.ComponentInternalInstance

val UniCheckboxGroupFactory: (instance: ComponentInternalInstance, renderer: String?) -> UniCheckboxGroup = fun(instance: ComponentInternalInstance, renderer: String?): UniCheckboxGroup {
	return UniCheckboxGroup(instance)
}
