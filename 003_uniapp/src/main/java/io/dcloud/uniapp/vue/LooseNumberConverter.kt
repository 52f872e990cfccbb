/*
 * A function object that converts any value with looseToNumber.
 */
package io.dcloud.uniapp.vue

internal object LooseNumberConverter : (Any?) -> Number {
    override fun invoke(a: Any?): Number {
        return looseToNumber(a)
    }
}
