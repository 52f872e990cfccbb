/*
 * Implements the set-tab-bar-item API. The typed options are copied into a string-keyed Map and
 * handed to the shared tabBar, then the executor is resolved with null. When no tabBar exists, the
 * call is rejected and nothing is sent.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.extapi.ApiExecutor
import io.dcloud.uniapp.framework.tabBar
import io.dcloud.uts.Map
import io.dcloud.uts._uA

internal object SetTabBarItemHandler : (SetTabBarItemOptions, ApiExecutor) -> Unit {
    override fun invoke(options: SetTabBarItemOptions, res: ApiExecutor) {
        val tabBar = tabBar
        if (tabBar == null) {
            res.reject(SetTabBarFailImpl("tabBar is not exist"))
            return
        }
        // Every key is written even when its option is null, so the tab bar gets null values
        // rather than missing keys.
        var param = Map<String, Any?>(_uA(
            _uA("index", options.index),
            _uA("text", options.text),
            _uA("iconPath", options.iconPath),
            _uA("selectedIconPath", options.selectedIconPath),
            _uA("pagePath", options.pagePath),
            _uA("visible", options.visible)
        ))
        // iconfont is nested as its own Map and is added only when the option is given.
        if (options.iconfont != null) {
            val _iconfont = options.iconfont!!;
            val iconfont = Map<String, Any?>(_uA(
                _uA("text", _iconfont.text),
                _uA("selectedText", _iconfont.selectedText),
                _uA("fontSize", _iconfont.fontSize),
                _uA("color", _iconfont.color),
                _uA("selectedColor", _iconfont.selectedColor)
            ));
            param.set("iconfont", iconfont)
        }
        tabBar.setTabBarItem(param)
        res.resolve(null)
    }
}
