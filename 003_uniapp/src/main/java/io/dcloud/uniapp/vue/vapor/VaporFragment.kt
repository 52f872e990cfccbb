/*
 * Holds a fragment's nodes with an optional anchor element and optional insert and remove
 * callbacks.
 */
package io.dcloud.uniapp.vue.vapor

import io.dcloud.uniapp.runtime.UniElement

open class VaporFragment(nodes: Any) {
    var nodes: Any = nodes
    var anchor: UniElement? = null
    var insert: ((parent: UniElement, anchor: UniElement?) -> Unit)? = null
    var remove: ((parent: UniElement) -> Unit)? = null
}
