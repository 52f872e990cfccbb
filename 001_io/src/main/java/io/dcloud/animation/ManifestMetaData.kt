/*
 * Reads string values from the application's manifest meta-data. The bundle is loaded lazily from
 * the package manager on the first lookup and then cached, along with the package name, in
 * companion fields shared by every caller.
 */
package io.dcloud.animation

import android.content.Context
import android.os.Bundle
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.util.UniUtil

internal abstract class ManifestMetaData {

    companion object{
        var packageName: String? = null
        var metaData: Bundle? = null
        var enabled = false

        fun getMetaDataString(key: String): String? {
            if (metaData == null) {
                try {
                    if (packageName == null) {
                        packageName = (UniSDKEngine.mApplication as Context).packageName
                    }
                    metaData = (UniSDKEngine.mApplication as Context).packageManager
                        .getApplicationInfo(packageName!!, 128).metaData
                } catch (e: Exception) {
                    e.printStackTrace()
                    // A failed load returns null without caching anything, so the next lookup
                    // tries again.
                    return null
                }
            }
            // Values that UniUtil.isEmpty rejects give null, the same as missing keys.
            if (metaData != null && !UniUtil.isEmpty(metaData!![key])) {
                return metaData!![key].toString()
            }
            return null
        }
    }
}
