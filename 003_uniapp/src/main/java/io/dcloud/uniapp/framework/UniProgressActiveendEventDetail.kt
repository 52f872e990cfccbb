/*
 * Wraps a progress activeend payload, storing the constructor value as curPercent.
 */
package io.dcloud.uniapp.framework

open class UniProgressActiveendEventDetail(
  value: Number
) {
    open lateinit var curPercent: Number

    init {
        this.curPercent = value
    }
}
