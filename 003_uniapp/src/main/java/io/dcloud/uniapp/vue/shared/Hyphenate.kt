package io.dcloud.uniapp.vue.shared

import io.dcloud.uts.replace
import io.dcloud.uts.toLowerCase

/**
 * @private
 * @example hostEvent => host-event
 * @example HostEvent => host-event
 */
internal val hyphenate: (str: String) -> String = { str ->
    str.replace(hyphenateRE, "-$1").toLowerCase()
}
