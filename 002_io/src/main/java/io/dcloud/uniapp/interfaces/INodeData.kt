package io.dcloud.uniapp.interfaces

import io.dcloud.uts.Map

/**
 * Data an element is created from: its id, tag name, inline style and attributes. The DOM
 * managers overwrite id (the body node always gets "body").
 */
interface INodeData {
    var id: String
    val name: String
    val style: Map<String, Any?>
    val attrs: Map<String, Any?>
}
