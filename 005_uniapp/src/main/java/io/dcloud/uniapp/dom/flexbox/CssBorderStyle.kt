/*
 * Reduces CSS border-style keywords to two states: a border is drawn or it is not.
 */
package io.dcloud.uniapp.dom.flexbox

enum class CssBorderStyle {
  BORDER_STYLE_NONE, BORDER_STYLE_BORDER;

  companion object {
    fun fromString(value: String?, fallbakValue: CssBorderStyle = BORDER_STYLE_NONE): CssBorderStyle {
      // All eight visible keywords map to BORDER_STYLE_BORDER, so "dashed" and "solid" look alike
      // here; null or unknown text yields fallbakValue.
      return when (value) {
        "none", "hidden" -> BORDER_STYLE_NONE
        "dotted", "dashed", "solid", "double", "groove", "ridge", "inset", "outset" -> BORDER_STYLE_BORDER
        else -> fallbakValue
      }
    }

    fun fromInt(value: Int): CssBorderStyle {
      return when (value) {
        0 -> BORDER_STYLE_NONE
        1 -> BORDER_STYLE_BORDER
        else -> throw IllegalArgumentException("Unknown enum value: $value")
      }
    }
  }
}
