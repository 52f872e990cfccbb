/*
 * Gathers device facts for the runtime: RAM and internal storage sizes, CPU ABIs, network and SIM
 * details, a root check and a stored device id. Network and SIM queries first ask UTSAndroid
 * whether privacy consent was given, and return a neutral value without it. Storage figures come
 * from StatFs on the data directory and RAM figures from ActivityManager. The device id is made
 * once and then read back from SPUtil storage.
 */
package io.dcloud.uniapp.util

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

public object AppUtil {
    /**
     * All four sizes are in bytes and stay 0 when getMemoryInfo fails before reaching them.
     */
    class MemoryInfo : Object() {
        public var totalMem: Long = 0
        public var availMem: Long = 0

        public var availableInternalMemorySize: Long = 0
        public var totalInternalMemorySize: Long = 0
    }


    // 可用内存内部存储空间
    private fun getAvailableInternalMemorySize(): Long {
        val path = Environment.getDataDirectory();
        val stat = StatFs(path.path);
        // Both factors become Long before multiplying so large volumes don't overflow Int; e.g.
        // 4096-byte blocks times 1,000,000 free blocks gives 4,096,000,000 bytes.
        val blockSize = stat.blockSize.toLong();
        val availableBlocks = stat.availableBlocks.toLong();
        return availableBlocks * blockSize;
    }

    // 内部存储总空间
    private fun getTotalInternalMemorySize(): Long {
        val path = Environment.getDataDirectory();
        val stat = StatFs(path.path);
        val blockSize = stat.blockSize.toLong();
        val blockCount = stat.blockCount.toLong();
        return blockCount * blockSize;
    }

    fun getMemoryInfo(context: Context): MemoryInfo {
        var memoryInfo = MemoryInfo()
        try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val systemMemInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(systemMemInfo)
            memoryInfo.availMem = systemMemInfo.availMem
            memoryInfo.totalMem = systemMemInfo.totalMem
            memoryInfo.availableInternalMemorySize = getAvailableInternalMemorySize()
            memoryInfo.totalInternalMemorySize = getTotalInternalMemorySize()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return memoryInfo
    }

