/*
 * Reads string values from the app's manifest meta-data. The Bundle is fetched once through the
 * package manager and cached in companion state along with the package name.
 */
package io.dcloud.transition

import android.content.pm.PackageManager
import android.os.Bundle
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.util.UniUtil

abstract class AppMetaData {
    companion object {
        var initialized = false
        var metaData: Bundle? = null
        var packageName: String? = null
        fun getMetaDataValue(key: String?): String? {
            if (metaData == null) {
                try {
                    if (packageName == null) {
                        packageName = UniSDKEngine.mApplication.packageName
                    }
                    val appInfo = UniSDKEngine.mApplication.packageManager.getApplicationInfo(packageName!!, PackageManager.GET_META_DATA)
                    metaData = appInfo.metaData
                } catch (e: Exception) {
                    e.printStackTrace()
                    // A failed lookup leaves metaData null, so the next call tries the package
                    // manager again.
                    return null
                }
            }
            return metaData?.let {
                // Values that UniUtil.isEmpty treats as empty come back as null; any other value
                // is returned through toString().
                if (UniUtil.isEmpty(it[key])) {
                    return null
                }
                it[key].toString()
            }
        }
    }
}
