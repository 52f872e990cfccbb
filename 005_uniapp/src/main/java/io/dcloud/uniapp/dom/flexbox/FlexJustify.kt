/*
 * Justify-content constants built from integer codes, with FLEX_START as the default.
 */
package io.dcloud.uniapp.dom.flexbox

enum class FlexJustify {
  FLEX_START, CENTER, FLEX_END, SPACE_BETWEEN, SPACE_AROUND, SPACE_EVENLY;

  companion object {
    val DEFAULT = FLEX_START
    fun fromInt(value: Int): FlexJustify {
      // Codes 0 to 5 equal the ordinals; other values throw IllegalArgumentException.
      return when (value) {
        0 -> FLEX_START
        1 -> CENTER
        2 -> FLEX_END
        3 -> SPACE_BETWEEN
        4 -> SPACE_AROUND
        5 -> SPACE_EVENLY
        else -> throw IllegalArgumentException("Unknown enum value: $value")
      }
    }
  }
}
