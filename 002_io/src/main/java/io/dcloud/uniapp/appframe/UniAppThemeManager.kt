/*
 * Tracks OS-theme and app-theme listeners for the engine's appHost, keyed by rising integer ids
 * taken from two separate counters. The OS theme handler is added to appHost at most once per
 * registration flag, and only while appHost is active. An OS change goes to the OS listeners and,
 * when the app theme is "auto", to the app listeners as well. setAppTheme writes appHost.appTheme
 * and notifies app listeners only when the visible theme changes. clear resets the flag and drops
 * all listeners, so a later init or onOsThemeChanged registers again.
 */
package io.dcloud.uniapp.appframe

import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.runtime.UniThemeChangeEvent
import io.dcloud.uts.UTSJSONObject

import java.util.concurrent.ConcurrentHashMap

object UniAppThemeManager {
  object OsThemeChangeListener : (UniThemeChangeEvent) -> Unit {
    override fun invoke(event: UniThemeChangeEvent) {
      dispatchOsThemeChange(event)
    }
  }

  /**
   * The first ids handed out are 1001 and 3001; clear does not reset these counters.
   */
  private var osThemeChangeId = 1000
  private var appThemeChangeId = 3000
  private val osThemeChangeListeners = ConcurrentHashMap<Int, (UTSJSONObject) -> Unit>()
  private val appThemeChangeListeners = ConcurrentHashMap<Int, (UTSJSONObject) -> Unit>()
  private var isRegisteredOsThemeChange = false
  private fun dispatchOsThemeChange(event: UniThemeChangeEvent) {
    for ((_, callback) in osThemeChangeListeners) {
      callback.invoke(UTSJSONObject(mapOf("osTheme" to event.theme)))
    }
    val engine = UniSDKEngine
    val appHost = engine.appHost
    if (appHost?.appTheme == "auto") {
      dispatchAppThemeChange(appHost.appid, event.theme)
    }
  }

  private fun dispatchAppThemeChange(appid: String, appTheme: String) {
    for ((_, callback) in appThemeChangeListeners) {
      callback.invoke(UTSJSONObject(mapOf("appTheme" to appTheme)))
    }
  }

  private fun registerOsThemeChange() {
    val engine = UniSDKEngine
    val appHost = engine.appHost;
    // Registration waits until appHost is active; onOsThemeChanged and setAppTheme("auto") try
    // again later.
    if (appHost != null && appHost.isActivate() == true && !isRegisteredOsThemeChange) {
      isRegisteredOsThemeChange = true;
      val appHost = engine.appHost;
      if (appHost != null) {
        @Suppress("UNCHECKED_CAST")
        appHost.addEventListener("onThemeChange", UniAppThemeManager.OsThemeChangeListener as (Any) -> Unit);
      }
    }
  }

  fun init() {
    registerOsThemeChange()
  }

  fun onOsThemeChanged(callback: (UTSJSONObject) -> Unit): Number {
    osThemeChangeId += 1
    osThemeChangeListeners[osThemeChangeId] = callback
    registerOsThemeChange()
    return osThemeChangeId
  }

  @Suppress("UNCHECKED_CAST")
  fun offOsThemeChanged(unRegisterId: Number) {
    (osThemeChangeListeners as MutableMap<Number, (UTSJSONObject) -> Unit>).remove(unRegisterId)
  }

  fun onAppThemeChanged(callback: (UTSJSONObject) -> Unit): Number {
    appThemeChangeId += 1
    appThemeChangeListeners[appThemeChangeId] = callback
    return appThemeChangeId
  }

  @Suppress("UNCHECKED_CAST")
  fun offAppThemeChanged(unRegisterId: Number) {
    (appThemeChangeListeners as MutableMap<Number, (UTSJSONObject) -> Unit>).remove(unRegisterId)
  }

  fun setAppTheme(appTheme: String) {
    val engine = UniSDKEngine
    val appHost = engine.appHost
    if (appHost != null) {
      // Example: the app theme is "auto" and the OS theme is "dark". setAppTheme("dark") stores
      // "dark" without dispatching, because the visible theme stays the same. setAppTheme("light")
      // falls through and dispatches "light".
      if (appHost.appTheme == "auto" && appTheme != "auto") {
        if (appHost.osTheme == appTheme) {
          if (appHost.appTheme != appTheme) {
            appHost.appTheme = appTheme
          }
          return;
        }
      } else if (appHost.appTheme == appTheme) {
        return;
      } else if (appTheme == "auto" && appHost.osTheme == appHost.appTheme) {
        appHost.appTheme = appTheme;
        return;
      }
      appHost.appTheme = appTheme
      if (appTheme != "auto") {
        dispatchAppThemeChange(appHost.appid, appTheme)
      } else {
        // On entering "auto", the OS listener is registered if needed, and app listeners receive
        // the current OS theme.
        registerOsThemeChange()
        dispatchAppThemeChange(appHost.appid, appHost.osTheme)
      }
    }
  }

  fun clear() {
    isRegisteredOsThemeChange = false
    appThemeChangeListeners.clear()
    osThemeChangeListeners.clear()
  }
}
