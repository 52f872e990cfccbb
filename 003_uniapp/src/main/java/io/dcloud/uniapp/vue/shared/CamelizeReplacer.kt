/*
 * Returns the captured group upper-cased, or empty text when nothing was captured.
 */
package io.dcloud.uniapp.vue.shared

import io.dcloud.uts.toUpperCase

internal val CamelizeReplacer: (match: String, c: String?, offset: Number, str: String) -> String = { _, c, _, _ ->
    if (c != null && c.isNotEmpty()) c.toUpperCase() else ""
}
