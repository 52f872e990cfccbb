/*
 * Wraps a plugin install function, typed or untyped, and calls it through callFunction with the
 * app first, then any install options.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.vue.shared.callFunction
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA

import kotlin.Function

open class VuePlugin {

    open lateinit var installFn : Function<*>

    constructor(install: (VueApp) -> Unit) {
        // Widening to Function lets install treat both constructor forms alike.
        this.installFn = install as Function<*>
    }
    constructor(install: Function<*>) {
        this.installFn = install
    }

    fun install(app : VueApp, vararg spreadOptions: Any?) {
        val options = UTSArray<Any?>(*spreadOptions)
        // The options are passed as a single array argument after the app
        callFunction(this.installFn, _uA(app).concat(options) as UTSArray<Any?>)
    }
}