    /**
     * Returns true only when the vendor BuildEx class loads and reports the brand "Harmony",
     * ignoring case; any reflection failure gives false.
     */
    fun isHarmonyOs(): Boolean {
        return try {
            val buildExClass = Class.forName("com.huawei.system.BuildEx")
            val osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass)
            "Harmony".equals(osBrand.toString(), true)
        } catch (e: Throwable) {
            false
        }
    }

    fun getAbis(): String {
        // Lollipop and later list every supported ABI; older releases give at most the primary and
        // secondary ones.
        val abis = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Build.SUPPORTED_ABIS
        } else {
            arrayOf<String>(Build.CPU_ABI, Build.CPU_ABI2)
        }
        val sb = StringBuilder()
        // Joins with commas and no trailing one, e.g. [arm64-v8a, armeabi-v7a] becomes
        // "arm64-v8a,armeabi-v7a".
        for (i in abis.indices) {
            sb.append(abis[i])
            if (i < abis.size - 1) {
                sb.append(',')
            }
        }
        return sb.toString()
    }


    /**
     * Network type codes that getNetWorkType returns as strings.
     */
    private const val CONNECTION_UNKNOW = "0" //未知
    private const val NETTYPE_NONE = "1" //无网络
    private const val CONNECTION_ETHERNET = "2" //有线网络
    private const val NETTYPE_WIFI = "3" //wifi

    private const val CONNECTION_CELL2G = "4" //2g

    private const val CONNECTION_CELL3G = "5"  //3g

    private const val CONNECTION_CELL4G = "6" //4g
    private const val CONNECTION_CELL5G = "7" //5g

    public fun getNetWorkType(context: Context): String {

        // Without consent no system service is touched and the answer is "0".
        if (!isPrivacyAgree()) {
            return CONNECTION_UNKNOW
        }
        // Stays "1" when the permission is missing on Android 6 and later, or when there is no
        // available active network.
        var type: String = NETTYPE_NONE

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED
        ) {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connectivityManager.activeNetworkInfo
            if ((networkInfo != null) && (networkInfo.isAvailable)) {
                // A connected network that is neither Wi-Fi nor mobile, such as Ethernet, ends as
                // "0".
                type = CONNECTION_UNKNOW
                if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                    type = NETTYPE_WIFI
                } else if (networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                    // Mobile subtypes map to generation codes; e.g. NETWORK_TYPE_LTE gives "6" and
                    // NETWORK_TYPE_NR gives "7".
                    when (networkInfo.subtype) {
                        TelephonyManager.NETWORK_TYPE_GPRS,
                        TelephonyManager.NETWORK_TYPE_EDGE,
                        TelephonyManager.NETWORK_TYPE_CDMA,
                        TelephonyManager.NETWORK_TYPE_1xRTT,
                        TelephonyManager.NETWORK_TYPE_IDEN -> {
                            type = CONNECTION_CELL2G
                        }

                        TelephonyManager.NETWORK_TYPE_UMTS,
                        TelephonyManager.NETWORK_TYPE_HSDPA,
                        TelephonyManager.NETWORK_TYPE_HSUPA,
                        TelephonyManager.NETWORK_TYPE_HSPA -> {
                            type = CONNECTION_CELL3G //联通3G
                        }
                        TelephonyManager.NETWORK_TYPE_EVDO_0,
                        TelephonyManager.NETWORK_TYPE_EVDO_A,
                        TelephonyManager.NETWORK_TYPE_EVDO_B,
                        TelephonyManager.NETWORK_TYPE_EHRPD -> {
                            type = CONNECTION_CELL3G
                        }
                        TelephonyManager.NETWORK_TYPE_LTE,
                        TelephonyManager.NETWORK_TYPE_HSPAP -> {
                            type = CONNECTION_CELL4G
                        }
                        TelephonyManager.NETWORK_TYPE_TD_SCDMA,
                        TelephonyManager.NETWORK_TYPE_IWLAN -> {
                            type = CONNECTION_CELL3G
                        }
                        TelephonyManager.NETWORK_TYPE_NR -> {
                            type = CONNECTION_CELL5G
                        }
                        else -> {
                            // Subtypes not listed come back as their raw number in decimal form.
                            type = networkInfo.subtype.toString()
                        }
                    }
                }
            }
        }
        return type
    }

    public fun isPrivacyAgree(): Boolean {
        return UTSAndroid.isPrivacyAgree()
    }

    public fun getSimOperator(context: Context): String {
        var operator = ""
        if (isPrivacyAgree()) {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager;
            // Returns the operator code, MCC followed by MNC, only while the SIM is ready;
            // otherwise the empty string.
            if (tm.simState == TelephonyManager.SIM_STATE_READY) {
                operator = tm.simOperator;
            }
        }
        return operator
    }

    private val rootRelatedDirs = arrayOf<String>(
        "/su", "/su/bin/su", "/sbin/su", "/data/local/xbin/su",
        "/data/local/bin/su", "/data/local/su", "/system/xbin/su", "/system/bin/su",
        "/system/sd/xbin/su", "/system/bin/failsafe/su", "/system/bin/cufsdosck",
        "/system/xbin/cufsdosck", "/system/bin/cufsmgr", "/system/xbin/cufsmgr",
        "/system/bin/cufaevdd", "/system/xbin/cufaevdd", "/system/bin/conbb",
        "/system/xbin/conbb"
    )

    /**
     * 判断当前设备是否有root执行权限
     */
    public fun hasRootPrivilege(): Boolean {
        var bool: Boolean = false;
        // Stops at the first path that exists; one hit is enough.
        for (i in rootRelatedDirs) {
            if (File(i).exists()) {
                bool = true;
                break;
            }
            ;
        };
        val tags: String? = Build.TAGS;
        if (tags != null) {
            // A build signed with test keys counts as rooted whatever the file scan found.
            if (tags.contains("test-keys")) {
                return bool or true;
            }
            ;
        }
        if (!bool) return false;
        return true;
    };

    private const val DCLOUD_DEVICE_ID = "DCLOUD_DEVICE_ID"
    public fun getDeviceId(context: Context): String {
        // The first call makes a random UUID and stores it; later calls return the stored one, so
        // the id stays the same for as long as that storage is kept.
        var duuid : String? = SPUtil.get(DCLOUD_DEVICE_ID)
        if (duuid == null) {
            duuid = UUID.randomUUID().toString()
            SPUtil.put(DCLOUD_DEVICE_ID, duuid)
        }
        return duuid
    }
}
