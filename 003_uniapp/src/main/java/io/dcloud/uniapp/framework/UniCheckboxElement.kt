/*
 * Exposes a checkbox element whose checked state and attribute lookup go through replaceable
 * function fields; until those are assigned, checked reads _initialChecked and writes are
 * discarded.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.UniViewElementImpl

open class UniCheckboxElement(data: INodeData, pageNode: PageNode) : UniViewElementImpl(data, pageNode), UniBuiltInComponent
{
  open var _initialChecked: Boolean = false
  // Reads _initialChecked when called, so later changes to it still show through.
  open var _getChecked: () -> Boolean = { this._initialChecked }
  open var _setChecked: (value: Boolean) -> Unit = { _: Boolean -> }
  open var _getAttribute: (key: String) -> String? = { _: String -> null }
  
  open val tagName: String
    get() {
      return "CHECKBOX"
    }

  open val nodeName: String
    get() {
      return this.tagName
    }

  // A non-null _getAttribute result wins; null falls back to the inherited lookup.
  override fun getAttribute(key: String): String? {
    val value = this._getAttribute(key)
    if (value != null) {
      return value
    }
    return super.getAttribute(key)
  }

  open var checked: Boolean
    get() {
      return (this._getChecked)()
    }
    set(value) {
      (this._setChecked)(value)
    }
}
