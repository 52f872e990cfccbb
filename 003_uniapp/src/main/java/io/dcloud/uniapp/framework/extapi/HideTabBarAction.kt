/*
 * Hides the tab bar with the caller's animation option. The executor is rejected when no tab bar
 * exists and is otherwise resolved with null.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.extapi.ApiExecutor
import io.dcloud.uniapp.framework.tabBar
import io.dcloud.uniapp.runtime.UniTabsElement
import io.dcloud.uts.Map
import io.dcloud.uts._uA

object HideTabBarAction : (HideTabBarOptions?, ApiExecutor) -> Unit {
	override fun invoke(options: HideTabBarOptions?, res: ApiExecutor) {
		val tabBar: UniTabsElement? = tabBar
		if (tabBar == null) {
			res.reject(SetTabBarFailImpl("tabBar is not exist"))
			return
		}
		// When options is null, the animation entry is null.
		tabBar.hideTabBar(Map(_uA(_uA("animation", options?.animation))))
		res.resolve(null)
		return
	}
}
