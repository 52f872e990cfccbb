/*
 * Models a form element whose submit and reset actions are function fields that an owner can
 * reassign. submit calls _onSubmit and reset calls _onRest, and both hooks default to doing
 * nothing. Attribute reads go through an overridable _getAttribute hook before the element's own
 * attributes.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.IUniForm
import io.dcloud.uniapp.runtime.UniViewElementImpl

open class UniFormElement(data: INodeData, pageNode: PageNode) : UniViewElementImpl(data, pageNode), IUniForm, UniBuiltInComponent {
    override fun getNodeName(): String = getTagName()

    open var _getAttribute: (key: String) -> String? = fun (_: String): String? {
        return null
    }

    // A non-null hook result takes precedence over the element's own attribute.
    override fun getAttribute(key: String): String? {
        val value = this._getAttribute(key)
        if (value != null) {
            return value
        }
        return super.getAttribute(key)
    }

    /**
     * While this stays the default no-op, calling submit has no effect.
     */
    open var _onSubmit: () -> Unit = fun () {}

    open var _onRest: () -> Unit = fun () {}

    override fun getTagName(): String = "FORM"

    open override fun clone(): Any {
        return super.clone()
    }

    open override fun submit() {
        this._onSubmit()
    }

    open override fun reset() {
        this._onRest()
    }
}
