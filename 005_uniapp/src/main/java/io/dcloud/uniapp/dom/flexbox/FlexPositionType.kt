/*
 * CSS position values, built either from an integer code or from a CSS keyword.
 */
package io.dcloud.uniapp.dom.flexbox

enum class FlexPositionType {
    RELATIVE,
    ABSOLUTE,
    FIXED,
    STICKY,
    STATIC;

    companion object {
        val DEFAULT: FlexPositionType = RELATIVE
        /**
         * Codes 0 to 4 follow declaration order. Any other code, for example 5, throws
         * IllegalArgumentException.
         */
        fun fromInt(value: Int): FlexPositionType {
            when (value) {
                0 -> return RELATIVE
                1 -> return ABSOLUTE
                2 -> return FIXED
                3 -> return STICKY
                4 -> return STATIC
            }
            throw IllegalArgumentException("Unknown enum value: $value")
        }
        /**
         * Matching is exact and case-sensitive. null, "Absolute" or an unknown keyword yields
         * fallbakValue, which is RELATIVE unless the caller passes another value.
         */
        fun fromString(value:String?, fallbakValue: FlexPositionType = DEFAULT):FlexPositionType{
            return when (value) {
                "static" -> STATIC
                "sticky" -> STICKY
                "relative" -> RELATIVE
                "fixed" -> FIXED
                "absolute" -> ABSOLUTE
                else -> fallbakValue
            }
        }

    }
}
