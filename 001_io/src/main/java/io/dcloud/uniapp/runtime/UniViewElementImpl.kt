/*
 * The view element's fullscreen request creates a FullscreenManager in the inherited fullscreen
 * field on first use, then passes it the options and this element; clone() is made public.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.transition.FullscreenManager
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData

open class UniViewElementImpl(data: INodeData, pageNode: PageNode) : UniElementImpl(data, pageNode), UniViewElement {

    override fun requestFullscreen(option: RequestFullscreenOptions?) {
        if (fullscreen == null) {
            fullscreen = FullscreenManager()
        }
        fullscreen?.requestFullscreen(option, this)
    }

    public override fun clone(): Any {
        return super.clone()
    }

}
