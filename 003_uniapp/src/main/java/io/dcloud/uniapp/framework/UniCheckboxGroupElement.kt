/*
 * Models a checkbox-group form control whose value and attributes are delegated to assignable
 * function fields; _initialValue serves as the default value and as the snapshot that reset
 * restores.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.UniFormControlElement
import io.dcloud.uts.UTSArray

open class UniCheckboxGroupElement(data: INodeData, pageNode: PageNode) : UniFormControlElement<UTSArray<String>>(data, pageNode), UniBuiltInComponent
{
  open var _initialValue: UTSArray<String> = UTSArray()
  open var _getAttribute: (key: String) -> String? = { _: String -> null }
  open var _getValue: () -> UTSArray<String> = { this._initialValue }
  open var _setValue: (value: UTSArray<String>) -> Unit = { _: UTSArray<String> -> }
  
  open val tagName: String
    get() {
      return "CHECKBOX-GROUP"
    }

  open val nodeName: String
    get() {
      return this.tagName
    }

  // Non-null delegated results win; null falls back to the inherited lookup.
  override fun getAttribute(key: String): String? {
    val value = this._getAttribute(key)
    if (value != null) {
      return value
    }
    return super.getAttribute(key)
  }

  override var value: UTSArray<String>
    get() {
      return (this._getValue)()
    }
    set(value) {
      (this._setValue)(value)
    }

  override fun reset() {
    // Passes a copy made by slice(0), so edits to the live value cannot alter _initialValue.
    this.value = this._initialValue.slice(0)
  }
}
