/*
 * Models a checkbox element whose checked state is kept by replaceable function fields that an
 * owner can reassign after construction. getChecked and setChecked only forward to _getChecked and
 * _setChecked. With the default hooks, getChecked reports _initialChecked and setChecked discards
 * its value.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.UniViewElementImpl

open class UniCheckboxElement(data: INodeData, pageNode: PageNode) : UniViewElementImpl(data, pageNode), UniBuiltInComponent {
    override fun getNodeName(): String = getTagName()

    /**
     * Reads _initialChecked when called rather than copying it, so a later change to
     * _initialChecked still changes what getChecked returns.
     */
    open var _getChecked: () -> Boolean = fun (): Boolean {
        return this._initialChecked
    }

    open var _setChecked: (value: Boolean) -> Unit = fun (_: Boolean) {}

    open fun getChecked(): Boolean {
        return this._getChecked()
    }

    open fun setChecked(value: Boolean) {
        this._setChecked(value)
    }
    open var _initialChecked: Boolean = false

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

    override fun getTagName(): String = "CHECKBOX"

    open override fun clone(): Any {
        return super.clone()
    }
}
