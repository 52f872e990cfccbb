/*
 * Integer-coded kinds of node move: enter, leave and reorder.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.UTSEnumInt

enum class MoveType(override val value:Int):UTSEnumInt{
    ENTER(0),
    LEAVE(1),
    REORDER(2)
}
