package io.dcloud.uniapp.vue

import io.dcloud.uniapp.extapi.createSelectorQuery
import io.dcloud.uniapp.framework.extapi.SelectorQuery
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.runtime.UniPage
import io.dcloud.uniapp.vue.shared.callFunction
import io.dcloud.uniapp.vue.shared.createMethodInvoker
import io.dcloud.uts.Map
import io.dcloud.uts.compareTo
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise

import java.lang.reflect.Method

import kotlin.Function

open class VueComponent {
    private var `$_` : ComponentInternalInstance? = null
    // Falls back to the instance currently being set up when none was assigned
    var `$` : ComponentInternalInstance
        get() {
            return `$_` ?: getCurrentInstance()!!
        }
        set(kVal) {
            `$_` = kVal
        }
    constructor(instance: ComponentInternalInstance){
        this.`$_` = instance
        try {
            `$initMethods`()
            if (this !is VueAppComponent) {
                val data = reactive(this.data())
                (data as UTSReactiveMap<String, Any?>).__v_isByDelegate = true
                instance.data = data
                initInject(instance)
            }
        } catch (err: Throwable) {
            handleError(err, instance, ERROR_CODES_DATA)
        }
    }

    open fun `$render`() : Any? {
        return null
    }

    open fun `$initMethods`() {

    }

    open fun data(): Map<String, Any?> {
        return Map()
    }

    val `$inject`: InjectDelegate
        get() {
            return this.`$`.inject
        }
    val `$data`: Map<String, Any?>
        get() {
            return this.`$`.data
        }
    val `$setupState`: Map<String, Any?>
        get() {
            return this.`$`.setupState
        }
    val `$exposed`: Map<String, Any?>
        get() {
            return this.`$`.exposed
        }
    val `$props`: Map<String, Any?>
        get() {
            return this.`$`.props
        }
    val `$attrs`: Map<String, Any?>
        get() {
            return this.`$`.attrs
        }
    val `$slots`: Map<String, Any?>
        get() {
            return this.`$`.slots
        }
    val `$refs`: Map<String, Any?>
        get() {
            return this.`$`.refs
        }
    // Skips built-in components when looking up the parent
    val `$parent` : VueComponent?
        get() {
            var parent = this.`$`.parent
            while (parent?.options?.__isBuiltIn == true) {
                parent = parent.parent
            }
            return parent?.proxy
        }
    lateinit var `$page` : UniPage

    open fun `$nextTick`(task: (() -> Unit)? = null): UTSPromise<Unit> {
        return nextTick(task, this.`$`)
    }
    open fun `$forceUpdate`() {
        queueJob(this.`$`.update)
    }
    val `$root` : VueComponent?
        get() {
            return this.`$`.root?.proxy
        }

    val `$children`: UTSArray<VueComponent>
        get() {
            return getCompatChildren(this.`$`)
        }

    val `$options`: VueComponentOptions
        get() {
            return this.`$`.options
        }

    open fun `$querySelector`(selector : String) : UniElement?  {
        if (selector == "body") {
            return this.`$`.document.body
        }

        val elements = UTSArray<UniElement>()
        val el = this.`$el` ?: return null
        // A comment-node root is searched through its parent's children
        if (el.isCommentNode() && el.parentNode != null) {
                el.parentNode!!.childNodes.forEach { child ->
                getValidNodes(child, selector, elements)
            };
        } else {
            el.childNodes.forEach { child ->
                getValidNodes(child, selector, elements)
            };
        }
        return if (elements.length > 0) elements[0] else null
    }

    open fun `$querySelectorAll`(selector : String) : UTSArray<UniElement>?  {
        val elements = UTSArray<UniElement>()
        val el = this.`$el` ?: return null
        if (el.isCommentNode() && el.parentNode != null) {
            el.parentNode!!.childNodes.forEach { child ->
                getValidNodes(child, selector, elements, true)
            };
        }
        else {
            el.childNodes.forEach { child ->
                getValidNodes(child, selector, elements, true)
            };
        }
        return if (elements.length > 0) elements else null
    }

    open fun createSelectorQuery(): SelectorQuery {
        val query = createSelectorQuery.invoke() as SelectorQuery
        return query.`in`(this)
    }

    val `$el`: UniElement?
        get() {
            return this.`$`.vnode.el
        }

    open fun `$callMethod`(method : String, vararg spreadArgs: Any?) : Any? {
        val args = UTSArray<Any?>(*spreadArgs)
        val fn = `$`.type.type.findVueMethod(method, this)
        if (fn !== null) {
            if (fn is Function<*>) {
                return callFunction (fn, args)
            }

            if (fn is Method) {
                return createMethodInvoker(fn, args, this).invoke()
            }
        }
        handleError("method " + method + " not found", this.`$`, ERROR_CODES_METHOD)
        return null
    }

    open fun `$emit`(event: String, vararg do_not_transform_spread: Any) {
        this.`$`.emit(event, *do_not_transform_spread)
    }

    open fun `$watch`(source: Any, value: Function<*>?, options : WatchOptions? = null) {
        instanceWatch(this.`$`, source, value, options)
    }

    open fun `$initInstance`(options : VueComponentOptions) {}
}
