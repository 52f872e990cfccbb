/*
 * Lets callers attach an Android View to this element and read its Context. Binding goes through
 * the component only when it implements INativeViewComponent and is silently skipped otherwise.
 * The recycler flag starts false, and nothing here changes it.
 */
package io.dcloud.uniapp.runtime

import android.content.Context
import android.view.View
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.ui.component.INativeViewComponent

open class UniNativeViewElementImpl : UniElementImpl, UniNativeViewElement {
    override fun isRecycler(): Boolean {
        return isRecycler
    }
    private var isRecycler: Boolean = false
    constructor(data: INodeData, pageNode: PageNode): super(data, pageNode) {
    }
    override fun bindAndroidView(view: View) {
        var comp = component
        if (comp is INativeViewComponent) {
            comp?.bindNativeView(view)
        }
    }

    override fun getNativeContext(): Context? {
        // Null when no component exists yet.
        return component?.getContext()
    }
}
