/*
 * Integer-backed move kinds numbered 0 to 2, whose and/or overrides only defer to the UTSEnumInt
 * defaults.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.UTSEnumInt

internal enum class MoveType__1(override val value: Int) : UTSEnumInt {
    ENTER(0),
    LEAVE(1),
    REORDER(2);

    override fun and(other: UTSEnumInt): Int {
        return super.and(other)
    }

    override fun or(other: UTSEnumInt): Int {
        return super.or(other)
    }
}
