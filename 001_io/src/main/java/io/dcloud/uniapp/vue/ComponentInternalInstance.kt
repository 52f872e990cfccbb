/*
 * Holds the runtime state of one mounted component: its tree links, render and update machinery,
 * bound data maps and lifecycle flags. The getters for props, emits, attrs inheritance and
 * components read straight from options, so options must be assigned before any of them is used.
 * emit forwards to the package-level emit with this instance, and $waitNativeRender defers work to
 * the document and sends its errors through handleError.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.runtime.UniDocument
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.runtime.UniPage
import io.dcloud.uniapp.vue.shared.EMPTY_OBJ
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import kotlin.jvm.functions.Function0

open class ComponentInternalInstance : GenericComponentInstance {
    override var vapor: Boolean? = false
    override var uid: Double = 0.0
    /**
     * Reading type, or any other lateinit field here, before it is assigned throws
     * UninitializedPropertyAccessException, so whoever creates the instance must fill these first.
     */
    override lateinit var type: CreateVueComponent;
    override var parent: GenericComponentInstance? = null;
    override var root: GenericComponentInstance? = null

    open var page: UniPage? = null;
    override lateinit var appContext: VueAppContext
    override lateinit var document: UniDocument
    override var renderer: String? = null
    open var hostInstance: ComponentInternalInstance? = null
    override var vnode: VNode? = null
    open var next: VNode? = null;
    override var subTree: VNode? = null
    open lateinit var effect: ReactiveEffect<Any>
    open lateinit var update: SchedulerJob
    open var render: Function0<Any>? = null;
    open var renderCache: UTSArray<Any> = UTSArray()
    override var hookCache = Map<Any, Any>()
    override var provides: Map<String, Any> = Map()
    override lateinit var inject: InjectDelegate
    override lateinit var styles: Map<String, Map<String, Map<String, Any>>>
    override var componentStylesCache: Map<CreateVueComponent, Map<String, Map<String, Map<String, Any>>>> =
        Map()
    override var scope = EffectScope(true)
    /**
     * Computed on each read rather than cached, so replacing options changes what these getters
     * return.
     */
    open val propsOptions: Map<String, Map<String, Any?>>
        get() = this.options.props
    open val propsNeedCastKeys: UTSArray<String>
        get() = this.options.propsNeedCastKeys
    open val emitsOptions: Map<String, Any?>
        get() = this.options.emits
    open val inheritAttrs: Boolean
        get() = this.options.inheritAttrs
    override lateinit var options: VueComponentOptions
    override var proxy: VueComponent? = null
    open val components: Map<String, CreateVueComponent>
        get() = this.options.components

    /**
     * Several binding maps start out pointing at the same EMPTY_OBJ object until they are
     * reassigned. slots and emitted instead get a fresh Map for each instance.
     */
    open var exposed: Map<String, Any> = EMPTY_OBJ;

    // binding
    open var data: Map<String, Any> = EMPTY_OBJ
    override var props: Map<String, Any> = EMPTY_OBJ
    open var attrs: Map<String, Any> = EMPTY_OBJ;
    open var slots: Map<String, Any> = Map()
    open var refs: Map<String, Any> = EMPTY_OBJ;
    open var emitted: Map<String, Boolean> = Map();
    open var propsDefaults: Map<String, Any> = EMPTY_OBJ
    open var setupState: Map<String, Any> = EMPTY_OBJ;

    // emit
    open fun emit(event: String, vararg do_not_transform_spread: Any) {
        // The spread operator passes the varargs through unchanged, and the call adds this
        // instance as the emitting component.
        return io.dcloud.uniapp.vue.emit(this, event, *do_not_transform_spread)
    }

    // lifecycle
    override var isMounted = false;
    override var isUnmounted = false;
    override var isDeactivated = false;
    override var lifecycles: Map<String, UTSArray<Any>> = Map()
    open var `$activate`: ((vnode: VNode, container: UniElement, anchor: UniElement) -> Unit)? = null;
    open var `$deactivate`: ((vnode: VNode) -> Unit)? = null;
    open var computedStyleInterceptors: UTSArray<ComputedStyleInterceptor> = UTSArray();

    /**
     * fn runs once the document reports native rendering done. An exception from fn is caught and
     * passed to handleError with this instance and the wait-native-render code, so it does not
     * reach the document's caller. document must be set before this is called.
     */
    open fun `$waitNativeRender`(fn: () -> Unit) {
        this.document.waitNativeRender(fun() {
            try {
                fn()
            } catch (err: Throwable) {
                handleError(err, this, ERROR_CODES_WAIT_NATIVE_RENDER)
            }
        })
    }
}
