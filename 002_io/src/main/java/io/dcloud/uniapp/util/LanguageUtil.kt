package io.dcloud.uniapp.util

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
}
