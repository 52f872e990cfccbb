/*
 * Constructs a UniNavigator around the supplied component instance, yielding a new navigator each
 * time.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.ComponentInternalInstance

val UniNavigatorFactory: (instance: ComponentInternalInstance, renderer: String?) -> UniNavigator = fun(instance: ComponentInternalInstance, renderer: String?): UniNavigator {
	return UniNavigator(instance)
}
