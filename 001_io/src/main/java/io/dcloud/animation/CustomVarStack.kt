/*
 * Keeps a stack of custom variable maps for nested elements, with the innermost element at index
 * 0. Callers push when entering a node and pop when leaving it.
 */
package io.dcloud.animation

import io.dcloud.uniapp.runtime.UniElementImpl

class CustomVarStack {
    val customVarMaps = mutableListOf<Map<String, Any?>>()
    var nameDirtyLists = mutableListOf<List<String>>()
    var depth = 0

    /**
     * The search runs from the innermost map outward, so an inner definition hides an outer one; a
     * stored null counts as missing and the lookup continues outward.
     */
    fun lookupVar(key: String, default: Any?): Any? {
        for (map in customVarMaps) {
            val value = map[key]
            if (value != null) {
                return value
            }
        }
        return default
    }

    fun pushVars(node: UniElementImpl) {
        if (node.customVarDefinedMap.isNotEmpty()) {
            if (customVarMaps.isNotEmpty()) {
                customVarMaps.add(0, node.customVarDefinedMap)
            } else {
                customVarMaps.add(node.customVarDefinedMap)
            }
        }
        if (node.customVarDefinedNameDirtyList.isNotEmpty()) {
            if (nameDirtyLists.isNotEmpty()) {
                nameDirtyLists.add(0, node.customVarDefinedNameDirtyList)
            } else {
                nameDirtyLists.add(node.customVarDefinedNameDirtyList)
            }
        }
    }

    /**
     * Only removes an entry when the node's map or list is non-empty, which mirrors pushVars; the
     * node must still have the same contents as when it was pushed, or the wrong entry is removed.
     */
    fun popVars(node: UniElementImpl) {
        if (node.customVarDefinedMap.isNotEmpty()) {
            customVarMaps.removeAt(0)
        }
        if (node.customVarDefinedNameDirtyList.isNotEmpty()) {
            nameDirtyLists.removeAt(0)
        }
    }
}
