/*
 * Converts integer codes and CSS box-sizing keywords to constants; the integer codes follow
 * declaration order.
 */
package io.dcloud.uniapp.dom.flexbox

enum class CSSBoxSizing {
  BORDER_BOX, CONTENT_BOX;

  companion object {
    fun fromInt(value: Int): CSSBoxSizing {
      return when (value) {
        0 -> BORDER_BOX
        1 -> CONTENT_BOX
        else -> throw IllegalArgumentException("Unknown enum value: $value")
      }
    }

    /**
     * Matching is exact and case-sensitive; null or unknown text returns fallbakValue rather than
     * throwing.
     */
    fun fromString(value: String?, fallbakValue: CSSBoxSizing = BORDER_BOX): CSSBoxSizing {
      return when (value) {
        "border-box" -> BORDER_BOX
        "content-box" -> CONTENT_BOX
        else -> fallbakValue
      }
    }
  }
}
