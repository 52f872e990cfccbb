/*
 * Holds one app's setup: plugins applied through use, components registered in or looked up from
 * the shared VueAppContext, and values provided under string keys. The registering methods return
 * the app itself, so calls can be chained. mount builds a root ComponentInternalInstance from the
 * creation component's options. It then has that component create a VueAppComponent and passes it
 * the native app, this VueApp and the UniApp. Repeats only warn: repeated plugins are skipped,
 * while components and provided keys are overwritten.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.framework.UniApp
import io.dcloud.uniapp.runtime.UniNativeApp
import io.dcloud.uts.Set
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uniapp.vue.shared.__DEV__
import io.dcloud.uniapp.vue.shared.warn
import io.dcloud.uniapp.vue.shared.isFunction
import io.dcloud.uniapp.vue.shared.callFunction

open class VueApp(
    type: CreateVueAppComponent,
    context: VueAppContext
) {
    open val version: String = "4.0.0"

    //app.config
    open val config: VueAppConfig = VueAppConfig()

    private var isMounted: Boolean = false

    /**
     * Plugins already applied; checked before each install so the same plugin value is applied at
     * most once.
     */
    private var installedPlugins: Set<Any> = Set()

    //createApp(type)
    open var type: CreateVueAppComponent = type

    open var context: VueAppContext = context

    /**
     * The typed overloads only widen the plugin to Any and re-spread the options, so every install
     * goes through the Any overload.
     */
    open fun use(plugin: (app: VueApp) -> Unit, vararg spreadOptions: Any?): VueApp {
        val options = UTSArray(*spreadOptions)
        return use(plugin as Any, *options.toTypedArray())
    }

    open fun use(plugin: Function<*>, vararg spreadOptions: Any?): VueApp {
        val options = UTSArray(*spreadOptions)
        return use(plugin as Any, *options.toTypedArray())
    }

    open fun use(plugin: VuePlugin, vararg spreadOptions: Any?): VueApp {
        val options = UTSArray(*spreadOptions)
        return use(plugin as Any, *options.toTypedArray())
    }

    open fun use(plugin: Any, vararg spreadOptions: Any?): VueApp {
        val options = UTSArray(*spreadOptions)
        if (installedPlugins.has(plugin)) {
            if (__DEV__) {
                warn("Plugin has already been applied to target app.")
            }
        } else {
            // Function plugins get the app first, then the options: use(p, 1, 2) calls p(app, 1,
            // 2).
            if (isFunction(plugin)) {
                val args = _uA(this)
                callFunction(plugin, args.concat(options) as UTSArray<Any?>)
            } else if (plugin is VuePlugin) {
                plugin.install(this, *options.toTypedArray())
            } else {
                warn("Plugin is invalid.")
            }
            // Recorded even when invalid, so a second call with the same value warns that it was
            // already applied rather than that it is invalid.
            installedPlugins.add(plugin)
        }
        return this
    }

    open fun component(name: String): CreateVueComponent? {
        return componentInternal(name, null) as CreateVueComponent?
    }

    open fun component(name: String, componentClass: CreateVueComponent): VueApp {
        return componentInternal(name, componentClass) as VueApp
    }

    // Registers the component when one is given, otherwise looks it up
    open fun componentInternal(name: String, componentClass: CreateVueComponent? = null): Any? {
        if (__DEV__) {
            validateComponentName(name, context.config)
            if (componentClass != null && context.components.has(name)) {
                warn("Component \"${name}\" has already been registered in target app.")
            }
        }
        // With a class given, it replaces any component under that name and the app is returned
        // for chaining; otherwise the lookup result, possibly null, is returned.
        if (componentClass != null) {
            context.components.set(name, componentClass)
            return this
        }
        return context.components.get(name)
    }

    open fun mount(app: UniNativeApp, uniApp: UniApp) {
        // A second mount only warns; it still builds and mounts a fresh root instance.
        if (!this.isMounted) {
            this.isMounted = true
        } else {
            warn("App(" + app.appid + ") has already been mounted.")
        }
        // The root instance and its vnode both get the "app" renderer, and the instance takes the
        // creation component's options before create runs.
        val ins = ComponentInternalInstance()
        ins.vnode = _cC()
        ins.vnode.renderer = "app"
        ins.renderer = "app"
        ins.options = type.options
        (type.create(ins) as VueAppComponent).mount(
            app,
            this@VueApp,
            uniApp
        )

    }

    open fun unmount() {
        if (!this.isMounted && __DEV__) {
            warn("Cannot unmount an app that is not mounted.")
        }
    }

    open fun <T> provide(key: String, value: T): VueApp {
        if (__DEV__ && context.provides.has(key)) {
            warn(
                "App already provides property with key \"${key}\". It will be overwritten with the new value."
            )
        }
        // Stored even when the key exists, so the last provide wins.
        context.provides.set(key, value)
        return this
    }
}
