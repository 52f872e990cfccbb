package io.dcloud.transition

import java.util.ArrayList

/**
 * 工具类：创建一个新的空列表。
 */
object ListFactory {
    /** 创建一个新的 [ArrayList] */
    fun createList(): MutableList<Any?> = ArrayList()
}
