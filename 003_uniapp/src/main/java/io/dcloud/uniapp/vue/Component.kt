/*
 * Provides the runtime core of components: app and context creation, the current-instance globals,
 * error routing, lifecycle hooks, provide/inject, emit, watchers and reflection helpers.
 * setCurrentInstance makes an instance current and turns its effect scope on. injectHook,
 * injectImpl and watch default to that instance, so callers that switch it restore the previous
 * one in a finally block. Hooks are stored as LifecycleHookRunner wrappers in instance.lifecycles
 * under short codes, and invokeLifecycle runs them. User code runs through callWithErrorHandling,
 * whose failures go to handleError: first the ancestors' "ec" hooks, then the app errorHandler,
 * then the log. doWatch turns a source into a getter inside a ReactiveEffect, and its scheduler
 * runs or queues a SchedulerJob that compares values and calls the callback.
 */
@file:Suppress("UNCHECKED_CAST")

package io.dcloud.uniapp.vue

import io.dcloud.uniapp.runtime.UniCommentElement
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.vue.shared.EMPTY_OBJ
import io.dcloud.uniapp.vue.shared.__DEV__
import io.dcloud.uniapp.vue.shared.callFunction
import io.dcloud.uniapp.vue.shared.camelize
import io.dcloud.uniapp.vue.shared.hasChanged
import io.dcloud.uniapp.vue.shared.hyphenate
import io.dcloud.uniapp.vue.shared.isArray
import io.dcloud.uniapp.vue.shared.isFunction
import io.dcloud.uniapp.vue.shared.isModelListener
import io.dcloud.uniapp.vue.shared.isString
import io.dcloud.uniapp.vue.shared.toHandlerKey
import io.dcloud.uniapp.vue.shared.warn
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.console
import kotlin.jvm.internal.Ref.ObjectRef

typealias GenericComponentInstance = ComponentInternalInstance
/**
 * Data and Slots are plain aliases of the same map type, so the compiler does not keep them apart.
 */
typealias Data = Map<String, Any?>
typealias Slots = Map<String, Any?>

/** What an app shares with all its components: config, registered components and provides. */
open class VueAppContext(
    open var config: VueAppConfig = VueAppConfig(),
    open var components: Map<String, CreateVueComponent> = Map(),
    open var provides: Map<String, Any?> = Map()
) {
    // Set by createApp after the app exists; a context made by createAppContext alone keeps null
    // here.
    open var app: VueApp? = null
}

/**
 * Each call builds a fresh context with a default config and empty component and provide maps.
 */
fun createAppContext(): VueAppContext = VueAppContext()

/** Creates the app of a root component; the app shares its config with the context. */
fun createApp(rootComponent: CreateVueAppComponent): VueApp {
    val context = createAppContext()
    val app = VueApp(rootComponent, context)
    // This replaces the default config made with the context by the app's config, so components
    // reading context.config see the app's settings.
    context.config = app.config
    // This back-reference lets code that holds only the context reach its app.
    context.app = app
    return app
}

// ---- current instance ----

var currentInstance: ComponentInternalInstance? = null
/** The instance whose render function (or slot) is running. */
var currentRenderingInstance: ComponentInternalInstance? = null

// JVM names differ from the accessors of currentInstance, which have the same signatures.
@JvmName("currentInstanceOrNull")
fun getCurrentInstance(): ComponentInternalInstance? = currentInstance

@JvmName("enterInstance")
fun setCurrentInstance(instance: ComponentInternalInstance) {
    // Turning the scope on here must be paired with the off in unsetCurrentInstance; assigning
    // currentInstance directly skips both.
    currentInstance = instance
    instance.scope.on()
}

fun unsetCurrentInstance() {
    // With no current instance this does nothing; otherwise the old scope is switched off before
    // the global is cleared.
    currentInstance?.scope?.off()
    currentInstance = null
}

/**
 * A Double counter; it holds whole numbers exactly up to 2^53.
 */
private var uid = 0.0

/**
 * Post-increment returns the value before adding one: the first call gives 0.0, the next 1.0.
 */
fun nextUid(): Double = uid++

// ---- errors ----

