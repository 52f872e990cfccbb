/*
 * Models a checkbox-group form control whose value is an array of strings. getValue and setValue
 * only forward to the replaceable _getValue and _setValue hooks. With the default hooks, reads
 * return _initialValue and writes are dropped. Attribute reads are routed the same way, through
 * the _getAttribute hook.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.dom.node.UniFormControlElement
import io.dcloud.uts.UTSArray

open class UniCheckboxGroupElement(data: INodeData, pageNode: PageNode) : UniFormControlElement<UTSArray<String>>(data, pageNode), UniBuiltInComponent {
    override fun getNodeName(): String = getTagName()

    open var _initialValue: UTSArray<String> = UTSArray()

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

    open var _getValue: () -> UTSArray<String> = fun (): UTSArray<String> {
        return this._initialValue
    }

    open var _setValue: (value: UTSArray<String>) -> Unit = fun (_: UTSArray<String>) {}

    override fun getValue(): UTSArray<String> {
        return this._getValue()
    }

    override fun setValue(value: UTSArray<String>) {
        this._setValue(value)
    }


    override fun reset() {
        // Hands the setter a copy made by slice(0), so a hook that keeps or mutates the array it
        // receives cannot alter _initialValue, and later resets still restore the same contents.
        this.setValue(this._initialValue.slice(0))
    }

    override fun getTagName(): String = "CHECKBOX-GROUP"

    open override fun clone(): Any {
        return super.clone()
    }
}
