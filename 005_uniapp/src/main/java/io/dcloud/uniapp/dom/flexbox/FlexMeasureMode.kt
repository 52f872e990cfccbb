/*
 * Measure mode constants decoded from codes 0 to 2 in declaration order; unknown codes throw
 * IllegalArgumentException.
 */
package io.dcloud.uniapp.dom.flexbox

enum class FlexMeasureMode {
  UNDEFINED, EXACTLY, AT_MOST;

  companion object {
    fun fromInt(value: Int): FlexMeasureMode {
      return when (value) {
        0 -> UNDEFINED
        1 -> EXACTLY
        2 -> AT_MOST
        else -> throw IllegalArgumentException("Unknown enum value: $value")
      }
    }
  }
}
