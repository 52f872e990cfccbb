/*
 * Holds a text shadow's offsets, blur radius and optional color as strings.
 */
package io.dcloud.animation

data class TextShadow(
    var offsetX: String,
    var offsetY: String,
    var blurRadius: String = "0",
    var color: String? = null
)
