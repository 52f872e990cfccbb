/*
 * Layout direction constants built from codes 0 to 2, which match the ordinals; other codes throw.
 */
package io.dcloud.uniapp.dom.flexbox

enum class FlexDirection {
  INHERIT, LTR, RTL;

  companion object {
    fun fromInt(value: Int): FlexDirection {
      return when (value) {
        0 -> INHERIT
        1 -> LTR
        2 -> RTL
        else -> throw IllegalArgumentException("Unknown enum value: $value")
      }
    }
  }
}