val ERROR_CODES_SETUP_FUNCTION = "SETUP_FUNCTION"
val ERROR_CODES_RENDER_FUNCTION = "RENDER_FUNCTION"
val ERROR_CODES_WATCH_GETTER = "WATCH_GETTER"
val ERROR_CODES_WATCH_CALLBACK = "WATCH_CALLBACK"
val ERROR_CODES_WATCH_CLEANUP = "WATCH_CLEANUP"
val ERROR_CODES_NATIVE_EVENT_HANDLER = "NATIVE_EVENT_HANDLER"
val ERROR_CODES_COMPONENT_EVENT_HANDLER = "COMPONENT_EVENT_HANDLER"
val ERROR_CODES_VNODE_HOOK = "VNODE_HOOK"
val ERROR_CODES_DIRECTIVE_HOOK = "DIRECTIVE_HOOK"
/**
 * The app errorHandler itself is called with this type and a null instance. An error it throws
 * therefore goes straight to logError, not back into the handler.
 */
val ERROR_CODES_APP_ERROR_HANDLER = "APP_ERROR_HANDLER"
val ERROR_CODES_SCHEDULER = "SCHEDULER"
val ERROR_CODES_DATA = "DATA"
val ERROR_CODES_METHOD = "METHOD"
val ERROR_CODES_NATIVE_APP = "NATIVE_APP"
val ERROR_CODES_WAIT_NATIVE_RENDER = "WAIT_NATIVE_RENDER"

/** Calls fn with args, fitting them to its parameters; what it throws goes to handleError. */
fun callWithErrorHandling(fn: Any, instance: ComponentInternalInstance?, type: String, args: UTSArray<Any?>? = null): Any? {
    try {
        // A no-argument function is called directly, so any args passed are dropped.
        if (fn is Function0<*>) {
            return fn()
        }
        // Null args become an empty array before callFunction fits them to fn.
        return callFunction(fn, args ?: _uA())
    } catch (err: Throwable) {
        // handleError may rethrow (in dev by default when no handler takes it); otherwise the call
        // falls through and returns null.
        handleError(err, instance, type)
    }
    return null
}

/** Like callWithErrorHandling; an array of functions is called one after another. */
fun callWithAsyncErrorHandling(fn: Any, instance: ComponentInternalInstance?, type: String, args: UTSArray<Any?>? = null): Any? {
    // Null items are skipped, so for [f, null, g] the result is [f(), g()], one shorter than the
    // input. Nested arrays give nested results.
    if (fn is UTSArray<*>) {
        val values = UTSArray<Any?>()
        for (item in fn) {
            if (item != null) values.push(callWithAsyncErrorHandling(item, instance, type, args))
        }
        return values
    }
    return callWithErrorHandling(fn, instance, type, args)
}

/**
 * Gives the error to the errorCaptured hooks ("ec") of the ancestors (one returning false stops it),
 * then to the app's errorHandler; without an instance it is logged, or thrown when asked to.
 */
fun handleError(err: Any?, instance: ComponentInternalInstance?, type: String, throwInDev: Boolean = true, throwInProd: Boolean = false) {
    if (instance != null) {
        // The walk starts at the parent, so the failing instance's own errorCaptured hooks are not
        // called.
        var cur = instance.parent
        val exposedInstance = instance.proxy
        // The second test ends the walk at an instance that is its own parent, which would
        // otherwise loop forever.
        while (cur != null && cur !== cur.parent) {
            val errorCapturedHooks = cur.lifecycles.get(LIFECYCLE_HOOKS_ERROR_CAPTURED)
            if (errorCapturedHooks != null) {
                for (hook in errorCapturedHooks) {
                    // Only a result equal to Boolean false stops the error; null or any other
                    // value passes it on to the next hook and ancestor.
                    if (callFunction(hook, _uA(err, exposedInstance, type)) == false) {
                        return
                    }
                }
            }
            cur = cur.parent
        }
        // appContext may be uninitialized; the exception is caught and treated as no context, so
        // the error falls through to logError.
        val context = try { instance.appContext } catch (e: UninitializedPropertyAccessException) { null }
        if (context != null) {
            callWithErrorHandling(context.config.errorHandler, null, ERROR_CODES_APP_ERROR_HANDLER, _uA(err, exposedInstance, type))
            return
        }
    }
    // Reached when there is no instance or no app context; the ancestor hooks ran, but none
    // stopped the error.
    logError(err, type, throwInDev, throwInProd)
}

