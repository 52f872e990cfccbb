/*
 * Models a radio-group form control with a string value whose attribute lookup, value read and
 * value write come from replaceable function fields. The element stores no value itself: getValue
 * goes through _getValue and setValue through _setValue, and reset sends _initialValue through
 * that same write hook.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.UniFormControlElement

@UniElement("RADIO-GROUP", false)
@UniFormElement
open class UniRadioGroupElement : UniFormControlElement<String>, UniBuiltInComponent {

  constructor(data: INodeData, pageNode: PageNode) : super(data, pageNode)

  open var _initialValue: String = ""

  open val tagName: String
    get() = "RADIO-GROUP"

  open val nodeName: String
    get() = tagName

  // Consulted first; a null result falls back to the default attribute lookup.
  open var _getAttribute: (key: String) -> String? = { _ -> null }
  override fun getAttribute(key: String): String? {
    val value = _getAttribute(key)
    if (value != null) {
      return value
    }
    return super.getAttribute(key)
  }

  open var _getValue: () -> String = { _initialValue }

  override fun getValue(): String {
    return _getValue()
  }

  open var _setValue: (value: String) -> Unit = { _ -> }
  override fun setValue(value: String) {
    _setValue(value)
  }

  /**
   * With the default no-op _setValue, reset changes nothing, and getValue keeps returning
   * _initialValue.
   */
  override fun reset() {
    setValue(_initialValue)
  }
}
