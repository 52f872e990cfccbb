/*
 * A symbol with an optional name, printed as Symbol(name) or Symbol(). keyFor compares map values
 * by identity and returns the last matching key, or null.
 */
package io.dcloud.uniapp.vue.shared

open class UTSSymbol(open var name: String? = null) {
    companion object {
        fun keyFor(symbol: UTSSymbol): String? {
            var key: String? = null
            map.forEach { value, k ->
                if (value === symbol) {
                    key = k
                }
            }
            return key
        }
    }

    override fun toString(): String {
        return if (name != null) {
            "Symbol($name)"
        } else {
            "Symbol()"
        }
    }
}
