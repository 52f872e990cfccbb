/*
 * Creates a UniPickerViewColumn tied to the given component instance, with a separate column
 * object for each call.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.ComponentInternalInstance

val UniPickerViewColumnFactory: (instance: ComponentInternalInstance, renderer: String?) -> UniPickerViewColumn = fun(instance: ComponentInternalInstance, renderer: String?): UniPickerViewColumn {
	return UniPickerViewColumn(instance)
}
