/*
 * Sets up a kotlinx JSON builder to tolerate unknown keys, invalid values and non-strict syntax.
 */
package io.dcloud.uniapp.appframe.ui

import kotlinx.serialization.json.JsonBuilder

internal object NavigationBarJsonConfig : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        // 忽略未知字段
        builder.ignoreUnknownKeys = true
        // 无效值使用默认值
        builder.coerceInputValues = true
        // 接受非标准 JSON
        builder.isLenient = true
    }
}
