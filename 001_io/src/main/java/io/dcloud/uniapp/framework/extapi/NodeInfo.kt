/*
 * Carries what a selector query reports about one element: its id, dataset, edge and size values,
 * scroll values and, for node queries, the element itself.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uts.Map
import io.dcloud.uts.UTSObject

/**
 * Every field defaults to null, so any value the query did not fill stays null.
 */
@Suppress("UNCHECKED_CAST", "USELESS_CAST")
open class NodeInfo(
    open var id: String? = null,
    open var dataset: Map<String, Any>? = null,
    open var left: Number? = null,
    open var right: Number? = null,
    open var top: Number? = null,
    open var bottom: Number? = null,
    open var width: Number? = null,
    open var height: Number? = null,
    open var scrollLeft: Number? = null,
    open var scrollTop: Number? = null,
    open var scrollHeight: Number? = null,
    open var scrollWidth: Number? = null,
    open var node: Any? = null,
    open var context: Any? = null
) : UTSObject()
