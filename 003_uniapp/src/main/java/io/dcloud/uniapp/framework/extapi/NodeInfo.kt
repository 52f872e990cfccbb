/*
 * Carries queried node data: id, dataset, edge positions, size, scroll offsets and extents, the
 * node and its context. Every field defaults to null, so callers may set any subset.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uts.UTSObject

open class NodeInfo(
    var id: String? = null,
    var dataset: Any? = null,
    var left: Number? = null,
    var right: Number? = null,
    var top: Number? = null,
    var bottom: Number? = null,
    var width: Number? = null,
    var height: Number? = null,
    var scrollLeft: Number? = null,
    var scrollTop: Number? = null,
    var scrollHeight: Number? = null,
    var scrollWidth: Number? = null,
    var node: Any? = null,
    var context: Any? = null
) : UTSObject()
