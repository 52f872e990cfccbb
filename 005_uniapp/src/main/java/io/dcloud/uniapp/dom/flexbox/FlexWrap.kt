/*
 * flex-wrap modes, built from an integer code or a CSS keyword.
 */
package io.dcloud.uniapp.dom.flexbox

enum class FlexWrap {
    NOWRAP,
    WRAP,
    WRAP_REVERSE,
    /**
     * INVALID has no integer code and no keyword, so neither fromInt nor fromString returns it,
     * unless it is passed in as the fallback.
     */
    INVALID;

    companion object {
        val DEFAULT: FlexWrap = NOWRAP
        fun fromInt(value: Int): FlexWrap {
            when (value) {
                0 -> return NOWRAP
                1 -> return WRAP
                2 -> return WRAP_REVERSE
            }
            // Codes other than 0 to 2 throw, including 3 despite INVALID's ordinal.
            throw IllegalArgumentException("Unknown enum value: $value")
        }
        fun fromString(value:String?, fallbakValue: FlexWrap = DEFAULT):FlexWrap{
            // Matching is exact; null or an unknown string gives fallbakValue, which is NOWRAP
            // unless the caller passes another value.
            return when (value) {
                "nowrap" -> NOWRAP
                "wrap-reverse" -> WRAP_REVERSE
                "wrap" -> WRAP
                else -> fallbakValue
            }
        }

    }
}
