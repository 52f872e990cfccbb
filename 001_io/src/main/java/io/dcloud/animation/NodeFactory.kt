/*
 * Builds an INodeData from an id, a tag name and a map that may hold "attrs" and "style" entries,
 * each converted with UniUtil.getMap.
 */
package io.dcloud.animation

import io.dcloud.uniapp.dom.node.NodeData
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.Map
import io.dcloud.uts.utsMapOf

object NodeFactory {
    fun createNodeData(id: String, tagName: String, data: Map<String, Any?>): INodeData {
        var attrs = when (data.containsKey("attrs")) {
            true -> UniUtil.getMap<String, Any?>(data["attrs"])
            else -> null
        }
        var style = when (data.containsKey("style")) {
            true -> UniUtil.getMap<String, Any?>(data["style"])
            else -> null
        }
        // A missing key, or a null result from getMap, becomes an empty map.
        return NodeData(id, tagName, attrs ?: utsMapOf(), style ?: utsMapOf())
    }
}
