/*
 * Gathers device facts for the app runtime: RAM and internal storage, CPU ABIs, network class, SIM
 * operator, the Harmony OS brand, root indicators and a persisted device id. The network and SIM
 * queries check the privacy-consent flag from UTSAndroid first and return a neutral value when
 * consent is missing. The only shared state is the device id kept in SPUtil, created on first
 * request and reused afterwards. The methods are independent, so no call order is required.
 */
package io.dcloud.uniapp.util

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import io.dcloud.uts.UTSAndroid
import java.io.File
import java.util.UUID

object AppUtil {
    /**
     * Network-class codes returned as strings by getNetWorkType; callers compare against these
     * exact digits.
     */
    private const val CONNECTION_UNKNOW = "0"
    private const val NETTYPE_NONE = "1"
    private const val CONNECTION_ETHERNET = "2"
    private const val NETTYPE_WIFI = "3"
    private const val CONNECTION_CELL2G = "4"
    private const val CONNECTION_CELL3G = "5"
    private const val CONNECTION_CELL4G = "6"
    private const val CONNECTION_CELL5G = "7"
    // Locations of su binaries and known root tools
    private val rootRelatedDirs: Array<String> = arrayOf(
        "/su",
        "/su/bin/su",
        "/sbin/su",
        "/data/local/xbin/su",
        "/data/local/bin/su",
        "/data/local/su",
        "/system/xbin/su",
        "/system/bin/su",
        "/system/sd/xbin/su",
        "/system/bin/failsafe/su",
        "/system/bin/cufsdosck",
        "/system/xbin/cufsdosck",
        "/system/bin/cufsmgr",
        "/system/xbin/cufsmgr",
        "/system/bin/cufaevdd",
        "/system/xbin/cufaevdd",
        "/system/bin/conbb",
        "/system/xbin/conbb"
    )
    /**
     * Free bytes on the data partition, computed as free blocks times block size.
     */
    private fun getAvailableInternalMemorySize(): Long {
        val path = Environment.getDataDirectory()
        val stat = StatFs(path.path)
        // Both factors are widened to Long before multiplying, because 1,000,000 blocks of 4096
        // bytes is 4,096,000,000, which would overflow Int.
        val blockSize = stat.blockSize.toLong()
        val availableBlocks = stat.availableBlocks.toLong()
        return availableBlocks * blockSize
    }
    /**
     * Total bytes on the data partition, computed the same way as the free size but from the full
     * block count.
     */
    private fun getTotalInternalMemorySize(): Long {
        val path = Environment.getDataDirectory()
        val stat = StatFs(path.path)
        val blockSize = stat.blockSize.toLong()
        val totalBlocks = stat.blockCount.toLong()
        return totalBlocks * blockSize
    }
    /**
     * Fills RAM figures from ActivityManager and storage figures from StatFs; any throw is
     * swallowed, so fields not yet assigned stay 0 rather than failing the caller.
     */
    fun getMemoryInfo(context: Context): MemoryInfo {
        val memoryInfo = MemoryInfo()
        try {
            val systemService = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo()
            systemService.getMemoryInfo(mi)
            memoryInfo.availMem = mi.availMem
            memoryInfo.totalMem = mi.totalMem
            memoryInfo.availableInternalMemorySize = getAvailableInternalMemorySize()
            memoryInfo.totalInternalMemorySize = getTotalInternalMemorySize()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return memoryInfo
    }
    /**
     * Plain holder whose fields are all byte counts, defaulting to 0 when a lookup did not
     * complete.
     */
    class MemoryInfo {
        var totalMem: Long = 0
        var availMem: Long = 0
        var availableInternalMemorySize: Long = 0
        var totalInternalMemorySize: Long = 0
    }
    /**
     * Reads the OS brand by reflection and compares it to "Harmony" ignoring case; a missing class
     * or method, or any other throw, yields false.
     */
    fun isHarmonyOs() : Boolean{
        try {
            val c = Class.forName("com.huawei.system.BuildEx")
            val method = c.getMethod("getOsBrand")
            // The method is invoked with the class object as receiver, which is accepted for a
            // static method.
            val rst = method.invoke(c)
            return "Harmony".equals(rst.toString(), true) ;
        } catch (e: Throwable) {
            return false;
        }
    }
    /**
     * Joins the supported ABIs with commas and no trailing separator, e.g. arm64-v8a and
     * armeabi-v7a give "arm64-v8a,armeabi-v7a".
     */
    fun getAbis(): String {
        val abis: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Build.SUPPORTED_ABIS
        }
        else {
            // Before Lollipop only the two legacy fields exist, so the result always has exactly
            // two entries, the second possibly empty.
            arrayOf(Build.CPU_ABI, Build.CPU_ABI2)
        }
        val abisBuilder = StringBuilder()
        for (i in abis.indices) {
            abisBuilder.append(abis[i])
            if (i < abis.size -1 ) {
                abisBuilder.append(',')
            }
        }
        return abisBuilder.toString()
    }

