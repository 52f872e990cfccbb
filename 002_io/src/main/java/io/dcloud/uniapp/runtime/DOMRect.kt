package io.dcloud.uniapp.runtime

import io.dcloud.uts.UTSObject
import io.dcloud.uts.plus

/**
 * An element's box: position and size. left and top are the same values as x and y; right and
 * bottom add the size to them.
 */
class DOMRect(var x: Number = 0, var y: Number = 0, var width: Number = 0, var height: Number = 0) : UTSObject() {
    var left: Number
        get() = x
        set(value) {
            x = value
        }
    var top: Number
        get() = y
        set(value) {
            y = value
        }
    val right: Number
        get() = x + width
    val bottom: Number
        get() = y + height
}
