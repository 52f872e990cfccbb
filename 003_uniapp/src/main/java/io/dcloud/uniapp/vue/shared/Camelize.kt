package io.dcloud.uniapp.vue.shared

import io.dcloud.uts.replace

/**
 * @private
 */
internal val camelize: (str: String) -> String = { str ->
    str.replace(camelizeRE, CamelizeReplacer)
}
