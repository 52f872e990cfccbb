/*
 * Turns flex-direction codes or keywords into constants, defaulting to COLUMN.
 */
package io.dcloud.uniapp.dom.flexbox

enum class FlexCSSDirection {
  ROW, ROW_REVERSE,

  COLUMN, COLUMN_REVERSE, INVALID;

  companion object {
    val DEFAULT = COLUMN
    fun fromInt(value: Int): FlexCSSDirection {
      // Only codes 0 to 3 are accepted, so INVALID can never come from an integer.
      return when (value) {
        0 -> ROW
        1 -> ROW_REVERSE
        2 -> COLUMN
        3 -> COLUMN_REVERSE
        else -> throw IllegalArgumentException("Unknown enum value: $value")
      }
    }

    fun fromString(value: String?, fallbackValue: FlexCSSDirection = DEFAULT): FlexCSSDirection {
      // INVALID is returned only when it is passed as fallbackValue.
      return when (value) {
        "row" -> ROW
        "row-reverse" -> ROW_REVERSE
        "column" -> COLUMN
        "column-reverse" -> COLUMN_REVERSE
        else -> fallbackValue
      }
    }
  }
}
