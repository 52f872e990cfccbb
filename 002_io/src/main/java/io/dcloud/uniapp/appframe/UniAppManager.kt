/*
 * Keeps a registry of app delegates keyed by appid and tracks which one is current. insetApp must
 * run before currentApp or remove is used, since reading an uninitialized lateinit property
 * throws.
 */
package io.dcloud.uniapp.appframe

object UniAppManager {
  private val apps = mutableMapOf<String, IAppDelegate>()
  @get:JvmName("currentApp")
  lateinit var currentApp: IAppDelegate
    private set

  /** The same as currentApp. */
  fun getCurrentApp(): IAppDelegate = currentApp
  val isCurrentAppInitialized: Boolean
    get() = this::currentApp.isInitialized

  fun insetApp(delegate: IAppDelegate) {
    // A repeated appid keeps the delegate registered first and makes it current again, so the
    // passed delegate is dropped.
    if (apps.containsKey(delegate.appid)) {
      currentApp = apps[delegate.appid]!!
    } else {
      apps[delegate.appid] = delegate
      currentApp = delegate
    }
  }

  fun findApp(appid: String): IAppDelegate? {
    return if (apps.containsKey(appid)) {
      apps[appid]!!
    } else {
      null
    }
  }

  fun remove(appid: String) {
    apps.remove(appid)
    if (currentApp.appid == appid) {
      currentApp.clear()
    }
  }
}