private fun logError(err: Any?, type: String, throwInDev: Boolean, throwInProd: Boolean) {
    // With the default flags an error is thrown in dev and only logged in prod. A value that is
    // not a Throwable is always logged.
    if (err is Throwable && ((__DEV__ && throwInDev) || (!__DEV__ && throwInProd))) {
        throw err
    }
    console.error("[Vue error] " + type + ": ", err)
}

// ---- lifecycle hooks ----

val LIFECYCLE_HOOKS_BEFORE_CREATE = "bc"
/**
 * These codes are the keys of instance.lifecycles, read by injectHook, invokeLifecycle and
 * handleError.
 */
val LIFECYCLE_HOOKS_CREATED = "c"
val LIFECYCLE_HOOKS_BEFORE_MOUNT = "bm"
val LIFECYCLE_HOOKS_MOUNTED = "m"
val LIFECYCLE_HOOKS_BEFORE_UPDATE = "bu"
val LIFECYCLE_HOOKS_UPDATED = "u"
val LIFECYCLE_HOOKS_BEFORE_UNMOUNT = "bum"
val LIFECYCLE_HOOKS_UNMOUNTED = "um"
val LIFECYCLE_HOOKS_DEACTIVATED = "da"
val LIFECYCLE_HOOKS_ACTIVATED = "a"
val LIFECYCLE_HOOKS_ERROR_CAPTURED = "ec"

/** Runs a registered hook with its instance current and tracking paused. */
internal class LifecycleHookRunner(private val type: String, private val hook: Any, private val target: ComponentInternalInstance) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? {
        // A hook of an unmounted instance is skipped and yields null.
        if (target.isUnmounted) {
            return null
        }
        // Tracking is paused so reactive reads inside the hook are not recorded as dependencies of
        // whatever effect is running.
        pauseTracking()
        // A hook can run while another instance is current, so that instance is kept and restored
        // afterwards.
        val prev = currentInstance
        setCurrentInstance(target)
        try {
            return callWithAsyncErrorHandling(hook, target, type, _uA(arg))
        } finally {
            // The previous instance is restored first, and tracking resumes last. This also
            // happens when the hook throws.
            if (prev != null) setCurrentInstance(prev) else unsetCurrentInstance()
            resetTracking()
        }
    }
}

/** Adds hook to target's hooks of the given type; returns the wrapper that will run, or null without a target. */
fun injectHook(type: String, hook: Any, target: ComponentInternalInstance? = currentInstance, prepend: Boolean = false): Any? {
    if (target == null) {
        if (__DEV__) {
            warn("$type is called when there is no active component instance to be associated with. Lifecycle injection APIs can only be used during execution of setup().")
        }
        return null
    }
    // The first hook of a type creates its array and stores it in the map; later hooks append to
    // the same array.
    val hooks = target.lifecycles.get(type) ?: UTSArray<Any>().also { target.lifecycles.set(type, it) }
    val wrappedHook = LifecycleHookRunner(type, hook, target)
    // prepend puts the hook ahead of those already registered; the onX helpers here never pass it.
    if (prepend) hooks.unshift(wrappedHook) else hooks.push(wrappedHook)
    return wrappedHook
}

/** The form for hooks that take the event's argument; registered the same way. */
fun injectHookWithArg(type: String, hook: Any, target: ComponentInternalInstance? = currentInstance, prepend: Boolean = false): Any? =
    injectHook(type, hook, target, prepend)

/**
 * The wrapper injectHook returns is dropped; with no current instance the hook is not registered
 * at all (dev only warns).
 */
fun onCreated(hook: () -> Unit, target: ComponentInternalInstance? = currentInstance) {
    injectHook(LIFECYCLE_HOOKS_CREATED, hook, target)
}

fun onBeforeMount(hook: () -> Unit, target: ComponentInternalInstance? = currentInstance) {
    injectHook(LIFECYCLE_HOOKS_BEFORE_MOUNT, hook, target)
}

