/*
 * Holds a picker view change payload, keeping the given number array as value.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uts.UTSArray

open class UniPickerViewChangeEventDetail(
  value: UTSArray<Number>
) {
    open lateinit var value: UTSArray<Number>

    init {
        this.value = value
    }
}
