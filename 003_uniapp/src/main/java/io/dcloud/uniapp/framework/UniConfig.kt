/*
 * Holds app routing, style, tab bar and theme settings, plus a one-shot readiness gate: onReady
 * callbacks registered before ready becomes true are queued and run once it is set true, while
 * later ones run immediately.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray

open class UniConfig {
  open var realEntryPagePath: String = ""
  open var entryPagePath: String = ""
  open var globalStyle: Map<String, Any> = Map<String, Any>()
  open var tabBar: Map<String, Any>? = null
  open var getTabBarConfig: () -> Map<String, Any>? = { null }
  open var conditionUrl: String = ""
  open var uniIdRouter: Map<String, Any> = Map<String, Any>()
  open var themeConfig: Map<String, Map<String, Any>> = Map<String, Map<String, Any>>()
  open var getAppStyles: () -> Map<String, Map<String, Map<String, Any>>> = { Map<String, Map<String, Map<String, Any>>>() }

  open var _ready: Boolean = false

  open var callbacks: UTSArray<() -> Unit> = UTSArray()

  /**
   * Runs the callback at once when already ready; otherwise queued callbacks later run in
   * registration order.
   */
  open fun onReady(callback: () -> Unit) {
    if (this._ready) {
      callback()
    } else {
      this.callbacks.push(callback)
    }
  }

  open var ready: Boolean
    get() {
      return this._ready
    }
    set(value) {
      this._ready = value
      if (value) {
        // run the callbacks queued before ready, then clear the queue
        callbacks.forEach { cb -> cb() }
        this.callbacks.length = 0
      }
    }
}
