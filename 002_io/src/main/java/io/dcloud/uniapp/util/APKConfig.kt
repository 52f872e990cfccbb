/*
 * Holds process-wide app settings read from the manifest's application meta-data, and checks
 * whether the installed package file changed since the last run. initApkConfig fills DEBUG and
 * DEFAULT_APPID and marks the object initialized. isBase runs initApkConfig itself if no call has
 * done so yet. checkCoverLoadApp stands apart and keeps its state in SPUtil storage under the
 * APK_INFO name.
 */
package io.dcloud.uniapp.util

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import java.io.File

public object APKConfig {
    private const val TAG = "APKConfig"

    public var DEBUG: Boolean = false

    public var DEFAULT_APPID: String = ""

    public var AUTO_TEST: Boolean = false
    public var UNTRUSTEDCA: String = "accept"

    private var initialization: Boolean = false

    private const val APK_INFO = "dc_apk_info"

    private const val DEF_BASE_PACKAGE = "io.dcloud.uniappx"

    public fun initApkConfig(context: Context) {
        val mataData = context.getPackageManager().getApplicationInfo(
            context.getPackageName(),
            PackageManager.GET_META_DATA
        ).metaData
        // Each key is read only when present, so a missing key leaves the current value, false or
        // empty, in place.
        if (mataData != null && mataData.containsKey("DCLOUD_DEBUG")) {
            this.DEBUG = mataData.getBoolean("DCLOUD_DEBUG")
        }
        if (mataData != null && mataData.containsKey("DCLOUD_UNI_APPID")) {
            this.DEFAULT_APPID = mataData.getString("DCLOUD_UNI_APPID", this.DEFAULT_APPID)
        }
        // Set even when there is no meta-data, so later isBase calls never read the manifest
        // again.
        initialization = true
        // 处理BasePackage
        if (context.packageName == DEF_BASE_PACKAGE && TextUtils.isEmpty(DEFAULT_APPID)) {
            this.DEFAULT_APPID = "__UNI__uniappx"
        }
    }

    /**
     * 判断运行的包是否是base包
     */
    public fun isBase(context: Context): Boolean {
        if (!initialization) {
            initApkConfig(context)
        }
        return this.DEBUG && context.packageName == DEF_BASE_PACKAGE
    }

    /**
     * 检查是否覆盖安装，并记录安装包的修改时间
     */
    public fun checkCoverLoadApp(context: Context): Boolean {
        val appFile = context.packageCodePath
        val lastModifyDate = SPUtil.get("last_app_modify_date", APK_INFO)
        val newModifyDate = File(appFile).lastModified()
        var _ret = false
        // Any difference from the stored value counts as a change and the new timestamp is saved,
        // so the next call returns false until the file changes again.
        if (lastModifyDate != newModifyDate.toString()) {
            SPUtil.put("last_app_modify_date", newModifyDate.toString(), APK_INFO)
            LogUtils.d(TAG, "new_app_modify_date=$newModifyDate")
            _ret = true
        }
        LogUtils.d(TAG, "App Modify Date=$lastModifyDate;_ret=$_ret")
        return _ret
    }
}
