package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.framework.runtime.isFunction
import io.dcloud.uniapp.vue.VueComponent
import io.dcloud.uts.UTSArray

open class SelectorQueryImpl(component: VueComponent) : SelectorQuery {
    private var _queue: UTSArray<SelectorQueryRequest> = UTSArray()
    private var _component: VueComponent? = component
    private var _queueCb: UTSArray<((res: Any?) -> Unit)?> = UTSArray()

    private lateinit var _nodesRef: NodesRef

    // Once native rendering is done, resolves the queued requests and hands each result to its callback.
    override fun exec(): NodesRef? {
        _component?.`$`?.`$waitNativeRender`(fun() {
            requestComponentInfo(_component, _queue) { res ->
                res.forEach(fun(info, index){
                    val queueCb = _queueCb[index]
                    if (isFunction(queueCb)) {
                        queueCb!!.invoke(info)
                    }
                })
            }
        });
        return if (this::_nodesRef.isInitialized) _nodesRef else null
    }

    override fun exec(callback: (result: UTSArray<Any?>) -> Unit): NodesRef? {
        _component?.`$`?.`$waitNativeRender`(fun() {
            requestComponentInfo(_component, _queue) { res ->
                res.forEach(fun(info, index){
                    val queueCb = _queueCb[index]
                    if (isFunction(queueCb)) {
                        queueCb!!.invoke(info)
                    }
                });
                if (isFunction(callback)) {
                    callback(res)
                }
            }
        });
        return if (this::_nodesRef.isInitialized) _nodesRef else null
    }

    override fun `in`(component: Any?): SelectorQuery {
        if (component is VueComponent) {
            _component = component
        }
        return this
    }

    override fun select(selector: String): NodesRef {
        _nodesRef =
            NodesRefImpl(
                this,
                _component,
                selector,
                true
            )
        return _nodesRef;
    }

    override fun selectAll(selector: String): NodesRef {
        _nodesRef =
            NodesRefImpl(
                this,
                _component,
                selector,
                false
            )
        return _nodesRef
    }

    override fun selectViewport(): NodesRef {
        _nodesRef =
            NodesRefImpl(
                this,
                null,
                "",
                true
            )
        return _nodesRef
    }

    public fun _push(
        selector: String,
        component: VueComponent?,
        single: Boolean,
        fields: NodeField,
        callback: ((res: Any?) -> Unit)?
    ) {
        _queue.push(SelectorQueryRequest(component, selector, single, fields))
        _queueCb.push(callback)
    }


}
