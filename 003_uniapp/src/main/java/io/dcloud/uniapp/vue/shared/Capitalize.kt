package io.dcloud.uniapp.vue.shared

import io.dcloud.uts.charAt
import io.dcloud.uts.slice
import io.dcloud.uts.toUpperCase

/**
 * @private
 */
internal val capitalize: (str: String) -> String = { str ->
    str.charAt(0).toUpperCase() + str.slice(1)
}
