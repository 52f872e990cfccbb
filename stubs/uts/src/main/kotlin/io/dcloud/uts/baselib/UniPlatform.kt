// Stands in for the runtime library's adapter registry (baselib): the hooks the app gives the runtime.
package io.dcloud.uts.baselib

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences

/** Told when a callback the runtime runs (a timer, a promise executor) throws. */
interface IErrorAdapter {
    fun onUTSError(e: Throwable)
}

interface IUniDeviceAdapter {
    fun getStatusHeight(context: Context): Int
    fun hasNotchInScreen(activity: Activity): Boolean
}

interface IUniNetworkAdapter {
    fun getDefaultUA(): String
    fun buildCookieHeader(cookies: MutableList<String>): String
}

interface IUniAdapter {
    fun appLogD(pTag: String, pMsg: String)
    fun appContext(): Context?
    fun isPdrUtilEmpty(o: Any?): Boolean
    fun isUniMPSDK(): Boolean
    fun isSyncDebug(): Boolean
    fun getOrCreateBundle(context: Context, pBundleName: String): SharedPreferences
}

object UniPlatform {
    private var platformAdapter: IUniAdapter? = null
    internal var errorAdapter: IErrorAdapter? = null
    internal var deviceAdapter: IUniDeviceAdapter? = null
    internal var networkAdapter: IUniNetworkAdapter? = null

    fun setPlatformAdapter(a: IUniAdapter) {
        platformAdapter = a
    }

    fun getPlatformAdapter(): IUniAdapter? = platformAdapter

    fun setErrorAdapter(a: IErrorAdapter) {
        errorAdapter = a
    }

    fun setDeviceAdapter(a: IUniDeviceAdapter) {
        deviceAdapter = a
    }

    fun setNetworkAdapter(a: IUniNetworkAdapter) {
        networkAdapter = a
    }
}
