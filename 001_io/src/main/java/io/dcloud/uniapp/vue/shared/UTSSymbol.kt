/*
 * Wraps an optional description that toString prints as Symbol(name). keyFor finds a symbol's
 * registry key by comparing identity.
 */
package io.dcloud.uniapp.vue.shared

/**
 * UTS中的Symbol类实现
 * 用于创建唯一的标识符，可用作对象属性的键
 */
open class UTSSymbol(open var name: String? = null) {    
    companion object {
        /**
         * 返回与某个symbol相关联的在全局 symbol 注册表中的键。
         * @param symbol 需要查找的symbol
         * @returns symbol对应的键，如果找不到则返回null
         */
        fun keyFor(symbol: UTSSymbol): String? {
            var key: String? = null
            // The scan does not stop at a match, so the last key holding this same instance wins,
            // and null is returned when nothing matches.
            map.forEach { value, k ->
                if (value === symbol) {
                    key = k
                }
            }
            return key
        }
    }
    
    override fun toString(): String {
        return if (name != null) "Symbol($name)" else "Symbol()"
    }
}
