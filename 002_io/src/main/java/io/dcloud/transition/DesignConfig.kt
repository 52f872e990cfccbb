/*
 * Holds the design width, fixed at 750, read through getDesignWidth.
 */
package io.dcloud.transition

abstract class DesignConfig {
  companion object {
    private var designWidth: Float = 750f
    fun getDesignWidth() = designWidth
  }
}
