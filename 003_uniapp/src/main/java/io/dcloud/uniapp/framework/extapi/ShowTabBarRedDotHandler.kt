/*
 * Asks the shared tabBar to show a red dot on the tab at options.index and resolves with null. It
 * rejects when there is no tabBar, and the index is passed on unchecked.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.extapi.ApiExecutor
import io.dcloud.uniapp.framework.tabBar
import io.dcloud.uts.Map
import io.dcloud.uts._uA

internal object ShowTabBarRedDotHandler :
    (ShowTabBarRedDotOptions, ApiExecutor) -> Unit {
    override fun invoke(options: ShowTabBarRedDotOptions, res: ApiExecutor) {
        val tabBar = tabBar
        if (tabBar == null) {
            res.reject(SetTabBarFailImpl("tabBar is not exist"))
            return
        }
        tabBar.showTabBarRedDot(Map<String, Any?>(_uA(
            _uA("index", options.index)
        )))
        res.resolve(null)
    }
}
