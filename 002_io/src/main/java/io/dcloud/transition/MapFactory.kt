package io.dcloud.transition

import java.util.LinkedHashMap

/**
 * 工具类：创建一个新的空 Map。
 */
object MapFactory {
    /** 创建一个新的 [LinkedHashMap] */
    fun createMap(): MutableMap<String, Any?> = LinkedHashMap()
}
