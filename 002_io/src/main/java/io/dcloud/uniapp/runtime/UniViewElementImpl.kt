package io.dcloud.uniapp.runtime

import io.dcloud.transition.FullscreenManager
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData

/**
 * UniViewElementImpl is the implementation of the UniViewElement interface.
 * This class represents a view element in the UniApp.
 */
open class UniViewElementImpl(data: INodeData, pageNode: PageNode) : UniElementImpl(data, pageNode), UniViewElement {

    /**
     * Requests the view element to enter fullscreen mode.
     *
     * @param option The options for fullscreen request.
     */
    override fun requestFullscreen(option: RequestFullscreenOptions?) {
        // The manager is created on the first request and reused for later requests on this
        // element.
        if (this.fullscreen == null) {
            this.fullscreen = FullscreenManager()
        }
        this.fullscreen?.requestFullscreen(option, this)
    }
}