fun onMounted(hook: () -> Unit, target: ComponentInternalInstance? = currentInstance) {
    injectHook(LIFECYCLE_HOOKS_MOUNTED, hook, target)
}

fun onBeforeUnmount(hook: () -> Unit, target: ComponentInternalInstance? = currentInstance) {
    injectHook(LIFECYCLE_HOOKS_BEFORE_UNMOUNT, hook, target)
}

/** Calls every hook of the list with the instance's proxy current. */
internal fun invokeLifecycle(instance: ComponentInternalInstance, type: String, arg: Any? = null) {
    // An instance without hooks of this type returns at once.
    val hooks = instance.lifecycles.get(type) ?: return
    // slice iterates a copy, so a hook that adds or removes hooks of the same type does not change
    // this loop.
    for (hook in hooks.slice()) {
        // Each entry is normally a LifecycleHookRunner, which makes its instance current itself;
        // arg is passed as a one-element array.
        callFunction(hook, _uA(arg))
    }
}

// ---- names ----

fun getComponentName(component: Any?): String? {
    // An unnamed component falls back to the simple name of its type; anything that is not one of
    // the two component kinds gives null.
    return when (component) {
        is CreateVueComponent -> component.options.name ?: component.type.simpleName
        is CreateVueAppComponent -> component.options.name ?: component.type.simpleName
        else -> null
    }
}

private val builtInTags = _uA("slot", "component", "template")

fun validateComponentName(name: String, config: VueAppConfig) {
    // Only the built-in tag check is case-insensitive ("Slot" matches); isNativeTag gets the name
    // as written. A match only warns.
    if (builtInTags.includes(name.lowercase()) || config.isNativeTag(name)) {
        warn("Do not use built-in or reserved HTML elements as component id: $name")
    }
}

// ---- provide / inject ----

/**
 * Looks key up in what the parent provides (the app's provides for a root); a missing key gives the
 * default, called first when it is a factory.
 */
internal fun resolveInjection(instance: ComponentInternalInstance?, key: String, defaultValue: Any?, treatDefaultAsFactory: Boolean, hasDefault: Boolean): Any? {
    if (instance == null) {
        if (__DEV__) warn("inject() can only be used inside setup() or functional components.")
        return null
    }
    val parent = instance.parent
    // A root (no parent, or its own parent) reads the app's provides, from the vnode's context
    // first and then the instance's.
    val provides: Map<String, Any?>? = if (parent == null || parent === instance) {
        (instance.vnode.appContext ?: try { instance.appContext } catch (e: UninitializedPropertyAccessException) { null })?.provides
    } else {
        parent.provides as Map<String, Any?>
    }
    // has() is checked rather than the value, so a key provided as null returns null rather than
    // the default.
    if (provides != null && provides.has(key)) {
        return provides.get(key)
    }
    if (hasDefault) {
        // A function default is called with the proxy only when it is treated as a factory;
        // otherwise the function itself is returned.
        return if (treatDefaultAsFactory && isFunction(defaultValue)) callFunction(defaultValue!!, _uA(instance.proxy)) else defaultValue
    }
    if (__DEV__) warn("injection \"$key\" not found.")
    return null
}

/**
 * The last parameter is passed through as hasDefault, so false makes a missing key return null
 * even when defaultValue is set. The instance falls back to currentRenderingInstance so inject
 * also resolves during render.
 */
fun injectImpl(key: String, defaultValue: Any?, treatDefaultAsFactory: Boolean, _if_61dc7197df6cd56df889325116ed67195feea7c6_compat: Boolean): Any? =
    resolveInjection(currentInstance ?: currentRenderingInstance, key, defaultValue, treatDefaultAsFactory, _if_61dc7197df6cd56df889325116ed67195feea7c6_compat)

/** Resolves the inject option of the instance's component into its inject delegate. */
fun initInject(instance: ComponentInternalInstance) {
    val data = Map<String, Any?>()
    instance.options.inject.forEach { option: Map<String, Any?>, key: String ->
        val from = (option.get("from") as String?) ?: key
        // hasDefault comes from the presence of "default", so an explicit default of null counts
        // as a default. A function default is always called as a factory here.
        data.set(key, resolveInjection(instance, from, option.get("default"), true, option.has("default")))
    }
    // The delegate is replaced as a whole, so a second call re-resolves every key.
    instance.inject = InjectDelegate(data)
}

