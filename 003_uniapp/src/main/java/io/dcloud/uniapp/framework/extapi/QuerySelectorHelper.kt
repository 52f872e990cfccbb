/*
 * Resolves a selector against a UniElement and turns each match into NodeInfo. query uses a
 * fragment search when the root is a comment node. Otherwise it searches the element itself and
 * then its descendants. querySelf handles the self check for simple class, id and tag selectors.
 * getNodeInfo fills in either the node handle or its id and box, depending on the requested
 * fields. queryElement is the entry point, and it builds a new helper for each call.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.vue.toTypedArray
import io.dcloud.uts.UTSArray
import io.dcloud.uts.charAt
import io.dcloud.uts.parseInt
import io.dcloud.uts.plus
import io.dcloud.uts.slice
import io.dcloud.uts.toUpperCase
import io.dcloud.uts.utsArrayOf

open class QuerySelectorHelper(element: UniElement, fields: NodeField) {
	open var _element: UniElement = element
	open var _fields: NodeField = fields
	open fun query(selector: String, all: Boolean): Any? {
		if (this._element.getNodeName() == "#comment") {
			return this.queryFragment(this._element, selector, all)
		}
		return if(all) this.querySelectorAll(this._element, selector) else this.querySelector(this._element, selector)
	}
	// A comment node starts a fragment: search its siblings until the node whose id follows the start id
	open fun queryFragment(el: UniElement, selector: String, all: Boolean): Any? {
		val startNodeId: Number = parseInt(el.getNodeId())
		// Example: start node id "12" gives "13", and the sibling scan stops before the node with
		// that id.
		val endNodeId: String = (startNodeId + 1).toString()
		var current: UniElement? = el.getNextSibling()
		if (current == null) {
			return null
		}
		if (all) {
			val result: UTSArray<NodeInfo> = utsArrayOf()
			do {
				val queryResult = this.querySelectorAll(current!!, selector)
				if (queryResult != null) {
					result.push(*queryResult.toTypedArray())
				}
				current = current.getNextSibling()
			} while(current != null && current.getNodeId() != endNodeId)
			return result
		} else {
			var result: NodeInfo? = null
			do {
				result = this.querySelector(current!!, selector)
				current = current.getNextSibling()
			} while(result == null && current != null && current.getNodeId() != endNodeId)
			return result
		}
	}
	open fun querySelector(element: UniElement, selector: String): NodeInfo? {
		var found: UniElement?
		found = this.querySelf(element, selector)
		// Descendants are searched only when the element itself does not match.
		if (found == null) {
			found = element.querySelector(selector)
		}
		if (found != null) {
			return this.getNodeInfo(found)
		} else {
			return null
		}
	}
	open fun querySelectorAll(element: UniElement, selector: String): UTSArray<NodeInfo>? {
		val nodesInfoArray: UTSArray<NodeInfo> = utsArrayOf()
		var found: UniElement?
		found = this.querySelf(element, selector)
		if (found != null) {
			// A matching root comes first, ahead of its matching descendants.
			nodesInfoArray.push(this.getNodeInfo(element))
		}
		val findNodes = element.querySelectorAll(selector)
		if (findNodes != null) {
			(findNodes as UTSArray<UniElement>).forEach(fun(el){
				nodesInfoArray.push(this.getNodeInfo(el))
			}
			)
		}
		return nodesInfoArray
	}
	open fun querySelf(element: UniElement?, selector: String): UniElement? {
		// Selectors shorter than two characters never match the element itself.
		if (element == null || selector.length < 2) {
			return null
		}
		val selectorType = selector.charAt(0)
		val selectorName = selector.slice(1)
		if (selectorType == "." && element.getClassList().includes(selectorName)) {
			return element
		}
		if (selectorType == "#" && element.getAttribute("id") == selectorName) {
			return element
		}
		// The fallback compares the whole selector with the node name, ignoring case, so "view"
		// matches "VIEW".
		if (selector.toUpperCase() == element.getNodeName().toUpperCase()) {
			return element
		}
		return null
	}
	open fun getNodeInfo(element: UniElement): NodeInfo {
		// Node mode returns the element, adding width and height only when size is also requested;
		// the id and box fields below are skipped.
		if (this._fields.node == true) {
			val nodeInfo = NodeInfo(node = element)
			if (this._fields.size == true) {
				val rect = element.getBoundingClientRect()
				nodeInfo.width = rect.width
				nodeInfo.height = rect.height
			}
			return nodeInfo
		}
		val rect = element.getBoundingClientRect()
		val attribute = element.getAttribute("id")
		val id = if (attribute != null) attribute.toString() else null
		val left = rect.left
		val top = rect.top
		val right = rect.right
		val bottom = rect.bottom
		val width = rect.width
		val height = rect.height
		val nodeInfo = NodeInfo(id, null, left, right, top, bottom, width, height)
		return nodeInfo
	}
	companion object {
		fun queryElement(element: UniElement, selector: String, all: Boolean, fields: NodeField): Any? {
			val helper = QuerySelectorHelper(element, fields)
			return helper.query(selector, all)
		}
	}
}
