/*
 * Turns a page's element tree into native rendering work. It creates elements and their
 * components, runs flexbox layout in batch, and turns layout results and child, attribute, style,
 * data and event changes into tasks stored in a per-page TaskQueue. Each task goes into a pre,
 * post or deferred list. flushPending moves the pre list and then the post list into the main
 * list. flushPendingBatches runs up to batchLimit main tasks, calls RenderManager.render once, and
 * only then promotes the deferred list. All queue access is meant to happen under lock, with the
 * flushing, paused and destroyed flags deciding whether work runs at all.
 */
package io.dcloud.transition

import io.dcloud.animation.DomQueue
import android.content.Context
import io.dcloud.uniapp.R
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.IUniNativePage
import io.dcloud.uniapp.dom.flexbox.FlexBoxConfig
import io.dcloud.uniapp.dom.flexbox.FlexCSSDirection
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle
import io.dcloud.uniapp.dom.node.BodyNode
import io.dcloud.uniapp.dom.node.CommentNode
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.IBatchCallBack
import io.dcloud.uniapp.interfaces.IDomManager
import io.dcloud.uniapp.interfaces.IDomTask
import io.dcloud.uniapp.interfaces.IFinishTask
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.DOMRect
import io.dcloud.uniapp.runtime.IUniNativeElement
import io.dcloud.uniapp.runtime.UniButtonElementImpl
import io.dcloud.uniapp.runtime.UniElementImpl
import io.dcloud.uniapp.runtime.UniFlowItemElementImpl
import io.dcloud.uniapp.runtime.UniImageElementImpl
import io.dcloud.uniapp.runtime.UniInputElementImpl
import io.dcloud.uniapp.runtime.UniListItemElementImpl
import io.dcloud.uniapp.runtime.UniListViewElementImpl
import io.dcloud.uniapp.runtime.UniNativeViewElementImpl
import io.dcloud.uniapp.runtime.UniNestedScrollBodyElementImpl
import io.dcloud.uniapp.runtime.UniNestedScrollHeaderElementImpl
import io.dcloud.uniapp.runtime.UniNativeRichTextElementImpl
import io.dcloud.uniapp.runtime.UniScrollViewElementImpl
import io.dcloud.uniapp.runtime.UniShareElementImpl
import io.dcloud.uniapp.runtime.UniStickyHeaderElementImpl
import io.dcloud.uniapp.runtime.UniStickySectionElementImpl
import io.dcloud.uniapp.runtime.UniSwiperElementImpl
import io.dcloud.uniapp.runtime.UniSwiperItemElementImpl
import io.dcloud.uniapp.runtime.UniTabsElementImpl
import io.dcloud.uniapp.runtime.UniTextElementImpl
import io.dcloud.uniapp.runtime.UniTextareaElementImpl
import io.dcloud.uniapp.runtime.UniViewElementImpl
import io.dcloud.uniapp.runtime.UniWaterFlowElementImpl
import io.dcloud.uniapp.runtime.UniWebViewElementImpl
import io.dcloud.uniapp.ui.component.BasicComponentData
import io.dcloud.uniapp.ui.component.BodyComponent
import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uniapp.util.AppTimeTrace
import io.dcloud.uniapp.util.LogUtils
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.plus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 按页面维护 DOM 任务队列，负责布局计算，并将渲染任务交给 RenderManager 执行。
 */
