/*
 * Wraps a string array as the value of a checkbox-group change detail.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uts.UTSArray

open class UniCheckboxGroupChangeEventDetail {
  open lateinit var value: UTSArray<String>
  constructor(value: UTSArray<String>) {
    this.value = value
  }
}
