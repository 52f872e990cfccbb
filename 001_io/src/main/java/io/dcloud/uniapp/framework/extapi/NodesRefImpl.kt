package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.vue.VueComponent

/**
 * The elements of one select on a SelectorQueryImpl: each read queues a request with its fields
 * (single for select, all matches for selectAll) and returns the query, for exec.
 */
open class NodesRefImpl(
    private val selectorQuery: SelectorQueryImpl,
    private val component: VueComponent?,
    private val selector: String,
    private val single: Boolean
) : NodesRef {
    override fun boundingClientRect(callback: ((res: Any?) -> Unit)?): SelectorQuery {
        selectorQuery._push(selector, component, single, NodeField(id = true, dataset = true, rect = true, size = true), callback)
        return selectorQuery
    }

    override fun scrollOffset(callback: ((res: Any?) -> Unit)?): SelectorQuery {
        selectorQuery._push(selector, component, single, NodeField(id = true, dataset = true, scrollOffset = true), callback)
        return selectorQuery
    }

    override fun fields(fields: NodeField, callback: ((res: Any?) -> Unit)?): SelectorQuery {
        selectorQuery._push(selector, component, single, fields, callback)
        return selectorQuery
    }

    override fun node(callback: ((res: Any?) -> Unit)?): SelectorQuery {
        selectorQuery._push(selector, component, single, NodeField(node = true), callback)
        return selectorQuery
    }
}
