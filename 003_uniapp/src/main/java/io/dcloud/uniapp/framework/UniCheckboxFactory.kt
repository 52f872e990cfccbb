/*
 * Creates a UniCheckbox bound to the given component instance, returning a new object on every
 * call.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.ComponentInternalInstance

val UniCheckboxFactory: (instance: ComponentInternalInstance, renderer: String?) -> UniCheckbox = fun(instance: ComponentInternalInstance, renderer: String?): UniCheckbox {
	return UniCheckbox(instance)
}
