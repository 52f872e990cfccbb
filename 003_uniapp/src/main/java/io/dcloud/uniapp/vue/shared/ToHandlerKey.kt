package io.dcloud.uniapp.vue.shared

/**
 * @private
 */
internal val toHandlerKey: (str: String) -> String = { str ->
    if (str.isNotEmpty()) "on" + capitalize(str) else ""
}
