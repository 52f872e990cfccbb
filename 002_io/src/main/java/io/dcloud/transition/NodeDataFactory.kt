/*
 * Builds an INodeData from an id, a tag name and a data map, reading the optional "attrs" and
 * "style" entries as maps.
 */
package io.dcloud.transition

import io.dcloud.uniapp.dom.node.NodeData
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.Map
import io.dcloud.uts.utsMapOf

object NodeDataFactory {


    /**
     * 创建node data
     *
     */
    fun createNodeData(id: String, tagName: String, data: Map<String, Any?>): INodeData {
        var attrs: Map<String, Any?> = utsMapOf()
        if(data.containsKey("attrs")){
            // A missing key, or a value for which getMap returns null, keeps the empty default
            // map, so NodeData is never given null attrs or style.
            val ok = UniUtil.getMap<String, Any?>(data.get("attrs"))
            if(ok != null){
                attrs = ok as Map<String, Any?>
            }
        }
        var style: Map<String, Any?> =utsMapOf()
        if(data.containsKey("style")){
            val style1 = UniUtil.getMap<String, Any?>(data.get("style"))
            if(style1 != null){
                style = style1 as Map<String, Any?>
            }
        }
        return NodeData(
            id,
            tagName,
            attrs,
            style
        )
    }
}
