// Stands in for the runtime library's adapter registry (utslib): the hooks the app gives the runtime.
package io.dcloud.uts.utslib

/** Unit conversion hooks for rpx/px. */
interface IRuntimeAdapter {
    fun rpx2px(value: Number): Number
    fun devicePX2px(devicePX: Number): Number
}

interface IUTSAdapter {
    fun doSthOnDomThread(runable: Runnable)
    fun appTempPath(): String?
    fun appDarkMode(): Boolean
    fun appDebugMode(): Boolean
}

object UTSPlatform {
    internal var runtimeAdapter: IRuntimeAdapter? = null
    internal var platformAdapter: IUTSAdapter? = null

    fun setRuntimeAdapter(a: IRuntimeAdapter) {
        runtimeAdapter = a
    }

    fun setPlatformAdapter(a: IUTSAdapter) {
        platformAdapter = a
    }
}
