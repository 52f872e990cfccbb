package io.dcloud.uniapp.runtime

import android.content.res.Configuration
import io.dcloud.uts.IUniActivityCallback

/**
 * Component callbacks of the page activity (configuration change, low memory, trim memory); every
 * hook is a no-op, override the ones needed.
 */
open class UniActivityComponentCallback : IUniActivityCallback {
    open fun onPreConfigurationChanged(params: UniActivityParams, newConfig: Configuration) {}
    open fun onConfigurationChanged(params: UniActivityParams, newConfig: Configuration) {}
    open fun onPreLowMemory(params: UniActivityParams) {}
    open fun onLowMemory(params: UniActivityParams) {}
    open fun onPreTrimMemory(params: UniActivityParams, level: Int) {}
    open fun onTrimMemory(params: UniActivityParams, level: Int) {}
}
