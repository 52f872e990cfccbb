/*
 * Reads the disabled prop: true or an empty string counts as disabled. Null props, a missing key
 * or any other value counts as enabled.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.Map

internal object IsTeleportDisabledCheck : (Map<String, Any?>?) -> Boolean {
    override fun invoke(props: Map<String, Any?>?): Boolean {
        if (props != null) {
            val disabled = props["disabled"]
            return disabled == true || disabled == ""
        }
        return false
    }
}
