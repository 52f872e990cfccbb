package io.dcloud.uniapp.util

import android.content.Context
import android.content.res.Resources
import androidx.core.os.ConfigurationCompat
import java.util.Locale

/**
 * 国际化资源ID到国际化资源字符串安全转换工具
 */
object LanguageUtil {
    /**
     * 类似getString，转换失败返回defString
     * @param data Map<String, Any>
     * @param defString String?
     * @return String?
     */
    fun getString(data: Map<String, Any>, defString: String?): String? {
        // Always returns defString as given; data is not read.
        return defString
    }

    private var deviceDefLocale: Locale = Locale.getDefault()
    private var appContext: Context? = null

    /** Reads the system's current first locale (the device default, whatever the app uses). */
    fun updateDeviceDefLocalLanguage(context: Context?) {
        if (context != null) appContext = context.applicationContext
        deviceDefLocale = ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0] ?: Locale.getDefault()
    }

    /** The device default language as a BCP 47 tag, e.g. "zh-CN", as of the last update. */
    fun getDeviceDefLocalLanguage(): String = deviceDefLocale.toLanguageTag()

    /** The language the app's resources use, e.g. "en-US". */
    fun getDeviceAppLanguage(): String {
        val configuration = appContext?.resources?.configuration ?: return Locale.getDefault().toLanguageTag()
        return (ConfigurationCompat.getLocales(configuration)[0] ?: Locale.getDefault()).toLanguageTag()
    }
}
