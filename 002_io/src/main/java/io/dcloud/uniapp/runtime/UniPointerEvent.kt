package io.dcloud.uniapp.runtime

/**
 * One touch point, in dip: client (page without scroll), page (with scroll) and screen
 * coordinates, the pointer id and the pressure.
 */
class UniTouch {
    var identifier: Number = 0
    var clientX: Number = 0
    var clientY: Number = 0
    var pageX: Number = 0
    var pageY: Number = 0
    var screenX: Number = 0
    var screenY: Number = 0
    var force: Number = 0
}

/**
 * click and longpress: the pointer position in dip. x and y repeat clientX and clientY.
 */
open class UniPointerEvent(
    type: String,
    var clientX: Number,
    var clientY: Number,
    var x: Number,
    var y: Number,
    var pageX: Number,
    var pageY: Number,
    var screenX: Number,
    var screenY: Number
) : UniEvent(type) {
    override var bubbles: Boolean = true
    override var cancelable: Boolean = true
}
