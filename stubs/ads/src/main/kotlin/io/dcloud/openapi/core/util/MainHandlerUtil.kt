// Stand-in for the ad SDK's MainHandlerUtil (the SDK is not rebuilt): the main thread's Handler.
package io.dcloud.openapi.core.util

import android.os.Handler
import android.os.Looper

object MainHandlerUtil {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    fun getMainHandler(): Handler = handler
}
