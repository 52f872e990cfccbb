/*
 * Base for form controls that keeps the control's name in the "name" attribute and reads an empty
 * string when that attribute is absent.
 */
package io.dcloud.uniapp.dom.node

import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.UniElementImpl
import io.dcloud.uniapp.runtime.UniFormControl

abstract class UniFormControlElement<T>(
    data: INodeData, pageNode: PageNode
) : UniElementImpl(data, pageNode), UniFormControl<T> {

    override fun getName(): String {
        return getAttribute("name") ?: ""
    }

    override fun setName(value: String) {
        setAttribute("name", value)
    }
}
