/*
 * Shows the shared tabBar, passing the optional animation flag in a Map, and resolves with null;
 * rejects when no tabBar exists.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.extapi.ApiExecutor
import io.dcloud.uniapp.framework.tabBar
import io.dcloud.uts.Map
import io.dcloud.uts._uA

internal object ShowTabBarHandler : (ShowTabBarOptions?, ApiExecutor) -> Unit {
    override fun invoke(options: ShowTabBarOptions?, res: ApiExecutor) {
        val tabBar = tabBar
        if (tabBar == null) {
            res.reject(SetTabBarFailImpl("tabBar is not exist"))
            return
        }
        // options may be null, and then animation is sent as null.
        tabBar.showTabBar(Map<String, Any?>(_uA(
            _uA("animation", options?.animation)
        )))
        res.resolve(null)
    }
}
