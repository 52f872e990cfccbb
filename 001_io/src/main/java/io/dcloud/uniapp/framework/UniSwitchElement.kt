/*
 * A switch form control that holds its own Boolean value and calls a replaceable listener when
 * that value changes. Attribute reads try a hook before the inherited store, and reset returns to
 * _initialValue through the same setter.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.dom.node.UniFormControlElement

open class UniSwitchElement(
    data: INodeData,
    pageNode: PageNode,
) : UniFormControlElement<Boolean>(data, pageNode), UniBuiltInComponent {

    open var _initialValue: Boolean = false

    open var _value: Boolean = false

    /**
     * Returns null by default, so until replaced all lookups fall through to the superclass.
     */
    open var _getAttribute: (String) -> String? = { _ ->
        null
    }

    open var onValueChanged: (Boolean) -> Unit = { _ ->
    }

    override fun getTagName(): String = "SWITCH"

    override fun getNodeName(): String = getTagName()

    public override fun getAttribute(key: String): String? {
        val res = _getAttribute(key)
        if (res != null) {
            return res
        }
        return super.getAttribute(key)
    }

    public override fun getValue(): Boolean = _value

    public override fun setValue(value: Boolean) {
        // Equal values are ignored, so the listener runs only on a real change. For example, with
        // _value false, setValue(false) does nothing and setValue(true) stores true and calls
        // onValueChanged once.
        if (_value == value) {
            return
        }
        _value = value
        onValueChanged(value)
    }

    public override fun reset() {
        setValue(_initialValue)
    }

    public override fun clone(): Any {
        return super.clone()
    }
}