// ---- emit ----

/**
 * Calls the listener the parent bound for event ("onX", its camelized and hyphenated forms, and "onXOnce" once);
 * the args of an "update:" event are trimmed or made numbers as its model's modifiers prop says.
 */
fun emit(instance: ComponentInternalInstance, event: String, vararg rawArgs: Any?) {
    // Emitting from an unmounted instance does nothing.
    if (instance.isUnmounted) {
        return
    }
    // A component whose vnode has no props has no listeners, so the event is dropped.
    val props = instance.vnode.props ?: return
    var args = UTSArray<Any?>(*rawArgs)
    // substring(7) skips "update:", turning "update:title" into "title".
    val modelArg = if (event.startsWith("update:")) event.substring(7) else null
    if (modelArg != null && props.has(modelArg)) {
        // modelValue reads its modifiers from "modelModifiers", any other model from
        // "<name>Modifiers". For example, emit("update:title", " a ") with titleModifiers {trim:
        // true} passes "a".
        val modifiers = props.get((if (modelArg == "modelValue") "model" else modelArg) + "Modifiers") as Map<String, Any?>?
        if (modifiers?.get("trim") == true) args = args.map(TrimStringArg)
        if (modifiers?.get("number") == true) args = args.map<Any?>(LooseNumberConverter)
    }
    var handlerName = toHandlerKey(camelize(event))
    var handler = props.get(handlerName) ?: props.get(toHandlerKey(event))
    // The hyphenated form is only tried when the capitalized event name passes isModelListener.
    if (handler == null && isModelListener("on" + event.replaceFirstChar { it.uppercase() })) {
        handlerName = toHandlerKey(hyphenate(event))
        handler = props.get(handlerName)
    }
    if (handler != null) {
        callWithAsyncErrorHandling(handler, instance, ERROR_CODES_COMPONENT_EVENT_HANDLER, args)
    }
    // The once key reuses whichever handlerName was chosen above, so it follows the same camelized
    // or hyphenated form.
    val onceHandler = props.get(handlerName + "Once")
    // emitted is kept per instance, so a once-listener runs at most once in the instance's life,
    // even when a plain listener also runs.
    if (onceHandler != null && instance.emitted.get(handlerName) != true) {
        instance.emitted.set(handlerName, true)
        callWithAsyncErrorHandling(onceHandler, instance, ERROR_CODES_COMPONENT_EVENT_HANDLER, args)
    }
}

// ---- watch ----

open class WatchOptions(
    open var deep: Boolean? = null,
    open var immediate: Boolean? = null,
    open var flush: String? = null
)

/**
 * A private object compared by identity, so "no value yet" cannot be confused with any real value,
 * including null.
 */
private val INITIAL_WATCHER_VALUE = Any()

/**
 * Runs source in an effect and calls cb with (new, old, onCleanup) when its value changes (every run
 * when deep); without cb the source is the effect. flush "pre" (default) queues the job before the
 * component updates, "post" after them, "sync" runs it at once. Returns the function that stops it.
 */
