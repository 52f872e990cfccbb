/*
 * A radio-group form control whose String value is read and written only through replaceable
 * hooks, so the element stores no current value itself. Attribute reads try a hook before the
 * inherited store.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.dom.node.UniFormControlElement

open class UniRadioGroupElement(
    data: INodeData,
    pageNode: PageNode,
) : UniFormControlElement<String>(data, pageNode), UniBuiltInComponent {

    /**
     * Serves both as the default read result and as the target of reset.
     */
    open var _initialValue: String = ""

    open var _getAttribute: (String) -> String? = { _ ->
        null
    }

    /**
     * The default always returns _initialValue, whatever setValue was given.
     */
    open var _getValue: () -> String = {
        _initialValue
    }

    /**
     * The default drops the value, so setValue changes nothing until this hook is replaced.
     */
    open var _setValue: (String) -> Unit = { _ ->
    }

    override fun getTagName(): String = "RADIO-GROUP"

    override fun getNodeName(): String = getTagName()

    public override fun getAttribute(key: String): String? {
        val res = _getAttribute(key)
        if (res != null) {
            return res
        }
        return super.getAttribute(key)
    }

    public override fun getValue(): String {
        return _getValue()
    }

    public override fun setValue(value: String) {
        _setValue(value)
    }

    /**
     * Goes through setValue, so it takes effect only once _setValue is replaced.
     */
    public override fun reset() {
        setValue(_initialValue)
    }

    public override fun clone(): Any {
        return super.clone()
    }
}
