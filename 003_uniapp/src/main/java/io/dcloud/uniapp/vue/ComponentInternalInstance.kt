/*
 * Holds the runtime state of one mounted component: its vnode and rendered subTree, the render
 * effect and update job, props, attrs, slots, emits, provides and lifecycle flags. Many fields are
 * lateinit and must be assigned before they are read. The props, emits, inheritAttrs and
 * components getters read through `options`, so `options` must be set first. `emit` forwards to
 * the package-level emit with this instance, and `$waitNativeRender` defers work until the
 * document reports native rendering is done.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.runtime.UniDocument
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.vue.shared.EMPTY_OBJ
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray

open class ComponentInternalInstance {
    /**
     * 实例对象uid
     */
    open var uid: Double = 0.0
    /**
     * 实例对象类型
     */
    open lateinit var type: CreateVueComponent
    /**
     * 父组件实例
     */
    open var parent: ComponentInternalInstance? = null
    /**
     * 顶层页面节点
     */
    open lateinit var root: ComponentInternalInstance
    /**
     * appContext
     */
    open lateinit var appContext: VueAppContext
    /**
     * Document
     */
    open lateinit var document: UniDocument
    /**
     * 渲染实现
     */
    open var renderer: String? = null
    /**
     * 当前组件的vnode
     */
    open lateinit var vnode: VNode
    /**
     * 更新组件暂存下一个vnode
     */
    open var next: VNode? = null
    /**
     * 视图树子vnode节点
     */
    open lateinit var subTree: VNode
    /**
     * 组件视图渲染更新ReactiveEffect
     */
    open lateinit var effect: ReactiveEffect<Any>
    /**
     * 组件视图渲染更新Job
     */
    open lateinit var update: SchedulerJob
    /**
     * 组件render函数实现
     */
    open var render: (() -> Any)? = null
    /**
     * 组件render整缓存列表
     */
    open var renderCache: UTSArray<Any> = UTSArray()
    /**
     * 组件生命周期对应的hook缓存
     */
    open var hookCache: Map<Any, Any> = Map()
    /**
     * 组件实例对象的provides
     */
    open var provides: Map<String, Any> = Map()
    /**
     * 组件实例对象的inject
     */
    open lateinit var inject: InjectDelegate
    /**
     * 组件styles对象实现
     */
    open lateinit var styles: Map<String, Map<String, Map<String, Any>>>
    /**
     * Map<组件对象,styles对象>
     */
    open var componentStylesCache: Map<CreateVueComponent, Map<String, Map<String, Map<String, Any>>>> = Map()
    /**
     * Each of these getters reads `options` on every access rather than caching. Because `options`
     * is lateinit, reading any of them before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    val propsOptions: Map<String, Map<String, Any?>>
        get () = options.props
    val propsNeedCastKeys: UTSArray<String>
        get () = options.propsNeedCastKeys
    val emitsOptions: Map<String, Any?>
        get () = options.emits
    val inheritAttrs: Boolean
        get () = options.inheritAttrs
    /**
     * 组件EffectScope对象
     */
    open var scope: EffectScope = EffectScope(true)
    /**
     * This getter follows the same rule as the props getters above: it reads the component map
     * from `options` on each call.
     */
    val components: Map<String, CreateVueComponent>
        get () = options.components
    /**
     * 组件options缓存
     */
    open lateinit var options: VueComponentOptions
    /**
     * 组件proxy实例
     */
    open var proxy: VueComponent? = null
    /**
     * 组件暴露的exposed对象
     */
    open var exposed: Map<String, Any?> = EMPTY_OBJ
    /**
     * data对象
     */
    open var data: Map<String, Any?> = EMPTY_OBJ
    /**
     * props对象
     */
    open var props: Map<String, Any?> = EMPTY_OBJ
    /**
     * attrs对象
     */
    open var attrs: Map<String, Any?> = EMPTY_OBJ
    /**
     * slots对象
     */
    open var slots: Map<String, Any?> = Map()
    /**
     * refs对象
     */
    open var refs: Map<String, Any?> = EMPTY_OBJ
    /**
     * 已触发事件记录
     */
    open var emitted: Map<String, Boolean> = Map()
    /**
     * props默认值对象缓存
     */
    open var propsDefaults: Map<String, Any?> = EMPTY_OBJ
    /**
     * setup状态对象
     */
    open var setupState: Map<String, Any?> = EMPTY_OBJ
    /**
     * 是否已挂载组件
     */
    open var isMounted: Boolean = false
    /**
     * 是否已卸载组件
     */
    open var isUnmounted: Boolean = false
    /**
     * 是否已失活组件
     */
    open var isDeactivated: Boolean = false
    /**
     * 生命周期List
     */
    open var lifecycles: Map<String, UTSArray<Any>> = Map()
    /**
     * Passes this instance as the first argument so the shared emit can find the emits options and
     * props. The spread forwards the varargs unchanged.
     */
    open fun emit(event: String, vararg do_not_transform_spread: Any?) {
        emit(this, event, *do_not_transform_spread)
    }
    /**
     * 等待原生渲染完成后执行fn，异常交由handleError处理
     */
    open fun  `$waitNativeRender` ( fn: () -> Unit ) {
        // `fn` runs inside the callback handed to `document.waitNativeRender`, so when it runs is
        // decided by the document.
        document.waitNativeRender(fun () {
            // Any Throwable from `fn` is caught here, inside the callback, rather than escaping
            // into the document's callback. It is passed to handleError with this instance and
            // ERROR_CODES_WAIT_NATIVE_RENDER.
            try {
                 fn()
             } catch( err: Throwable) {
                 handleError(err, this, ERROR_CODES_WAIT_NATIVE_RENDER)
             }
        })
    };
    // KeepAlive专用属性，首次挂载没有
    /**
     * KeepAlive激活组件方法
     */
    open var `$activate`: ((
        vnode: VNode,
        container: UniElement,
        anchor: UniElement?
    ) -> Unit)? = null
    /**
     * KeepAlive失活组件方法
     */
    open var `$deactivate`: ((vnode: VNode) -> Unit)? = null
}
/**
 * Aliases String, which is the type the `renderer` field uses.
 */
internal typealias Renderer = String
