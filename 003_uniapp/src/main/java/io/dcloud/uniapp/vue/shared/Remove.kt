/*
 * Removes the first element equal to el from arr in place, if present.
 */
package io.dcloud.uniapp.vue.shared

import io.dcloud.uts.UTSArray

/**
 * @private
 */
internal val remove: (arr: UTSArray<Any?>, el: Any?) -> Unit = { arr, el ->
    val i = arr.indexOf(el)
    if (i > -1) {
        arr.splice(i, 1)
    }
}
