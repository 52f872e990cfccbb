/*
 * Creates a UniPickerView for the supplied component instance, returning a newly constructed view
 * on every call.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.ComponentInternalInstance

val UniPickerViewFactory: (instance: ComponentInternalInstance, renderer: String?) -> UniPickerView = fun(instance: ComponentInternalInstance, renderer: String?): UniPickerView {
	return UniPickerView(instance)
}
