/*
 * Wraps the given component instance in a new UniForm, one object per call.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.ComponentInternalInstance

val UniFormFactory: (instance: ComponentInternalInstance, renderer: String?) -> UniForm = fun(instance: ComponentInternalInstance, renderer: String?): UniForm {
	return UniForm(instance)
}
