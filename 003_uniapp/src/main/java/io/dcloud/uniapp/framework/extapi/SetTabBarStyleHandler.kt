/*
 * Implements the set-tab-bar-style API in the same way as the item handler. Options are flattened
 * into a Map, and optional border and mid-button settings are layered on. The result goes to the
 * shared tabBar before the executor is resolved with null. A missing tabBar rejects the call.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.extapi.ApiExecutor
import io.dcloud.uniapp.framework.runtime.getTabBarBorderStyle
import io.dcloud.uniapp.framework.runtime.isString
import io.dcloud.uniapp.framework.tabBar
import io.dcloud.uts.Map
import io.dcloud.uts._uA

internal object SetTabBarStyleHandler : (SetTabBarStyleOptions, ApiExecutor) -> Unit {
    override fun invoke(options: SetTabBarStyleOptions, res: ApiExecutor) {
        val tabBar = tabBar
        if (tabBar == null) {
            res.reject(SetTabBarFailImpl("tabBar is not exist"))
            return
        }
        // The basic colour and background keys are always set, whether null or not.
        var param = Map<String, Any?>(_uA(
            _uA("color", options.color),
            _uA("selectedColor", options.selectedColor),
            _uA("backgroundColor", options.backgroundColor),
            _uA("backgroundImage", options.backgroundImage),
            _uA("backgroundRepeat", options.backgroundRepeat)
        ))
        // At most one borderStyle entry is written. A string borderColor is used as it is and
        // takes precedence. Otherwise a string borderStyle is first converted by
        // getTabBarBorderStyle. If neither is a string, the key is left out.
        if (isString(options.borderColor)) {
            param.set("borderStyle", options.borderColor as String);
        } else if (isString(options.borderStyle)) {
            param.set("borderStyle", getTabBarBorderStyle(options.borderStyle as String));
        }
        // midButton becomes a nested Map, and its own iconfont is nested one level deeper; each is
        // added only when present.
        if (options.midButton != null) {
            val _midButton = options.midButton!!;
            val midButton = Map<String, Any?>(_uA(
                _uA("width", _midButton.width),
                _uA("height", _midButton.height),
                _uA("iconPath", _midButton.iconPath),
                _uA("text", _midButton.text),
                _uA("iconPath", _midButton.iconPath),
                _uA("iconWidth", _midButton.iconWidth),
                _uA("backgroundImage", _midButton.backgroundImage)
            ));
            if (_midButton.iconfont != null) {
                val _iconfont = _midButton.iconfont!!;
                val iconfont = Map<String, Any?>(_uA(
                    _uA("text", _iconfont.text),
                    _uA("selectedText", _iconfont.selectedText),
                    _uA("fontSize", _iconfont.fontSize),
                    _uA("color", _iconfont.color),
                    _uA("selectedColor", _iconfont.selectedColor)
                ));
                midButton.set("iconfont", iconfont)
            }
            param.set("midButton", midButton);
        }
        tabBar.setTabBarStyle(param)
        res.resolve(null)
    }
}