class UniDomManager internal constructor(
    private val app: UniAppInstance,
    private val async: Boolean
) : IDomManager {

    private val tag = "UniDomManager"

    /**
     * Every queued task ends in a call on this RenderManager, and flushPendingBatches calls its
     * render() once per flushed batch that had tasks.
     */
    private val renderer = RenderManager(app)
    /**
     * Exists only in async mode. runAsyncDomTask posts work to it, and onDestroy quits it and
     * nulls it, after which work posted through it is dropped.
     */
    private var asyncThread: DomQueue? = if (async) DomQueue.create("${app.appid}_async_dom") else null

    /** 保护任务队列的锁。 */
    private val lock = Any()

    /** 按 pageId 隔离的任务队列。 */
    private val taskQueues = mutableMapOf<String, TaskQueue>()

    /**
     * Set only by onDestroy. batch, enqueueTask, enqueueNodeTask and the per-task loop in
     * flushPendingBatches check it, so no new work starts after destruction.
     */
    @Volatile private var destroyed = false
    /**
     * Bottom edge of the area treated as on screen during a layout pass. batch resets it to the
     * body height, and each updated scroll-view adds its scrollTop in px. Example: body height 800
     * and scrollTop 300 give 1100, so during the first layout a node with top 1200 is deferred.
     */
    private var scrollOffset = 0f
    /**
     * Guards flushPendingBatches against reentry. The JVM monitor is reentrant, so a task that
     * calls back into a flush on the same thread would otherwise start a nested flush.
     */
    private var flushing = false
    /**
     * Manager-wide pause set by onPause and cleared by onResume. doFrame checks it before the
     * per-queue paused flag.
     */
    @Volatile private var paused = false

    init {
        // Flex defaults go into the shared FlexBoxConfig before any node of this app is laid out.
        applyFlexConfig(app)
    }

    private fun applyFlexConfig(app: UniAppInstance) {
        // Any value other than the three listed, including "column" and null, maps to COLUMN.
        FlexBoxConfig.setDefaultDirection(
            when (app.appConfig.flexDirection) {
                "row" -> FlexCSSDirection.ROW
                "row-reverse" -> FlexCSSDirection.ROW_REVERSE
                "column-reverse" -> FlexCSSDirection.COLUMN_REVERSE
                else -> FlexCSSDirection.COLUMN
            }
        )
        // The default border width is the medium keyword width converted to px.
        FlexBoxConfig.setDefaultBorderWidth(UniUtil.value2px(FlexBoxConfig.BORDER_WIDTH_MEDIUM))
    }

    /** 查找 sibling 之后第一个有原生 View 的节点。 */
    private fun findNextNativeSibling(parent: UniElementImpl, sibling: UniElementImpl?, useChildren: Boolean = true): UniElementImpl? {
        // Returns the node that a native insertion should be placed before. A sibling that is not
        // virtual is returned as is, and null means there is no anchor. A virtual sibling has no
        // native view, so the search tries its first descendant when useChildren is set, then the
        // later siblings, and then the parent's position in the grandparent.
        if (sibling == null || !sibling.isVirtualNode) return sibling
        val index = parent.indexOf(sibling)
        // A sibling that is not a child of parent is returned unchanged.
        if (index < 0) return sibling
        if (useChildren) {
            val child = findFirstNative(sibling)
            if (child != null && !child.isVirtualNode) return child
        }
        // A later non-virtual sibling is returned directly. The first later virtual sibling ends
        // the search with whatever findFirstNative yields for it.
        if (index < parent.getChildCount() - 1) {
            for (i in (index + 1) until parent.getChildCount()) {
                val next = parent.getChildNodeAt(i) as? UniElementImpl
                if (next != null && !next.isVirtualNode) return next
                if (next != null && next.isVirtualNode) return findFirstNative(next)
            }
        }
        val grand = parent.getParent()
        // The search climbs one level. The useChildren flag passed up is true only when sibling
        // was not the last child of parent.
        if (grand != null) return findNextNativeSibling(grand, parent, index < parent.getChildCount() - 1)
        // At the root the virtual sibling itself is returned. insertChild falls back to the
        // original anchor in the same way.
        return sibling
    }

    /** 递归查找第一个原生节点（非虚拟节点）。 */
    private fun findFirstNative(nodeImpl: UniElementImpl): UniElementImpl {
        // Descends only through the first UniElementImpl child at each level. A virtual node
        // without such a child is returned itself, so the result can still be virtual.
        if (nodeImpl.isVirtualNode) {
            for (i in 0..<nodeImpl.getChildCount()) {
                val child = nodeImpl.getChildNodeAt(i) as? UniElementImpl
                if (child != null) return findFirstNative(child)
            }
        }
        return nodeImpl
    }

    private fun addParentOffset(nodeImpl: UniElementImpl, rect: DOMRect, parentRect: DOMRect) {
        // Turns a parent-relative position into one in the coordinates of the layout root.
        // Example: layoutX 10 inside a parent rect with left 40 gives left 50. A node without a
        // parent keeps its own position.
        if (nodeImpl.getParent() != null) {
            rect.left += parentRect.left
            rect.top += parentRect.top
        }
    }

    /**
     * Post-order walk that calls layoutBefore on children before their parent. Comment nodes and
     * display:none subtrees, including the node itself, are skipped. batch calls it before
     * calculateLayout and calls layoutAfterTree after it.
     */
    private fun layoutBeforeTree(nodeImpl: UniElementImpl) {
        if (nodeImpl is CommentNode) return
        if (nodeImpl.getDisplay() == FlexNodeStyle.Display.DISPLAY_NONE) return
        for (i in 0..<nodeImpl.getChildCount()) {
            layoutBeforeTree(nodeImpl.getChildAt(i) as UniElementImpl)
        }
        nodeImpl.layoutBefore()
    }

    /**
     * Same post-order walk and skips as layoutBeforeTree, but calls layoutAfter once layout has
     * been computed.
     */
    private fun layoutAfterTree(nodeImpl: UniElementImpl) {
        if (nodeImpl is CommentNode) return
        if (nodeImpl.getDisplay() == FlexNodeStyle.Display.DISPLAY_NONE) return
        for (i in 0..<nodeImpl.getChildCount()) {
            layoutAfterTree(nodeImpl.getChildAt(i) as UniElementImpl)
        }
        nodeImpl.layoutAfter()
    }

    private fun layoutUpdateRecursive(
        pageNode: PageNode,
        nodeImpl: UniElementImpl,
        listViewCreateFinish: Boolean,
        level: Int,
        forceTask: Boolean,
        parentDomRect: DOMRect
    ) {
        // nodeMeasured is set on every visited node, whether or not it changed.
        nodeImpl.nodeMeasured = true
        var listViewCreateFinish = listViewCreateFinish
        // Only nodes with pending updates get a new domRect, a data task and a layout task.
        // markUpdateSeen then clears that state, so the next pass skips them unless they change
        // again.
        if (nodeImpl.hasUpdates() && nodeImpl !is CommentNode) {
            if (nodeImpl is UniScrollViewElementImpl) {
                scrollOffset += UniUtil.value2px(nodeImpl.getAttribute("scrollTop"), 0f)
            }
            val nodeRect =
                DOMRect(nodeImpl.layoutX, nodeImpl.layoutY, nodeImpl.getLayoutWidth(), nodeImpl.getLayoutHeight())
            addParentOffset(nodeImpl, nodeRect, parentDomRect)
            nodeImpl.updateDomRect(nodeRect)
            // Deferral applies only during a page's first layout, and it stops for a list-view and
            // its whole subtree. Example: on first layout with scrollOffset 800, a view at top 300
            // gets createFinish true and goes to the pre list, while one at top 1200 goes to the
            // deferred list.
            listViewCreateFinish = if (pageNode.isCreateFinish || !isNotListView(nodeImpl.nodeTypeName)) false else listViewCreateFinish
            val createFinish = if (listViewCreateFinish) (nodeRect.top < scrollOffset) else true
            // The data task is queued before the layout task, so both sit in the queue together
            // when the flush runs.
            updateNodeData(pageNode.pageId, nodeImpl)
            dispatchLayoutTask(pageNode, nodeImpl, createFinish, level, forceTask)
            nodeImpl.markUpdateSeen()
        }
        // Children of text elements are not walked. Each child receives this node's stored domRect
        // as its parent rect, which may come from an earlier pass if this node had no updates.
        if (nodeImpl !is UniTextElementImpl) {
            for (i in 0..<nodeImpl.getChildCount()) {
                layoutUpdateRecursive(pageNode, nodeImpl.getChildAt(i) as UniElementImpl, listViewCreateFinish, level + 1, forceTask, nodeImpl.domRect)
            }
        }
    }

    private fun dispatchLayoutTask(
        pageNode: PageNode,
        nodeImpl: UniElementImpl,
        topLevel: Boolean,
        level: Int,
        forceTask: Boolean
    ) {
        // No task is created when the node has no new layout, or when its x or width is still NaN.
        if (!nodeImpl.hasNewLayout()) return
        if (nodeImpl.getX().isNaN() || nodeImpl.getLayoutWidth().isNaN()) return
        // A virtual node has no view to position. Its children's positions include its offset
        // through accumulateOffset, so they are marked as having new layout too.
        if (nodeImpl.isVirtualNode && !nodeImpl.getChildren().isEmpty()) {
            for (child in nodeImpl.getChildren()) {
                (child as? UniElementImpl)?.markUpdateNewLayout()
            }
        }
        // The task reads layout values when it runs during the flush, not when it is queued.
        val dispatch = object : IDomTask {
            override fun exec() {
                // A node destroyed before the flush gets no layout.
                if (nodeImpl.isDestroy) return
                val parent = nodeImpl.getParent()
                var x = nodeImpl.layoutX
                var y = nodeImpl.layoutY
                // The native parent view is the nearest non-virtual ancestor, so the offsets of
                // virtual ancestors are added. Example: a child at (5,5) inside a virtual node at
                // (10,20), itself inside a virtual node at (3,0), is placed at (18,25).
                if (parent != null && parent.isVirtualNode) {
                    val offset = LayoutOffset()
                    accumulateOffset(parent, offset)
                    x += offset.offsetX
                    y += offset.offsetY
                }
                var layoutSizeChanged = false
                // The last size is stored here, so resize observers fire once per real size change
                // rather than on every layout.
                if (nodeImpl.getLayoutWidth() != nodeImpl.lastLayoutWidth || nodeImpl.getLayoutHeight() != nodeImpl.lastLayoutHeight) {
                    nodeImpl.lastLayoutWidth = nodeImpl.getLayoutWidth()
                    nodeImpl.lastLayoutHeight = nodeImpl.getLayoutHeight()
                    layoutSizeChanged = true
                }
                val xComponent = nodeImpl.getComponent()
                val componentData = if (xComponent == null) null else xComponent.componentData
                // The component's layout size is kept unless the node's display is none.
                if (xComponent != null && componentData != null && nodeImpl.layoutDisplay != FlexNodeStyle.Display.DISPLAY_NONE) {
                    componentData.setLayoutSize(x, y, nodeImpl.getLayoutWidth(), nodeImpl.getLayoutHeight())
                }
                // Lazy nodes get no native layout and no resize callback. List items whose
                // component append failed are the exception.
                var mounted = !nodeImpl.getLazy()
                if (nodeImpl is UniListItemElementImpl && nodeImpl.appendComponentError) {
                    mounted = true
                }
                if (mounted) {
                    renderer.updateLayout(nodeImpl, x, y, nodeImpl.getLayoutWidth(), nodeImpl.getLayoutHeight())
                    if (layoutSizeChanged) {
                        nodeImpl.executeResizeObserver()
                    }
                }
            }
        }
        // With forceTask the task runs at once on the calling thread while holding the lock.
        // Otherwise it goes to the pre list when topLevel (the createFinish result) is true, and
        // to the deferred list when it is false.
        synchronized(lock) {
            if (forceTask) {
                dispatch.exec()
            } else {
                val queue = getTaskQueue(pageNode.pageId)
                if (topLevel) {
                    queue.addPreFlush(dispatch)
                } else {
                    queue.addDeferred(dispatch)
                }
            }
        }
    }

    /** 执行主队列中的一批任务（数量受 batchLimit 限制），之后将 deferred 队列并入主队列。 */
    private fun flushPendingBatches(appId: String, batchPageId: String, queue: TaskQueue) {
        // Holds the lock for the whole flush. It returns at once when a flush is already running
        // or the manager is destroyed, and the finally block resets flushing even on early
        // returns.
        synchronized(lock) {
        if (flushing || destroyed) return
        flushing = true
        try {
            synchronized(lock) {
                if (queue.pendingCount() == 0) return

                val startTime = System.currentTimeMillis()
                val tasks = mutableListOf<IDomTask>()
                // takeBatch returns a view of the head of mainQueue. Copying it into tasks lets
                // removeExecuted shrink mainQueue while this loop iterates. Example: with 1000
                // tasks and batchLimit 800, 800 are copied and 200 stay for the next call.
                tasks.addAll(queue.takeBatch())
                val taskCount = tasks.size
                var finishTask: IFinishTask? = null

                for (task in tasks) {
                    // Checked before each task. On pause, the unexecuted tasks stay in mainQueue
                    // because only executed ones were removed, and nothing is rendered. On stop,
                    // every list is emptied.
                    if (queue.paused || queue.stopped) {
                        tasks.clear()
                        if (queue.stopped) {
                            queue.clearAll()
                        }
                        return
                    }
                    if (!destroyed) {
                        try {
                            // An IFinishTask is not run in place. The last one seen runs after
                            // rendering, deferred promotion and timing.
                            if (task is IFinishTask) {
                                finishTask = task
                            } else {
                                task.exec()
                            }
                            queue.removeExecuted(task)
                        } catch (e: RuntimeException) {
                            e.printStackTrace()
                            queue.removeExecuted(task)
                        }
                    }
                }
                tasks.clear()
                if (taskCount > 0) {
                    renderer.render()
                }
                // Pages that are IUniNativePage are told that rendering of this batch has
                // finished.
                val page = app.pageManager.findPageById(batchPageId)
                if (page != null && page is IUniNativePage) {
                    page.onRenderAfter()
                }
                // Deferred layout tasks enter the main list only after this batch has rendered,
                // and they wait for the next flush.
                queue.promoteDeferred()

                val time = System.currentTimeMillis() - startTime
                // Adds the batch time to the page's render statistics. The first render also
                // records its start time and duration.
                val timeInfo = AppTimeTrace.getAppTimeInfo(appId).getPageTimeInfo(batchPageId)
                timeInfo.pageRenderTime += time
                if (timeInfo.pageRenderCount == 0) {
                    timeInfo.firstRenderStartTime = startTime
                    timeInfo.firstPageRenderTime = time
                }
                timeInfo.pageRenderCount++
                finishTask?.exec()
                LogUtils.e(tag, "flushPendingBatches--tiem=" + time + " task size=" + taskCount)
            }
        } finally {
            flushing = false
        }
        }
    }

    /**
     * Runs a single flushPendingBatches call, and does nothing while the manager or this page
     * queue is paused or the queue is stopped.
     */
    private fun doFrame(pageNode: PageNode, queue: TaskQueue) {
        if (paused) {
            LogUtils.e(tag, "doFrame---------- paused")
            return
        }
        if (queue.stopped || queue.paused) {
            LogUtils.e(tag, "doFrame--------stop-or-paused")
            return
        }
        flushPendingBatches(pageNode.page.appId, pageNode.pageId, queue)
    }

    private fun getTaskQueue(pageId: String): TaskQueue {
        // Creates an empty queue the first time a pageId is requested, so callers always get a
        // queue.
        return taskQueues.getOrPut(pageId) { TaskQueue() }
    }

    private fun removeTaskQueue(pageId: String): TaskQueue? {
        return taskQueues.remove(pageId)
    }

    /**
     * Any tag other than "list-view", including null, counts as not a list-view.
     */
    private fun isNotListView(tag: String?): Boolean = tag != "list-view"

    fun getRenderManager(): RenderManager = renderer

    override fun createBodyNode(pageNode: PageNode, nodeData: INodeData): BodyNode {
        // The queue is created up front so that the body's host-view task has a list to join.
        val queue = synchronized(lock) { getTaskQueue(pageNode.pageId) }

        val bodyNode = BodyNode(
            nodeData.apply { id = "body" },
            pageNode
        )
        bodyNode.initProps()
        bodyNode.nodeTypeName = nodeData.name
        bodyNode.nodeType = "body_node"

        // The body component is created at once, but its host view is created later from the pre
        // list.
        val bodyComponent = BodyComponent(pageNode.proxy, BasicComponentData(bodyNode.get__id(), bodyNode))
        bodyNode.setComponent(bodyComponent)

        // 在 pre 队列中创建 body 组件的宿主视图。
        synchronized(lock) {
            if (queue != null) {
                queue.addPreFlush(object : IDomTask {
                    override fun exec() {
                        // Skipped when the body is destroyed before the flush. isRenderFinish is
                        // set only after the host view exists.
                        if (bodyNode.isDestroy) return
                        val comp = bodyNode.getComponent()
                        comp?.apply {
                            createComponentHostView()
                            IComponent.a.a(this, false, 1, null)
                            isRenderFinish = true
                        }
                    }
                })
            }
        }
        return bodyNode
    }

    /**
     * Performs the same setup as createNode for an element built elsewhere. It records the page's
     * first node creation time once, counts non-comment nodes, and gives non-virtual nodes a
     * component.
     */
    fun initNodeProps(nodeImpl: UniElementImpl, nodeData: INodeData) {
        if (nodeImpl.pageNode.firstCreateNodeTime <= 0) {
            nodeImpl.pageNode.firstCreateNodeTime = AppTimeTrace.getTimeMillis()
        }
        nodeImpl.initProps()
        nodeImpl.nodeTypeName = nodeData.name
        if (nodeImpl !is CommentNode) {
            val pageNode = nodeImpl.pageNode
            pageNode.nodeCount = pageNode.nodeCount + 1
        }
        if (nodeImpl.isVirtualNode) return
        nodeImpl.setComponent(ComponentFactory.createComponent(nodeImpl.pageNode.proxy, nodeImpl))
    }

    /**
     * Builds the element through NodeFactory. Virtual elements are returned without a component.
     */
    public override fun createNode(pageNode: PageNode, nodeData: INodeData): UniElementImpl {
        if (pageNode.firstCreateNodeTime <= 0) {
            pageNode.firstCreateNodeTime = AppTimeTrace.getTimeMillis()
        }
        val nodeImpl = NodeFactory.createElement(pageNode, nodeData)
        nodeImpl.initProps()
        nodeImpl.nodeTypeName = nodeData.name
        if (nodeImpl !is CommentNode) {
            pageNode.nodeCount = pageNode.nodeCount + 1
        }
        if (nodeImpl.isVirtualNode) return nodeImpl
        nodeImpl.setComponent(ComponentFactory.createComponent(pageNode.proxy, nodeImpl))
        return nodeImpl
    }

    fun insertChild(pageNode: PageNode, child: UniElementImpl, parent: UniElementImpl, index: Int, anchor: UniElementImpl?) {
        synchronized(lock) {
            // A child rejected by checkChildrenTag is not added, and no task is queued for it.
            if (!parent.checkChildrenTag(child.nodeTypeName)) return
            val comp = child.getComponent()
            if (comp != null) {
                // A component that is inserted again has its isPreRemove flag cleared.
                comp.isPreRemove = false
            }
            // Only a lazy parent changes the child's lazy flag. A non-lazy parent leaves the
            // child's own flag as it was.
            if (parent.getLazy()) {
                child.setLazy(parent.getLazy())
            }
            // The tree changes immediately under the lock, while the native append waits in the
            // pre list. Comment nodes are added to the tree only.
            parent.addChildAt(child, index)
            if (child is CommentNode) return

            getTaskQueue(pageNode.pageId)?.addPreFlush(object : IDomTask {
                override fun exec() {
                    // The anchor is resolved when the task runs, because siblings can change
                    // before the flush.
                    var anchorNativeView: UniElementImpl? = anchor
                    if (anchorNativeView != null && anchorNativeView.isVirtualNode) {
                        anchorNativeView = findNextNativeSibling(parent, anchorNativeView, true)?: anchorNativeView
                    }
                    // A virtual parent gets no native append unless isRendererAppendParnet is
                    // true.
                    if (parent.isVirtualNode && !parent.isRendererAppendParnet()) return
                    renderer.appendChild(child, parent, index, anchorNativeView)
                }
            })
        }
    }

    /**
     * Climbs through virtual ancestors and returns null when no non-virtual ancestor exists.
     */
    fun getNonVirtualParent(nodeImpl: UniElementImpl): UniElementImpl? {
        val parent = nodeImpl.getParent() ?: return null
        return if (parent.isVirtualNode) getNonVirtualParent(parent) else parent
    }

    /**
     * Mutable accumulator for the summed layout offsets of virtual ancestors.
     */
    class LayoutOffset {
        var offsetX: Float = 0f
        var offsetY: Float = 0f
    }

    /**
     * Adds the node's layout position only when the node is virtual, then keeps climbing while
     * parents are virtual. A non-virtual node adds nothing. The same offset object is returned.
     */
    fun accumulateOffset(nodeImpl: UniElementImpl, offset: LayoutOffset): LayoutOffset {
        if (nodeImpl.isVirtualNode) {
            offset.offsetX += nodeImpl.layoutX
            offset.offsetY += nodeImpl.layoutY
            val parent = nodeImpl.getParent()
            if (parent != null && parent.isVirtualNode) {
                accumulateOffset(parent, offset)
            }
        }
        return offset
    }

    fun removeChild(pageId: String, child: UniElementImpl, parent: UniElementImpl, force: Boolean, afterTask: (() -> Unit)?) {

        // The page's node count changes immediately, before the native removal runs.
        if (child !is CommentNode) {
            val pageNode = parent.pageNode
            pageNode.nodeCount = pageNode.nodeCount - 1
        }

        val component = child.getComponent()
        // A child without a component needs no native removal, so afterTask runs at once and no
        // task is queued.
        if (component == null) {
            afterTask?.invoke()
            return
        }

        var parentComponent = parent.getComponent()
        // For a virtual parent, the component of the nearest non-virtual ancestor is used. If
        // there is none, the parent's own component is kept.
        if (parent.isVirtualNode) {
            val nativeParent = getNonVirtualParent(parent)
            if (nativeParent != null) {
                parentComponent = nativeParent.getComponent()
            }
        }

        val parentComp = parentComponent
        val shouldForce = force

        // Removal goes to the post list, so it runs after the pre tasks moved in during the same
        // flush.
        enqueueTask(pageId, object : IDomTask {
            override fun exec() {
                renderer.removeChild(component, parentComp, shouldForce, afterTask)
            }
        })
    }

    fun updateAttrs(pageId: String, nodeImpl: UniElementImpl, attrs: io.dcloud.uts.Map<String, Any?>, sync: Boolean) {
        val task = object : IDomTask {
            override fun exec() {
                renderer.updateAttrs(nodeImpl, attrs, sync)
            }
        }
        // A sync update runs directly only in async mode on the UI thread. Every other sync call
        // is posted to the UI queue, even from the UI thread. A non-sync update goes to the page's
        // post list.
        if (sync) {
            if (this.async && UniSDKEngine.getQueueManager().isOnUIThread()) {
                task.exec()
            } else {
                UniSDKEngine.getQueueManager().runOnUIQueue { task.exec() }
            }
        } else {
            enqueueTask(pageId, task)
        }
    }

    fun updateStyles(pageId: String, nodeImpl: UniElementImpl, styles: io.dcloud.uts.Map<String, Any?>, sync: Boolean) {
        val task = object : IDomTask {
            override fun exec() {
                renderer.updateComponentStyles(nodeImpl, styles, sync)
            }
        }
        // Follows the same sync and queue rules as updateAttrs, but updates component styles.
        if (sync) {
            if (this.async && UniSDKEngine.getQueueManager().isOnUIThread()) {
                task.exec()
            } else {
                UniSDKEngine.getQueueManager().runOnUIQueue { task.exec() }
            }
        } else {
            enqueueTask(pageId, task)
        }
    }

    fun updateNodeData(pageId: String, nodeImpl: UniElementImpl) {
        // Nodes without data get no task.
        if (nodeImpl.getData() == null) return
        enqueueTask(pageId, object : IDomTask {
            override fun exec() {
                renderer.updateExtra(nodeImpl)
            }
        })
    }

    fun fireEvent(nodeImpl: UniElementImpl, event: String) {
        val task = object : IDomTask {
            override fun exec() {
                renderer.addEvent(nodeImpl, event)
            }
        }
        // The event is registered in the post list of the node's own page.
        enqueueTask(nodeImpl.pageNode.pageId, task)
    }

    override fun batch(pageNode: PageNode, back: IBatchCallBack?) {
        synchronized(lock) {
            val currentTimeMillis = System.currentTimeMillis()
            // A page with no height yet, a paused page, or a destroyed manager only gets isBatch
            // set and the callback cancelled, and no layout runs.
            if (pageNode.getStyleHeight() <= 0f || pageNode.isPause || destroyed) {
                pageNode.isBatch = true
                back?.cancel()
                return
            }
            val queue = getTaskQueue(pageNode.pageId)

            var calculateLayout = false
            val bodyNode = pageNode.bodyNode
            // Layout runs only when the main list is empty and the body or a descendant is dirty,
            // so a new layout is not computed while earlier tasks still wait.
            if (queue.pendingCount() == 0 && (bodyNode.hasUpdates() || bodyNode.isDescendantDirty())) {
                LogUtils.e(tag, "batch--start--------")
                pageNode.document.onLayoutStart()
                layoutBeforeTree(bodyNode)
                bodyNode.calculateLayout()
                layoutAfterTree(bodyNode)
                LogUtils.e(tag, "batch--start-----midd---" + (System.currentTimeMillis() - currentTimeMillis))
                calculateLayout = true
                val layoutStart = System.currentTimeMillis()
                // Resets the viewport bottom used by layoutUpdateRecursive for this pass.
                scrollOffset = bodyNode.getLayoutHeight()
                // Deferral of off-screen nodes is enabled only while the page has not finished its
                // first creation.
                layoutUpdateRecursive(pageNode, bodyNode, !pageNode.isCreateFinish, 0, false, bodyNode.domRect)
                LogUtils.e(tag, "layoutUpdateRecursive--耗时：" + (System.currentTimeMillis() - layoutStart))
                pageNode.proxy.getRenderContainerView()?.startFrameRateControl()

                // Until creation finishes, each layout pass queues an IFinishTask in the post
                // list. It runs after the batch renders, calls onCreateFinish, and moves newly
                // queued pre and post tasks into the main list.
                if (!pageNode.isCreateFinish) {
                    queue.addPostFlush(object : IFinishTask {
                        override fun exec() {
                            if (!bodyNode.isDestroy) {
                                pageNode.onCreateFinish()
                            }
                            queue.flushPending()
                        }
                    })
                }
                val time = System.currentTimeMillis() - currentTimeMillis
                val timeInfo = AppTimeTrace.getAppTimeInfo(pageNode.page.appId).getPageTimeInfo(pageNode.pageId)
                timeInfo.pageBatchTime += time
                if (timeInfo.pageBatchCount == 0) {
                    timeInfo.firstLayoutStartTime = currentTimeMillis
                    timeInfo.firstPageBatchTime = time
                }
                timeInfo.pageBatchCount++
                pageNode.document.onLayoutFinish()
                LogUtils.e(tag, "batch----time=$time")
            }

            // The callback completes before the flush begins, even when no layout ran.
            back?.complete()

            // The pre and post lists join the main list only when it is empty. Example: if a
            // limited batch left 200 tasks, newly queued tasks wait until those have run.
            if (queue.pendingCount() <= 0) {
                queue.flushPending()
            }
            if (queue.pendingCount() > 0) {
                // In async mode the flush runs on the current thread. Otherwise it is launched on
                // Dispatchers.Main, where it runs on the main thread after this method returns.
                if (this.async) {
                    doFrame(pageNode, queue)
                } else {
                    CoroutineScope(Dispatchers.Main).launch {
                        doFrame(pageNode, queue)
                    }
                }
            }
            // onCalculateLayoutComplete is called only when this call computed layout.
            if (calculateLayout) {
                pageNode.onCalculateLayoutComplete()
            }
        }
    }

    override fun batch(node: PageNode, element: IUniNativeElement, forceTask: Boolean, back: IBatchCallBack?) {
        // Lays out one element subtree. A non-UniElementImpl element is ignored, and its callback
        // is never called.
        if (element !is UniElementImpl) return
        val uniElement = element
        layoutBeforeTree(uniElement)
        uniElement.calculateLayout()
        // This path does no deferral, and layoutAfterTree is not called. With forceTask the layout
        // tasks run immediately.
        layoutUpdateRecursive(node, uniElement, false, 0, forceTask, uniElement.domRect)
        synchronized(lock) {
            // Pending pre and post tasks are moved into the main list, but no flush is started
            // here.
            getTaskQueue(node.pageId).flushPending()
        }
        back?.complete()
    }

    public override fun onPause() {
        this.paused = true
    }

    public override fun onResume() {
        this.paused = false
    }

    public override fun onDestroy() {
        // Sets the flag first so that concurrent enqueue calls stop, then quits the async thread
        // and drops every page queue.
        this.destroyed = true
        asyncThread?.quitSynchronous()
        asyncThread = null
        taskQueues.clear()
    }

    /** 将任务加入该 pageId 的 post 队列。 */
    fun enqueueTask(pageId: String, task: IDomTask) {
        // Tasks offered after destruction are dropped. Others wait in the page's post list until
        // the next flushPending.
        if (destroyed) return
        synchronized(lock) {
            getTaskQueue(pageId).addPostFlush(task)
        }
    }

    /** 将节点任务加入该 pageId 的 post 队列，由 RenderManager 执行。 */
    fun enqueueNodeTask(pageId: String, nodeImpl: UniElementImpl, task: ComponentTask) {
        // Wraps the ComponentTask so that RenderManager runs it for this node during the flush.
        if (destroyed) return
        synchronized(lock) {
            getTaskQueue(pageId).addPostFlush(object : IDomTask {
                override fun exec() {
                    renderer.enqueueTask(nodeImpl, task)
                }
            })
        }
    }

    public override fun hasDomTask(pageNode: PageNode): Boolean {
        // Counts only the main list, so tasks still in the pre, post or deferred lists give false.
        // A queue is created if the page had none.
        return synchronized(lock) { getTaskQueue(pageNode.pageId) }.pendingCount() > 0
    }

    public override fun clearTaskByPageId(pageNode: PageNode) {
        synchronized(lock) {
            // Removes the queue from the map, moves all its lists into the main list, and flushes
            // until it is empty or a pass stops reducing the count, as when the queue is paused or
            // a flush is already running. Whatever remains is then cleared. Example: 1000 tasks
            // with limit 800 take two passes.
            val queue = removeTaskQueue(pageNode.pageId)
            if (queue != null) {
                queue.flushPending()
                queue.promoteDeferred()
                while (queue.pendingCount() > 0) {
                    val before = queue.pendingCount()
                    flushPendingBatches(pageNode.page.appId, pageNode.pageId, queue)
                    if (queue.pendingCount() >= before) break
                }
                queue.clearAll()
            }
        }
    }

    override fun runAsyncDomTask(function: () -> Any?, callback: (Any?) -> Unit) {
        if (async) {
            val at = asyncThread
            // Already on the async thread, the function and callback run inline under the lock.
            // Otherwise the function runs under the lock on the async thread, and the callback is
            // delivered through the DOM coroutine dispatcher.
            if (at != null && at.isOnThread) {
                synchronized(lock) {
                    callback(function())
                }
            } else {
                asyncThread?.runOnQueue {
                    synchronized(lock) {
                        val result = function()
                        CoroutineScope(UniSDKEngine.getQueueManager().getDomCoroutineDispatcher()).launch { callback(result) }
                    }
                }
            }
        } else {
            // Without async mode, both the function and the callback run on the caller's thread
            // without taking the lock.
            callback(function())
        }
    }

    fun setBatchLimit(pageId: String, limit: Int) {
        // Sets how many main-list tasks a single flushPendingBatches call may run.
        synchronized(lock) { getTaskQueue(pageId) }.batchLimit = limit
    }

    /** 移除该页面的任务队列并标记为停止。 */
    fun stopTaskQueue(pageId: String) {
        synchronized(lock) {
            // Once the queue is removed, later calls for this pageId get a fresh queue. The
            // stopped flag only affects holders of the old queue, such as a pending doFrame.
            removeTaskQueue(pageId)?.stopped = true
        }
    }

    fun pauseTaskQueue(pageId: String) {
        // Pauses only this page's queue. doFrame and the flush loop check this flag, and the
        // manager-wide paused flag is separate.
        synchronized(lock) {
            getTaskQueue(pageId).paused = true
        }
    }

    fun resumeTaskQueue(pageId: String) {
        synchronized(lock) {
            getTaskQueue(pageId).paused = false
        }
    }

    /**
     * Has no locking of its own, so its lists are expected to be touched only while
     * UniDomManager.lock is held.
     */
    class TaskQueue {
        /**
         * The only list that flushPendingBatches runs, and the only one pendingCount reports.
         */
        val mainQueue = mutableListOf<IDomTask>()
        /**
         * Holds layout tasks for nodes below the first screen. They join the main list only after
         * a batch has rendered.
         */
        val deferredQueue = mutableListOf<IDomTask>()
        private val postQueue = mutableListOf<IDomTask>()
        private val preQueue = mutableListOf<IDomTask>()
        /**
         * Maximum number of tasks per flush. Example: with 1000 pending, takeBatch yields 800.
         */
        var batchLimit = 800
        var stopped = false
        var paused = false

        fun clearAll() {
            mainQueue.clear()
            deferredQueue.clear()
            postQueue.clear()
            preQueue.clear()
        }

        fun addPreFlush(task: IDomTask) {
            preQueue.add(task)
        }

        fun addPostFlush(task: IDomTask) {
            postQueue.add(task)
        }

        fun addDeferred(task: IDomTask) {
            deferredQueue.add(task)
        }

        fun pendingCount(): Int {
            return mainQueue.size
        }

        fun takeBatch(): List<IDomTask> {
            val count = mainQueue.size
            val end = if (count <= batchLimit) count else batchLimit
            // The view covers min(size, batchLimit) tasks from the head of mainQueue.
            return mainQueue.subList(0, end)
        }

        fun removeExecuted(task: IDomTask) {
            // Removes the first equal task from mainQueue, which is the executed one.
            mainQueue.remove(task)
        }

        fun promotePreFlush() {
            if (!preQueue.isEmpty()) {
                mainQueue.addAll(preQueue)
                preQueue.clear()
            }
        }

        fun promotePostFlush() {
            if (!postQueue.isEmpty()) {
                mainQueue.addAll(postQueue)
                postQueue.clear()
            }
        }

        fun promoteDeferred() {
            if (!deferredQueue.isEmpty()) {
                mainQueue.addAll(deferredQueue)
                deferredQueue.clear()
            }
        }

        /**
         * Pre tasks (appends, body host view, on-screen layout) are moved before post tasks
         * (removals, attributes, styles, data, events), so within one flush they run first.
         */
        fun flushPending() {
            promotePreFlush()
            promotePostFlush()
        }
    }

    /** 元素工厂 — 根据 INodeData 的 tag 创建对应的 UniElementImpl 子类。 */
    abstract class NodeFactory {
        companion object {
            /**
             * Maps built-in tag names to element classes and falls back to ComponentRegistry. An
             * unknown tag logs the localized error with the tag name and yields a plain
             * UniElementImpl, so the result is never null.
             */
            fun createElement(pageNode: PageNode, nodeData: INodeData): UniElementImpl {
                var element: UniElementImpl? = null
                when (nodeData.name) {
                    "view" -> element = UniViewElementImpl(nodeData, pageNode)
                    "text" -> element = UniTextElementImpl(nodeData, pageNode)
                    "tabs" -> element = UniTabsElementImpl(nodeData, pageNode)
                    "waterflow" -> element = UniWaterFlowElementImpl(nodeData, pageNode)
                    "share-element" -> element = UniShareElementImpl(nodeData, pageNode)
                    "web-view" -> element = UniWebViewElementImpl(nodeData, pageNode)
                    "rich-text" -> element = UniNativeRichTextElementImpl(nodeData, pageNode)
                    "swiper" -> element = UniSwiperElementImpl(nodeData, pageNode)
                    "swiper-item" -> element = UniSwiperItemElementImpl(nodeData, pageNode)
                    "textarea" -> element = UniTextareaElementImpl(nodeData, pageNode)
                    "list-view" -> element = UniListViewElementImpl(nodeData, pageNode)
                    "list-item" -> element = UniListItemElementImpl(nodeData, pageNode)
                    "button" -> element = UniButtonElementImpl(nodeData, pageNode)
                    "flow-item" -> element = UniFlowItemElementImpl(nodeData, pageNode)
                    "nested-scroll-header" -> element = UniNestedScrollHeaderElementImpl(nodeData, pageNode)
                    "nested-scroll-body" -> element = UniNestedScrollBodyElementImpl(nodeData, pageNode)
                    "sticky-header" -> element = UniStickyHeaderElementImpl(nodeData, pageNode)
                    "sticky-section" -> element = UniStickySectionElementImpl(nodeData, pageNode)
                    "input" -> element = UniInputElementImpl(nodeData, pageNode)
                    "image" -> element = UniImageElementImpl(nodeData, pageNode)
                    "native-view" -> element = UniNativeViewElementImpl(nodeData, pageNode)
                    "scroll-view" -> element = UniScrollViewElementImpl(nodeData, pageNode)
                }
                if (element == null) {
                    val typeInfo = ComponentRegistry.getTypeInfo(nodeData.name)
                    if (typeInfo != null) {
                        element = typeInfo.createElement(nodeData, pageNode)
                    }
                }
                if (element == null) {
                    val context = pageNode.page.app.context as Context
                    val message = context.resources.getString(R.string.uniappx_component_not_exist)
                    console.errorV1(String.format(message, nodeData.name))
                    element = UniElementImpl(nodeData, pageNode)
                }
                return element
            }
        }
    }
}
