/*
 * Backs the web view element by forwarding commands to its WebViewComponent. back, forward,
 * reload, stop and evalJS each pass a closure to runOnUIQueue, and that closure looks up the
 * component only when it runs. If no WebViewComponent is attached at that point, the command is
 * dropped without error. getContentHeight does not use the queue and reads the Android view
 * directly.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.framework.__initWebViewUniConsole
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.ui.component.WebViewComponent
import io.dcloud.uniapp.ui.view.webview.UniInternalWebView
import io.dcloud.uts.Map
import io.dcloud.uts.utsMapOf

open class UniWebViewElementImpl: UniElementImpl, UniWebViewElement {
    constructor(data: INodeData, pageNode: PageNode): super(data, pageNode) {
        // the page's console reaches the app through the script evaluated when a page starts loading
        __initWebViewUniConsole(this, getPage()?.route ?: "")
    }
    /**
     * Returns false for every tag name, so no child tag passes this check.
     */
    override fun checkChildrenTag(name: String): Boolean {
        return false
    }
    /**
     * Built fresh on each read, and fills the parent in both directions.
     */
    override val defaultStyle: Map<String, Any?> get() {
        return utsMapOf(
            "width" to "100%",
            "height" to "100%"
        )
    }
    override fun back() {
        UniSDKEngine.queueManager.runOnUIQueue(fun() {
            (this.getComponent() as? WebViewComponent)?.back()
        }
)
    }
    override fun forward() {
        UniSDKEngine.queueManager.runOnUIQueue(fun() {
            (this.getComponent() as? WebViewComponent)?.forward()
        }
)
    }
    override fun reload() {
        UniSDKEngine.queueManager.runOnUIQueue(fun() {
            (this.getComponent() as? WebViewComponent)?.reload()
        }
)
    }
    override fun stop() {
        UniSDKEngine.queueManager.runOnUIQueue(fun() {
            (this.getComponent() as? WebViewComponent)?.stop()
        }
)
    }
    override fun evalJS(js: String) {
        UniSDKEngine.queueManager.runOnUIQueue(fun() {
            (this.getComponent() as? WebViewComponent)?.evalJS(js)
        }
)
    }
    override fun getContentHeight(): Number {
        // Reads the height stored on the internal web view, and yields 0f when there is no Android
        // view.
        return (this.getAndroidView() as UniInternalWebView?)?.mContentHeight ?: 0f
    }
}