    /**
     * Checks run in order: no privacy consent gives "0", a missing network-state permission on API
     * 23+ or no available network gives "1", and an available network of a type other than Wi-Fi
     * or mobile stays "0".
     */
    fun getNetWorkType(context: Context): String {
        if (!isPrivacyAgree()) {
            return CONNECTION_UNKNOW
        }
        var rst = NETTYPE_NONE
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            return rst
        }
        val connectMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectMgr.activeNetworkInfo
        if (networkInfo == null || !networkInfo.isAvailable) {
            return rst
        } else {
            // From here on a network exists, so the default becomes unknown rather than none.
            rst = CONNECTION_UNKNOW
        }
        when(networkInfo.type) {
            ConnectivityManager.TYPE_WIFI -> {
                rst = NETTYPE_WIFI
            }
            ConnectivityManager.TYPE_MOBILE -> {
                // Mobile subtypes map to 2G/3G/4G/5G codes; HSPA+ is counted as 4G here.
                when (networkInfo.subtype) {
                    TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN -> {
                        rst = CONNECTION_CELL2G
                    }
                    TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA -> {
                        rst = CONNECTION_CELL3G
                    }
                    TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EHRPD -> {
                        rst = CONNECTION_CELL3G
                    }
                    TelephonyManager.NETWORK_TYPE_HSPAP -> {
                        rst = CONNECTION_CELL4G
                    }
                    TelephonyManager.NETWORK_TYPE_TD_SCDMA, TelephonyManager.NETWORK_TYPE_IWLAN -> {
                        rst = CONNECTION_CELL3G
                    }
                    TelephonyManager.NETWORK_TYPE_LTE -> {
                        rst = CONNECTION_CELL4G
                    }
                    TelephonyManager.NETWORK_TYPE_NR -> {
                        rst = CONNECTION_CELL5G
                    }
                    else -> {
                        // An unlisted subtype value is returned as its decimal text, not as one of
                        // the fixed codes.
                        rst = "" + networkInfo.subtype
                    }
                }
            }
        }
        return rst
    }

    fun isPrivacyAgree(): Boolean {
        return UTSAndroid.isPrivacyAgree()
    }

    /**
     * Returns the operator code only when consent is given and the SIM is ready; every other case
     * gives an empty string.
     */
    fun getSimOperator(context: Context): String {
        if (!isPrivacyAgree()) {
            return ""
        }
        val tm  = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        if (tm.simState == TelephonyManager.SIM_STATE_READY) {
            return tm.simOperator
        }
        return ""
    }

    // Rooted if a su binary or root tool exists, or the build is signed with test keys
    fun hasRootPrivilege(): Boolean {
        // The scan stops at the first listed path that exists.
        var hasSu = false
        for (path in rootRelatedDirs) {
            if (File(path).exists()) {
                hasSu = true
                break
            }
        }
        val buildTags = Build.TAGS
        // A test-keys build tag reports root even when no listed file was found.
        if (buildTags != null && buildTags.contains("test-keys"))
            return true
        return hasSu
    }

    private const val DCLOUD_DEVICE_ID = "DCLOUD_DEVICE_ID"
    /**
     * The first call stores a random UUID under the key; later calls return that stored value, so
     * the id is stable until the preference is cleared.
     */
    fun getDeviceId(context: Context): String {
        val id = SPUtil.get(DCLOUD_DEVICE_ID)
        if (id == null) {
            val newId = UUID.randomUUID().toString()
            SPUtil.put(DCLOUD_DEVICE_ID, newId)
            return newId
        }
        return id
    }

}
