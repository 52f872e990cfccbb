/*
 * Represents a form element whose submit, reset and attribute lookup are forwarded to assignable
 * function fields, which default to no-ops and null so the element works before they are set.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.IUniForm
import io.dcloud.uniapp.runtime.UniViewElementImpl

open class UniFormElement(data: INodeData, pageNode: PageNode) : UniViewElementImpl(data, pageNode), IUniForm, UniBuiltInComponent
{
  open val tagName: String
    get() {
      return "FORM"
    }

  open val nodeName: String
    get() {
      return this.tagName
    }

  // Non-null _getAttribute results override the inherited lookup.
  override fun getAttribute(key: String): String? {
    val value = this._getAttribute(key)
    if (value != null) {
      return value
    }
    return super.getAttribute(key)
  }

  open var _getAttribute: (key: String) -> String? = { _: String -> null }
  open var _onSubmit: () -> Unit = {}
  open var _onRest: () -> Unit = {}

  open fun submit() {
    (this._onSubmit)()
  }

  open fun reset() {
    (this._onRest)()
  }
}
