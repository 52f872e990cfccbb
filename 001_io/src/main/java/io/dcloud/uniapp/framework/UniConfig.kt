/*
 * Holds app-level settings such as entry paths, global style, tab bar and theme maps, together
 * with a readiness gate for callbacks. onReady runs a callback at once if ready is already true,
 * and otherwise queues it. Setting ready to true runs the queue in order and then empties it.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray

open class UniConfig {
    open var realEntryPagePath: String = ""

    open var entryPagePath: String = ""

    open var globalStyle: Map<String, Any?> = Map()

    open var tabBar: Map<String, Any?>? = null

    open var getTabBarConfig: () -> Map<String, Any?>? = fun (): Map<String, Any?>? {
        return null
    }

    open var conditionUrl: String = ""

    open var uniIdRouter: Map<String, Any?> = Map()

    open var themeConfig: Map<String, Map<String, Any?>> = Map()

    open var getAppStyles: () -> Map<String, Map<String, Map<String, Any?>>> = fun (): Map<String, Map<String, Map<String, Any?>>> {
        return Map()
    }

    open var _ready: Boolean = false
    /**
     * Checks _ready directly, so assigning _ready without going through the ready setter lets new
     * callbacks run at once but leaves already queued ones unrun.
     */
    open fun onReady(callback: () -> Unit) {
        if (this._ready) {
            callback()
        } else {
            (this.callbacks).push(callback)
        }
    }

    // Becoming ready runs and clears the queued callbacks.
    open var ready: Boolean
    get() = this._ready
    set(value) {
        this._ready = value
        if (value) {
            this.callbacks.forEach(fun(it: () -> Unit) {
                it()
            }
            )
            // Truncating the queue to zero keeps callbacks from running a second time if ready is
            // set to true again; setting ready to false leaves the queue untouched.
            this.callbacks.length = 0
        }
    }

    open var callbacks: UTSArray<() -> Unit> = UTSArray()
    constructor()
}
