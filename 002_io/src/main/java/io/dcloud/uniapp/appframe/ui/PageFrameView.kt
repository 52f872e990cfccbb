/*
 * A layout view that weakly holds its PageNode and forwards render control, keyed by pageId, to
 * that node's DOM manager: pause and restart set isPause and pause or resume the queue, stop halts
 * it, and updateRenderMaxCount sets its limit. Each call does nothing once the node is gone or has
 * no pageId. Node-creation completion is relayed to one listener.
 */
package io.dcloud.uniapp.appframe.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup
import android.view.animation.Animation
import androidx.constraintlayout.widget.ConstraintLayout
import io.dcloud.uniapp.dom.node.PageNode
import java.lang.ref.WeakReference

@SuppressLint("ViewConstructor")
public class PageFrameView(context: Context) : ConstraintLayout(context) {
    /**
     * Held weakly so this view does not keep the node alive; null or a cleared reference makes
     * getPageNode return null.
     */
    private var pageNode: WeakReference<PageNode>? = null

    public var isFrameChild: Boolean = false
    public var isChildOfFrameView: Boolean = false

    public var mFinishListener: OnCreateNodeFinishListener? = null

    public fun setPageNode(node: PageNode) {
        this.pageNode = WeakReference<PageNode>(node)
    }

    public fun getPageNode(): PageNode? {
        return pageNode?.get()
    }

    /**
     * Clears the node reference before detaching, so later render calls become no-ops.
     */
    public fun destroy() {
        pageNode?.clear()
        (parent as? ViewGroup)?.removeView(this)
    }

    /**
     * False when no node is set or it has been collected.
     */
    public val isCreateNodeFinish: Boolean
        get() = pageNode?.get()?.isCreateFinish == true

    /**
     * Replaces any earlier listener; only one is kept.
     */
    public fun setOnCreateNodeFinishListener(listener: OnCreateNodeFinishListener) {
        mFinishListener = listener
    }

    public fun onCreateNodeFinish() {
        mFinishListener?.onFinish()
    }

    public fun pauseRender() {
        pageNode?.get()?.also { node ->
            node.pageId?.let { pageId ->
                node.isPause = true
                node.domManager?.pauseQueue(pageId)
            }
        }
    }

    public fun restartRender() {
        pageNode?.get()?.also { node ->
            node.pageId?.let { pageId ->
                node.isPause = false
                node.domManager?.resumeQueue(pageId)
            }
        }
    }

    public fun stopRender() {
        pageNode?.get()?.also { node ->
            node.pageId?.let { pageId ->
                node.domManager?.stopQueue(pageId)
            }
        }
    }

    public fun updateRenderMaxCount(maxCount: Int) {
        pageNode?.get()?.also { node ->
            node.pageId?.let { pageId ->
                node.domManager?.setQueueLimit(pageId, maxCount)
            }
        }
    }

    public fun onShowFinish() {
        pageNode?.get()?.proxy?.onShowFinish()
    }

    // 暂未实现截图，始终返回 null
    public fun takeScreenshotForFixedContainer(offsetX: Int = 0, offsetY: Int = 0): Bitmap? {
        return null
    }

    public fun interface OnCreateNodeFinishListener {
        public fun onFinish()
    }

    public interface PageAnimationListener {
        public fun onAnimationStart(animation: Animation)
        public fun onAnimationEnd(animation: Animation)
    }
}
