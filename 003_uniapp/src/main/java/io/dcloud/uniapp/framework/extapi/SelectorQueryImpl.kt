package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.framework.runtime.isFunction
import io.dcloud.uniapp.vue.VueComponent
import io.dcloud.uts.UTSArray

@Suppress("UNCHECKED_CAST", "USELESS_CAST")
open class SelectorQueryImpl (component: VueComponent): SelectorQuery {
	private var _queue: UTSArray<SelectorQueryRequest> = UTSArray()
	private var _component: VueComponent? = null
	// Per-request callbacks, matched to _queue by index
	private var _queueCb: UTSArray<((arg1: Any) -> Unit)?> = UTSArray()
	private lateinit var _nodesRef: NodesRef
	init {
		_component = component
	}
			
	override fun exec(): NodesRef? {
		this._component?.`$`?.`$waitNativeRender`({ 
			requestComponentInfo(this._component, this._queue, fun(res){
				res.forEach(fun(info, index){
					val queueCb = this._queueCb[index]
					if (isFunction(queueCb)) {
						queueCb!!(info)
					}
				})
			})
		})
		return if (this::_nodesRef.isInitialized) this._nodesRef else null;
	}
			
	override fun exec(callback: (UTSArray<Any>) -> Unit): NodesRef? {
		this._component?.`$`?.`$waitNativeRender`({ 
			requestComponentInfo(this._component, this._queue, fun(res){
				res.forEach(fun(info, index){
					val queueCb = this._queueCb[index]
					if (isFunction(queueCb)) {
						queueCb!!(info)
					}
				})
				if (isFunction(callback)) {
					callback(res)
				}
			})
		})
		return if (this::_nodesRef.isInitialized) this._nodesRef else null;
	}
			
	override fun `in`(component: Any?): SelectorQuery {
		if (component is VueComponent) {
			this._component = component
		}
		return this;
	}
			
	override fun select(selector: String): NodesRef {
		this._nodesRef = NodesRefImpl(this, this._component, selector, true) as NodesRef
		return this._nodesRef
	}
			
	override fun selectAll(selector: String): NodesRef {
		this._nodesRef = NodesRefImpl(this, this._component, selector, false) as NodesRef
		return this._nodesRef
	}
			
	override fun selectViewport(): NodesRef {
		this._nodesRef = NodesRefImpl(this, null, "", true) as NodesRef
		return this._nodesRef
	}
	
	fun _push (selector: String, component: VueComponent?, single: Boolean, fields: NodeField, callback: ((arg1: Any) -> Unit)?): Unit {
		this._queue.push(
			SelectorQueryRequest(component, selector, single, fields)
		)
		this._queueCb.push(
			callback
		)
	}
}
