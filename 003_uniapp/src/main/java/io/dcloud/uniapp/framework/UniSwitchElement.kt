/*
 * Models an on/off switch form control that keeps its state in _value and reports changes through
 * the replaceable onValueChanged callback. Because setValue returns early when the value is
 * unchanged, a reset fires the callback only if the switch differs from _initialValue.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.UniFormControlElement

@UniElement("SWITCH", false)
@UniFormElement
open class UniSwitchElement : UniFormControlElement<Boolean>, UniBuiltInComponent {

  constructor(data: INodeData, pageNode: PageNode) : super(data, pageNode)

  open var _initialValue: Boolean = false

  open val tagName: String
    get() = "SWITCH"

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

  open var _value: Boolean = false


  override fun getValue(): Boolean {
    return _value
  }

  open var onValueChanged: (value: Boolean) -> Unit = {}

  override fun setValue(value: Boolean) {
    if (_value == value) {
      return
    }
    // Assigned before notifying, so the callback and any getValue call inside it agree.
    _value = value
    onValueChanged(value)
  }

  /**
   * With _initialValue false and the switch on, this sets false and fires onValueChanged(false).
   */
  override fun reset() {
    setValue(_initialValue)
  }
}
