package io.dcloud.uniapp.runtime

import io.dcloud.uts.UTSArray

/**
 * 2D drawing on an element (element.getDrawableContext()): canvas-style path, text and rectangle
 * commands in dip, drawn on the element's view when update() is called.
 */
interface DrawableContext {
    var fillStyle: String
    var font: String
    var lineCap: String
    var lineDashOffset: Number
    var lineJoin: String
    var lineWidth: Number
    var strokeStyle: String
    var textAlign: String
    fun beginPath()
    fun closePath()
    fun moveTo(x: Number, y: Number)
    fun lineTo(x: Number, y: Number)
    fun arc(x: Number, y: Number, radius: Number, startAngle: Number, endAngle: Number, anticlockwise: Boolean = false)
    fun bezierCurveTo(cp1x: Number, cp1y: Number, cp2x: Number, cp2y: Number, x: Number, y: Number)
    fun rect(x: Number, y: Number, width: Number, height: Number)
    fun stroke()
    fun strokeRect(x: Number, y: Number, width: Number, height: Number)
    fun strokeText(text: String, x: Number, y: Number)
    fun fill(fillRule: String = "nonzero")
    fun fillRect(x: Number, y: Number, width: Number, height: Number)
    fun fillText(text: String, x: Number, y: Number)
    fun setLineDash(segments: UTSArray<Number>)
    fun reset()
    fun update()
}