fun doWatch(source: Any, cb: Any?, options: WatchOptions?, instance: ComponentInternalInstance? = currentInstance): () -> Unit {
    var deep = options?.deep == true
    var forceTrigger = false
    var isMultiSource = false
    /**
     * Boxed so that lambdas built before the effect exists can read the cleanup and effect that
     * are set later.
     */
    val cleanup = ObjectRef<(() -> Unit)?>()
    val effectRef = ObjectRef<ReactiveEffect<Any>?>()
    /**
     * Only the latest registered cleanup is kept. It is also set as the effect's onStop, so it
     * runs when the watcher is stopped.
     */
    val onCleanup: (fn: () -> Unit) -> Unit = { fn ->
        val runner = CleanupRunner(fn, instance, cleanup, effectRef)
        cleanup.element = runner
        effectRef.element?.onStop = runner
    }
    val sourceGetter = WatchSourceGetter(instance, WarnInvalidWatchSource)
    var getter: () -> Any? = when {
        isRef(source) -> {
            // A shallow ref forces the callback, since its value can keep the same identity while
            // its contents change.
            forceTrigger = isShallow(source)
            val read: () -> Any? = { (source as Ref<Any?>).value }
            read
        }
        isReactive(source) -> {
            // A reactive object keeps its identity, so it is always watched deeply.
            deep = true
            val read: () -> Any? = { source }
            read
        }
        isArray(source) -> {
            isMultiSource = true
            // An array source forces the callback if any element is reactive or shallow; each
            // element is read through sourceGetter.
            forceTrigger = (source as UTSArray<Any?>).some { isReactive(it) || isShallow(it) }
            val read: () -> Any? = { source.map { sourceGetter(it) } }
            read
        }
        // With a callback the function is just a getter. Without one it is the effect body: the
        // previous cleanup runs and the function gets onCleanup, unless the instance is unmounted.
        isFunction(source) -> if (cb != null) {
            { callWithErrorHandling(source, instance, ERROR_CODES_WATCH_GETTER) }
        } else {
            {
                if (instance == null || !instance.isUnmounted) {
                    cleanup.element?.invoke()
                    callWithAsyncErrorHandling(source, instance, ERROR_CODES_WATCH_CALLBACK, _uA(onCleanup))
                }
            }
        }
        else -> {
            // An unsupported source only warns in dev; its getter yields null.
            if (__DEV__) {
                WarnInvalidWatchSource(source)
            }
            val read: () -> Any? = { null }
            read
        }
    }
    /**
     * traverse is added only when there is a callback, so deep has no effect on watchEffect.
     */
    if (cb != null && deep) {
        val baseGetter = getter
        getter = { traverse(baseGetter()) }
    }
    /**
     * A multi-source watch starts with one sentinel per source; three sources give three
     * sentinels.
     */
    var oldValue: Any? = if (isMultiSource) UTSArray<Any?>().also { a -> repeat((source as UTSArray<*>).size) { a.push(INITIAL_WATCHER_VALUE) } } else INITIAL_WATCHER_VALUE
    val job = SchedulerJob({
        val effect = effectRef.element!!
        if (effect.active) {
            if (cb != null) {
                val newValue = effect.run()
                // deep or forceTrigger fire the callback on every run. A multi-source watch fires
                // when any index differs from the stored array.
                val changed = deep || forceTrigger || if (isMultiSource) {
                    val old = ObjectRef<Any?>()
                    old.element = oldValue
                    val values = newValue as UTSArray<Any?>
                    (0 until values.size).any { i -> HasChangedAtIndex(old).invoke(values[i], i) }
                } else hasChanged(newValue, oldValue)
                if (changed) {
                    cleanup.element?.invoke()
                    // The first call reports null as the old value instead of the sentinel; for a
                    // multi-source watch only element 0 is checked.
                    val previous = if (oldValue === INITIAL_WATCHER_VALUE || (isMultiSource && (oldValue as UTSArray<Any?>).getOrNull(0) === INITIAL_WATCHER_VALUE)) null else oldValue
                    callWithAsyncErrorHandling(cb, instance, ERROR_CODES_WATCH_CALLBACK, _uA(newValue, previous, onCleanup))
                    // The old value is replaced only when the callback ran.
                    oldValue = newValue
                }
            } else {
                effect.run()
            }
        }
    })
    /**
     * Only watchers with a callback are marked to allow recursion in the scheduler; watchEffect
     * jobs are not.
     */
    job.allowRecurse = cb != null
    val scheduler: () -> Unit = when (options?.flush) {
        "sync" -> { { job.invoke() } }
        "post" -> { { queuePostRenderEffect(job) } }
        else -> {
            // A pre job carries the instance's uid and owner into the queue; "sync" and "post"
            // jobs do not.
            job.pre = true
            if (instance != null) {
                job.id = instance.uid
                job.ownerInstance = instance
            }
            { queueJob(job) }
        }
    }
    /**
     * An active effect scope takes precedence over the instance's scope as the effect's owner.
     */
    val effect = ReactiveEffect(getter as () -> Any, scheduler, activeEffectScope ?: instance?.scope)
    effectRef.element = effect
    if (cb != null) {
        // immediate calls the callback now with a null old value. Otherwise the first run only
        // records the old value and the dependencies.
        if (options?.immediate == true) {
            job.invoke()
        } else {
            oldValue = effect.run()
        }
    } else if (options?.flush == "post") {
        // A post-flush watchEffect defers its first run until after rendering.
        queuePostRenderEffect(SchedulerJob({ effect.run() }))
    } else {
        effect.run()
    }
    /**
     * Stopping also removes the effect from the instance's scope list.
     */
    return {
        effect.stop()
        instance?.scope?.effects?.remove(effect)
    }
}

