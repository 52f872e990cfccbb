/*
 * On a theme change, looks up the new appTheme name in the app's theme config and applies the
 * matching map to the page styles and then the tab bar styles.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uts.Map
import io.dcloud.uts.UTSJSONObject

internal object ThemeChangeHandler: (UTSJSONObject) -> Unit {
    override operator fun invoke(res: UTSJSONObject) {
        // The cast throws if the result lacks a string appTheme.
        val theme: String = res["appTheme"] as String;
        val themeConfig = __uniConfig.themeConfig;
        val themeMap: Map<String, Any>? = themeConfig[theme] as Map<String, Any>?;
        // A theme name with no config entry yields null, so neither style is updated.
        if (themeMap != null) {
            updatePageStyle(themeMap);
            updateTabBarStyle(themeMap);
        }
    }
}
