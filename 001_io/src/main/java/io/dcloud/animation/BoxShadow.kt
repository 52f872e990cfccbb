package io.dcloud.animation

/** One box-shadow layer in px: "[inset] <offset-x> <offset-y> [<blur> [<spread>]] <color>". */
class BoxShadow(
    val offsetX: Float,
    val offsetY: Float,
    val blur: Float,
    val spread: Float,
    val color: Int,
    val inset: Boolean
)
