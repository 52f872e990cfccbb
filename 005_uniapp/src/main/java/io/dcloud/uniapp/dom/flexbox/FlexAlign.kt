/*
 * One enum serves the align-items, align-content and align-self defaults, and is built from
 * integer codes or CSS keywords.
 */
package io.dcloud.uniapp.dom.flexbox

enum class FlexAlign {
  AUTO, FLEX_START, CENTER, FLEX_END, STRETCH, BASELINE, SPACE_BETWEEN, SPACE_AROUND;

  companion object {
    fun fromInt(value: Int): FlexAlign {
      // Codes 0 to 7 follow declaration order, so each value equals the ordinal; any other code
      // throws IllegalArgumentException.
      return when (value) {
        0 -> AUTO
        1 -> FLEX_START
        2 -> CENTER
        3 -> FLEX_END
        4 -> STRETCH
        5 -> BASELINE
        6 -> SPACE_BETWEEN
        7 -> SPACE_AROUND
        else -> throw IllegalArgumentException("Unknown enum value: $value")
      }
    }

    fun fromString(value: String?, fallbakValue: FlexAlign = AUTO): FlexAlign {
      // Null or unknown keywords, such as "left", return fallbakValue, which defaults to AUTO.
      return when (value) {
        "auto" -> AUTO
        "stretch" -> STRETCH
        "flex-start" -> FLEX_START
        "center" -> CENTER
        "flex-end" -> FLEX_END
        "baseline" -> BASELINE
        "space-between" -> SPACE_BETWEEN
        "space-around" -> SPACE_AROUND
        else -> fallbakValue
      }
    }
  }
}
