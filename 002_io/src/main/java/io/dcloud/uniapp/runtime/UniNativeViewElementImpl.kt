/*
 * Element backed by a native-view component, which lets an Android View be attached to it and
 * exposes that component's Context.
 */
package io.dcloud.uniapp.runtime

import android.content.Context
import android.view.View
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.ui.component.INativeViewComponent

class UniNativeViewElementImpl : UniElementImpl, UniNativeViewElement {
    constructor(data: INodeData, pageNode: PageNode) : super(data, pageNode) {}
    private var isRecycler: Boolean = false

    override fun isRecycler(): Boolean {
        return this.isRecycler
    }

    override fun bindAndroidView(view: View) {
        // The view is handed over only when the component implements INativeViewComponent;
        // otherwise the call does nothing.
        if (component is INativeViewComponent) {
            ((component as INativeViewComponent)).bindNativeView(view)
        }
    }

    override fun getNativeContext(): Context? {
        // Returns null when the element has no component.
        return component?.context
    }

}
