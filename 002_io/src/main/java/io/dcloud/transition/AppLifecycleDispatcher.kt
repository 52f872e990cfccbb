package io.dcloud.transition

/**
 * Process-wide registry: listeners stay registered for the object's lifetime, are called in
 * insertion order, and duplicates are dropped.
 */
object AppLifecycleDispatcher {
    private val listeners: MutableSet<AppStateListener> by lazy { LinkedHashSet() }

    fun addListener(listener: AppStateListener) {
        listeners.add(listener)
    }

    /**
     * params are forwarded unchanged; their meaning depends on key.
     */
    fun dispatchStateChanged(key: AppStateEvent,vararg params:Any?) {
        listeners.forEach { listener ->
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
