package io.dcloud.uniapp.interfaces

import io.dcloud.uniapp.dom.node.BodyNode
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.runtime.IUniNativeElement
import io.dcloud.uniapp.runtime.UniElementImpl

/**
 * The app's DOM manager: creates a page's nodes and runs its DOM task queue in batches.
 */
interface IDomManager {
    fun createBodyNode(pageNode: PageNode, nodeData: INodeData): BodyNode
    fun createNode(pageNode: PageNode, nodeData: INodeData): UniElementImpl

    /**
     * Runs the page's pending DOM tasks; back is told when the batch completes or is dropped.
     */
    fun batch(pageNode: PageNode, back: IBatchCallBack?)
    fun batch(pageNode: PageNode, element: IUniNativeElement, forceTask: Boolean, back: IBatchCallBack?)
    fun hasDomTask(pageNode: PageNode): Boolean
    fun clearTaskByPageId(pageNode: PageNode)

    /**
     * Runs function on the DOM thread and hands its result to callback.
     */
    fun runAsyncDomTask(function: () -> Any?, callback: (Any?) -> Unit)
    fun onPause()
    fun onResume()
    fun onDestroy()
}
