/*
 * Runs once per style map entry and normalizes each map against the theme map held since
 * construction, while the numeric key plays no part.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uts.Map

internal class NormalizeStylesCallback: (Map<String, Any>, Number) -> Unit {
    val themeMap: Map<String, Any>;
    constructor(themeMap: Map<String, Any>) : super() {
        this.themeMap = themeMap;
    } 
    override fun invoke(item: Map<String, Any>, _key: Number) {
        normalizeStyles(item, themeMap);
    }
}
