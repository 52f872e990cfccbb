/*
 * Matches a simple selector against a UniElement and its descendants, and turns each match into a
 * NodeInfo whose fields are filled according to the NodeField flags. A comment node is read as the
 * start marker of a fragment, so the search runs over its following siblings instead, up to an end
 * marker. Each search checks the element itself through querySelf before it looks at the subtree.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.vue.toTypedArray
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.charAt
import io.dcloud.uts.parseInt
import io.dcloud.uts.plus
import io.dcloud.uts.slice
import io.dcloud.uts.toString
import io.dcloud.uts.toUpperCase
import io.dcloud.uts.utsArrayOf

@Suppress("UNCHECKED_CAST", "USELESS_CAST")
open class QuerySelectorHelper(element: UniElement, fields: NodeField) {
    open lateinit var _element: UniElement
    /**
     * getNodeInfo compares each flag with true, so a null flag counts as not requested.
     */
    open lateinit var _fields: NodeField
    init{
        this._element = element
        this._fields = fields
    }
    /**
     * When all is false the result is a NodeInfo or null; when all is true it is a NodeInfo array.
     * A fragment with no following sibling yields null in either case.
     */
    open fun query(selector: String, all: Boolean): Any? {
        if (_element.nodeName == "#comment") {
            return queryFragment(_element, selector, all)
        }
        return if (all) {
            querySelectorAll(_element, selector)
        } else {
            querySelector(_element, selector)
        }
    }
    open fun queryFragment(el: UniElement, selector: String, all: Boolean): Any? {
        // 下一个元素节点编号，即结束节点 ID
        val startNodeId = parseInt(el.nodeId)
        // Example: a start nodeId of "12" parses to 12 and gives an end ID of "13"; reaching a
        // sibling with that ID ends either loop.
        val endNodeId = (startNodeId + 1).toString(10)
        var current: UniElement? = el.nextSibling
        if (current == null) {
            return null;
        }
        if (all) {
            val result: UTSArray<NodeInfo> = utsArrayOf()
            // The first sibling is queried before any end check runs; after that, each sibling is
            // queried until the end marker or the last sibling is reached.
            do {
                val queryResult = querySelectorAll(current!!, selector)
                if (queryResult != null) {
                    result.push(*queryResult.toTypedArray().requireNoNulls())
                }
                current = current?.nextSibling
            } while (current != null && current?.nodeId != endNodeId)
            return result;
        } else {
            var result_1: Any? = null
            do {
                result_1 = querySelector(current!!, selector)
                current = current?.nextSibling
            } while (result_1 == null && current != null && current?.nodeId != endNodeId)
            return result_1;
        }
    }
    open fun querySelector(element: UniElement, selector: String): NodeInfo? {
        // The element itself takes priority over its descendants; element.querySelector runs only
        // when querySelf finds no match.
        val elementI = querySelf(element, selector) ?: element.querySelector(selector)
        if (elementI != null) {
            return this.getNodeInfo(elementI)
        }
        return null
    }
    open fun querySelectorAll(element: UniElement, selector: String): UTSArray<NodeInfo>? {
        val nodesInfoArray: UTSArray<NodeInfo> = utsArrayOf()
        // When the element itself matches, it comes first in the array, ahead of its descendants.
        if (querySelf(element, selector) != null) {
            nodesInfoArray.push(getNodeInfo(element))
        }
        element.querySelectorAll(selector)?.forEach forEach@{ el, _ ->
            nodesInfoArray.push(getNodeInfo(el))
        }
        return nodesInfoArray
    }
    /**
     * Checks only the element itself: ".name" against classList, "#name" against the id attribute,
     * or the whole selector against nodeName ignoring case, so "view" matches VIEW.
     */
    open fun querySelf(element: UniElement?, selector: String): UniElement? {
        // Selectors shorter than two characters never match, and that includes a one-letter tag
        // name.
        if (element == null || selector.length < 2) {
            return null
        }
        val selectorType = selector.charAt(0);
        val selectorName = selector.slice(1);
        if (selectorType == "." && element.classList.includes(selectorName)) {
            return element
        }
        if (selectorType == "#" && element.getAttribute("id") == selectorName) {
            return element
        }
        if (selector.toUpperCase() == element.nodeName.toUpperCase()) {
            return element
        }
        return null
    }
    open fun getNodeInfo(element: UniElement): NodeInfo {
        // When node is requested, only the element reference, plus dataset and size if flagged, is
        // filled; id, edge and scroll values stay null.
        if (_fields.node == true) {
            val elementNode = NodeInfo(node = element)
            if (_fields.dataset == true) {
                elementNode.dataset = element.dataset as Map<String, Any>
            }
            if (_fields.size == true) {
                val rect = element.boundingClientRect
                elementNode.width = rect.width as Number
                elementNode.height = rect.height as Number
            }
            return elementNode
        }
        // Without node, the id and all six rect values are always filled; dataset and scroll
        // values are added only when their flags are true.
        val rect = element.boundingClientRect
        var elementNode = NodeInfo(id = (element.getAttribute("id"))?.toString(), left = rect.left as Number, right = rect.right as Number, top = rect.top as Number, bottom = rect.bottom as Number, width = rect.width as Number, height = rect.height as Number)
        if (_fields.dataset == true) {
            elementNode.dataset = element.dataset as Map<String, Any>
        }
        if (_fields.scrollOffset == true) {
            elementNode.scrollLeft = element.scrollLeft
            elementNode.scrollTop = element.scrollTop
            elementNode.scrollWidth = element.scrollWidth
            elementNode.scrollHeight = element.scrollHeight
        }
        return elementNode
    }
    companion object {
        fun queryElement(element: UniElement, selector: String, all: Boolean, fields: NodeField): Any? {
            return QuerySelectorHelper(element, fields).query(selector, all)
        }
    }
}
