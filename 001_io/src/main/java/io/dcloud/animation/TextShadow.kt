package io.dcloud.animation

/**
 * Values are kept as unparsed strings. Blur defaults to "0", and colour is null when unset.
 */
data class TextShadow(
    val offsetX: String,
    val offsetY: String,
    val blurRadius: String = "0",
    val color: String? = null
)
