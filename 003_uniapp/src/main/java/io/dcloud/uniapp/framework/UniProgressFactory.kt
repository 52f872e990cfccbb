/*
 * Wraps the given component instance in a new UniProgress on each call.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.ComponentInternalInstance

val UniProgressFactory: (instance: ComponentInternalInstance, renderer: String?) -> UniProgress = fun(instance: ComponentInternalInstance, renderer: String?): UniProgress {
	return UniProgress(instance)
}