/**
 * watch binds to currentInstance through doWatch's default.
 */
fun watch(source: Any, cb: Any, options: WatchOptions? = null): () -> Unit = doWatch(source, cb, options)

/**
 * A null callback makes the source itself the effect, as in doWatch's no-callback branch.
 */
fun watchEffect(effect: Any, options: WatchOptions? = null): () -> Unit = doWatch(effect, null, options)

/** this.$watch: a string source names a data or prop path of the instance. */
fun instanceWatch(instance: ComponentInternalInstance, source: Any, value: Function<*>?, options: WatchOptions? = null): () -> Unit {
    val getter: Any = if (isString(source)) {
        val path = resolveKeyPaths(source as String)
        val read: () -> Any? = {
            var cur: Any? = if (instance.data.has(path[0])) instance.data.get(path[0]) else instance.props.get(path[0])
            for (i in 1 until path.size) {
                cur = when (cur) {
                    is UTSArray<*> -> path[i].toIntOrNull()?.let { if (it < cur.size) cur[it] else null }
                    is Map<*, *> -> (cur as Map<Any?, Any?>).get(path[i])
                    is io.dcloud.uts.IUTSObject -> cur.get(path[i])
                    else -> null
                }
            }
            cur
        }
        read
    } else source
    val prev = currentInstance
    // The instance is made current while the watcher is created and restored afterwards, as in
    // LifecycleHookRunner.
    setCurrentInstance(instance)
    try {
        return doWatch(getter, value, options, instance)
    } finally {
        if (prev != null) setCurrentInstance(prev) else unsetCurrentInstance()
    }
}

// ---- instance helpers used by the public instance ----

/** The component proxies of the instance's rendered tree, in order. */
fun getCompatChildren(instance: ComponentInternalInstance): UTSArray<VueComponent> {
    val result = UTSArray<VueComponent>()
    fun walk(vnode: VNode?) {
        if (vnode == null) return
        val component = vnode.component
        // The walk stops at a component vnode, so only the nearest child components are collected,
        // including ones nested inside elements.
        if (component != null) {
            // A component without a proxy is skipped.
            component.proxy?.let { result.push(it) }
            return
        }
        val children = vnode.children
        // Only array children are walked; other kinds of children are ignored.
        if (children is UTSArray<*>) {
            for (child in children) if (child is VNode) walk(child)
        }
    }
    // An unmounted instance yields an empty array.
    if (instance.isMounted) walk(instance.subTree)
    return result
}

/**
 * A method of the component class by name: a function held in a field of the instance (methods are
 * compiled to function-valued fields), else a declared method.
 */
fun Class<*>.findVueMethod(name: String, instance: Any): Any? {
    // All fields up the class chain are searched before any method, so a function-valued field
    // shadows a declared method of the same name.
    var clz: Class<*>? = this
    while (clz != null && clz != Any::class.java) {
        for (field in clz.declaredFields) {
            if (field.name == name) {
                // Private fields are made readable; a matching field whose value is not a function
                // is passed over.
                field.isAccessible = true
                val value = field.get(instance)
                if (value is Function<*>) return value
            }
        }
        clz = clz.superclass
    }
    clz = this
    while (clz != null && clz != Any::class.java) {
        for (method in clz.declaredMethods) {
            // The first method with a matching name wins whatever its parameters; bridge methods
            // are skipped. The result is an unbound Method, so the caller invokes it on the
            // instance.
            if (method.name == name && !method.isBridge) return method
        }
        clz = clz.superclass
    }
    return null
}

/** Whether the element is a comment node (the anchor of a fragment, v-if or teleport). */
fun UniElement.isCommentNode(): Boolean = this is UniCommentElement || this.nodeName == "#comment" || this.nodeName == "comment"
