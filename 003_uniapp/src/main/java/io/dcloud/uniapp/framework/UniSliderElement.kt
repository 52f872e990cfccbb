/*
 * Models a slider form control that keeps its numeric value in _value and reports changes through
 * the replaceable onValueChanged callback. setValue is the one writer, used by callers and by
 * reset, and it notifies only on an actual change.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.dom.node.UniFormControlElement

@UniElement("SLIDER", false)
open class UniSliderElement : UniFormControlElement<Number>, UniBuiltInComponent {

  constructor(data: INodeData, pageNode: PageNode) : super(data, pageNode)

  open var _initialValue: Number = 0

  override fun getTagName(): String = "SLIDER"

  override fun getNodeName(): String = getTagName()

  // Consulted first; a null result falls back to the default attribute lookup.
  open var _getAttribute: (key: String) -> String? = { _ -> null }
  override fun getAttribute(key: String): String? {
    val value = _getAttribute(key)
    if (value != null) {
      return value
    }
    return super.getAttribute(key)
  }

  open var _value: Number = 0

  override fun getValue(): Number {
    return _value
  }

  open var onValueChanged: (value: Number) -> Unit = { _ -> }

  override fun setValue(value: Number) {
    // Boxed Number equality checks the type: with _value 0 as an Int, setValue(0.0) counts as a
    // change and fires the callback.
    if (_value == value) {
      return
    }
    // The field is written before the callback runs, so a listener calling getValue sees the new
    // value.
    _value = value
    onValueChanged(value)
  }

  override fun reset() {
    setValue(_initialValue)
  }
}
