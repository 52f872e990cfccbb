/*
 * Overflow modes for a node. fromInt maps the integer codes 0 to 2 onto them in declaration order.
 */
package io.dcloud.uniapp.dom.flexbox

/**
 * 溢出时要做的处理(滚动)
 */
enum class FlexOverflow {
    VISIBLE,
    HIDDEN,
    SCROLL;

    companion object {
        /**
         * The default is HIDDEN, not the first constant VISIBLE.
         */
        val DEFAULT: FlexOverflow = HIDDEN

        fun fromInt(value: Int): FlexOverflow {
            when (value) {
                0 -> return VISIBLE
                1 -> return HIDDEN
                2 -> return SCROLL
            }
            // Any code outside 0 to 2 throws.
            throw IllegalArgumentException("Unknown enum value: $value")
        }
    }
}
