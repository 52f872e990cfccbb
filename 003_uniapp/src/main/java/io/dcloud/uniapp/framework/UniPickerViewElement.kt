/*
 * Models the picker view as a built-in view element named PICKER-VIEW; getAttribute uses the
 * inherited result only when the _getAttribute hook returns null.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.UniViewElementImpl

public open class UniPickerViewElement(data: INodeData, pageNode: PageNode) : UniViewElementImpl(data, pageNode), UniBuiltInComponent {
    override fun getTagName(): String {
        return "PICKER-VIEW";
    }

    override fun getNodeName(): String {
        return this.getTagName();
    }

    // Replaceable attribute hook; a null result falls back to the default lookup.
    open var _getAttribute: (key: String) -> String? = { key: String ->
        null;
    };

    /**
     * Unlike the other elements here, this hook is declared open rather than overriding a parent
     * member.
     */
    override fun getAttribute(key: String): String? {
        val _val = this._getAttribute(key); if(_val != null){
            return _val
        }
        return super.getAttribute(key)
    }

}
