/*
 * Hides the red dot on the tab bar item at options.index. The executor is rejected when no tab bar
 * exists and is otherwise resolved with null once the request has been passed on.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.extapi.ApiExecutor
import io.dcloud.uniapp.framework.tabBar
import io.dcloud.uniapp.runtime.UniTabsElement
import io.dcloud.uts.Map
import io.dcloud.uts._uA

object HideTabBarRedDotAction : (HideTabBarRedDotOptions, ApiExecutor) -> Unit {
	override fun invoke(options: HideTabBarRedDotOptions, res: ApiExecutor) {
		val tabBar: UniTabsElement? = tabBar
		if (tabBar == null) {
			res.reject(SetTabBarFailImpl("tabBar is not exist"))
			return
		}
		tabBar.hideTabBarRedDot(Map(_uA(_uA("index", options.index))))
		res.resolve(null)
		return
	}
}
