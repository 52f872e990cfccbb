/*
 * Wraps a JSON object as the value carried by a form submit detail.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uts.UTSJSONObject

open class UniFormSubmitEventDetail {
  open var value: UTSJSONObject = UTSJSONObject()
  constructor(value: UTSJSONObject) {
    this.value = value
  }
}
