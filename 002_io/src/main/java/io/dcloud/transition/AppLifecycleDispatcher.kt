package io.dcloud.transition

/**
 * Process-wide registry: listeners stay registered until removed, are called in insertion order,
 * and duplicates are dropped.
 */
object AppLifecycleDispatcher {
    private val listeners: MutableSet<AppStateListener> by lazy { LinkedHashSet() }

    fun addListener(listener: AppStateListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: AppStateListener) {
        listeners.remove(listener)
    }

    /**
     * params are forwarded unchanged; their meaning depends on key.
     */
    fun dispatchStateChanged(key: AppStateEvent,vararg params:Any?) {
        // A copy, so a listener may remove itself while it is called.
        listeners.toList().forEach { listener ->
            listener.onStateChanged(key,*params)
        }
    }

    enum class AppStateEvent{
        onTrimMemory,
        onAppConfigChange,
        onAppPause,
        onAppResume,
        onAppDestroy,
        onAppBackPressed,
        onAppActivityResult,
        onAppRequestPermissionsResult,
    }

    interface AppStateListener {
         fun onStateChanged(key: AppStateEvent,vararg params:Any?)
    }
}
