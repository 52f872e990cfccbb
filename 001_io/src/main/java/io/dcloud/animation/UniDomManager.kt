/*
 * Builds and lays out the element tree of each page and turns the results into render work for
 * RenderManager. Tree edits (creation, inserts, removals, attribute and style changes) become
 * IDomTask objects staged in a per-page TaskQueue, and callers take the lock around access to the
 * map that holds these queues. batch runs the flex pre-pass, calculation and post-pass, then walks
 * the tree to queue a layout task for each changed node. It then moves the staged tasks into the
 * active list and flushes them. A flush runs up to the batch limit of active tasks and renders
 * once. It then releases the deferred layout tasks for a later frame and runs any held finish task
 * last.
 */
package io.dcloud.animation

import io.dcloud.transition.ComponentTask as NodeTask
import android.content.Context
import io.dcloud.transition.ComponentRegistry
import io.dcloud.transition.RenderManager
import io.dcloud.transition.UniAppInstance
import io.dcloud.uniapp.R
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.IUniNativePage
import io.dcloud.uniapp.dom.flexbox.FlexBoxConfig
import io.dcloud.uniapp.dom.flexbox.FlexCSSDirection
import io.dcloud.uniapp.dom.flexbox.FlexDisplay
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
import io.dcloud.uniapp.runtime.UniNativeRichTextElementImpl
import io.dcloud.uniapp.runtime.UniNativeViewElementImpl
import io.dcloud.uniapp.runtime.UniNestedScrollBodyElementImpl
import io.dcloud.uniapp.runtime.UniNestedScrollHeaderElementImpl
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
import io.dcloud.uniapp.runtime.UniWebViewElementImpl
import io.dcloud.uniapp.runtime.UniWaterFlowElementImpl
import io.dcloud.uniapp.ui.component.BasicComponentData
import io.dcloud.uniapp.ui.component.BodyComponent
import io.dcloud.uniapp.util.AppTimeTrace
import io.dcloud.uniapp.util.LogUtils
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.plus
import kotlin.jvm.Volatile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UniDomManager(app: UniAppInstance, async: Boolean) : IDomManager {
    /**
     * When true, DOM work runs on a dedicated DomQueue created in init, and batch flushes inline
     * instead of posting the flush to the main dispatcher.
     */
    private  val async: Boolean;
    /**
     * Lays out the whole page and schedules its render work. The callback is cancelled when the
     * page cannot be laid out, and completed otherwise, even when no layout was needed.
     */
    override fun batch(pageNode: PageNode, back: IBatchCallBack?) {
        var shouldExecuteNonBlockAction = false
        synchronized(lock) {
            val start = System.currentTimeMillis()
            // A page with no height, a paused page or a destroyed manager is not laid out: isBatch
            // is set, the callback is cancelled and everything below is skipped.
            if (pageNode.getStyleHeight() <= 0 || pageNode.isPause || destroyed) {
                pageNode.isBatch = true
                if (back != null) {
                    back.cancel()
                }
                return
            }
            pageNode.resolveDirtyNodes()
            val bodyNode = pageNode.bodyNode
            val queue = getOrCreateQueue(pageNode.pageId)
            // Layout runs only when the active list is empty, so a new pass never starts while
            // tasks from the previous one are still waiting to flush. It also needs the body or
            // one of its descendants to have changed.
            if (queue != null && queue.size() == 0 && (bodyNode.hasUpdates() || bodyNode.isDescendantDirty())) {
                LogUtils.e(tag, "batch--start--------")
                pageNode.document.onLayoutStart()
                // The pre-pass and post-pass bracket calculateLayout; both visit children before
                // their parent.
                layoutBeforeTree(bodyNode)
                bodyNode.calculateLayout()
                layoutAfterTree(bodyNode)
                LogUtils.e(tag, "batch--start-----midd---" + (System.currentTimeMillis() - start))
                val layoutStartTime = System.currentTimeMillis()
                // Nodes are later split by comparing their page top with this value. It starts at
                // the body's height and grows by the scrollTop of each updated scroll-view met
                // during the walk, in tree order.
                layoutOffset=bodyNode.getLayoutHeight()
                // The change flag is true only while page creation is unfinished, so only the
                // first passes split layout tasks between the front and deferred lists. The body's
                // own rect serves as the parent rect of its top-level children.
                updateLayoutRecursive(pageNode, bodyNode, !pageNode.isCreateFinish, 0, false, bodyNode.domRect)
                LogUtils.e(tag, "layoutUpdateRecursive--耗时：" + (System.currentTimeMillis() - layoutStartTime))
                shouldExecuteNonBlockAction = true
                pageNode.proxy.getRenderContainerView()?.startFrameRateControl()
                // The finish task is staged after the layout tasks. As an IFinishTask it is held
                // by the flush and run after rendering.
                if (!pageNode.isCreateFinish && queue != null) {
                    queue.addBackTask(FrameCallbackTask(bodyNode, pageNode, queue))
                }
                val localCostTime = System.currentTimeMillis() - start
                val timeInfo = AppTimeTrace.getAppTimeInfo(pageNode.page.appId)
                val pageTimeInfo = timeInfo.getPageTimeInfo(pageNode.pageId)
                pageTimeInfo.pageBatchTime = pageTimeInfo.pageBatchTime + localCostTime
                // First-batch timing is recorded once, keyed on the count still being zero before
                // it is incremented.
                if (pageTimeInfo.pageBatchCount == 0) {
                    pageTimeInfo.firstLayoutStartTime = start
                    pageTimeInfo.firstPageBatchTime = localCostTime
                }
                pageTimeInfo.pageBatchCount = pageTimeInfo.pageBatchCount+1
                pageNode.document.onLayoutFinish()
                LogUtils.e(tag, "batch----time=$localCostTime")
            }
            if (back != null) {
                back.complete()
            }
            if (queue != null) {
                // Staged front and back tasks move into the active list only when it is empty, so
                // tasks left over from an earlier flush keep their place ahead of new ones.
                if (queue.size() <= 0) {
                    queue.flushPending()
                }
                if (queue.size() > 0) {
                    // In async mode the flush runs on the current thread while the lock is held.
                    // Otherwise it is posted to the main dispatcher and takes the lock again
                    // itself.
                    if (async) {
                        doFrame(pageNode, queue)
                    } else {
                        CoroutineScope(Dispatchers.Main).launch {
                            doFrame(pageNode, queue)
                        }
                    }
                }
            }
            // Called only after a layout pass actually ran, still inside the lock.
            if (shouldExecuteNonBlockAction) {
                pageNode.onCalculateLayoutComplete()
            }
        }
    }

    /**
     * Threshold in page pixels used by updateLayoutRecursive; reset by each full batch that lays
     * out.
     */
    private var layoutOffset = 0F

    /**
     * Walks the tree depth first, giving each changed node its page rect and queuing its layout
     * task. Every visited node is marked measured, whether or not it changed.
     */
    private fun updateLayoutRecursive(
        pageNode: PageNode,
        node: UniElementImpl,
        change: Boolean,
        depth: Int,
        findNextNativeSibling: Boolean,
        parentRect: DOMRect
    ) {
        var layoutChange = change
        node.nodeMeasured = true
        // Comment nodes and unchanged nodes are skipped here, but their children are still walked.
        if (node.hasUpdates() && node !is CommentNode) {
            if (node is UniScrollViewElementImpl) {
                // The scroll offset is added before the scroll-view's own rect is compared, so it
                // and every node after it in the walk use the larger threshold. Example: a body
                // height of 800 plus a scrollTop of 500 gives 1300, so a node whose top is 1200
                // goes to the front list.
                layoutOffset += UniUtil.value2px(node.getAttribute("scrollTop"), 0f)
            }
            var offset = true
            val nodeLayoutRect = DOMRect(node.layoutX, node.layoutY, node.getLayoutWidth(), node.getLayoutHeight())
            addRectOffset(node, nodeLayoutRect, parentRect)
            node.updateDomRect(nodeLayoutRect)
            // The split is switched off once creation is finished, or at an updated list-view.
            // Children receive this local value, so the whole subtree of such a list-view lands in
            // the front list.
            if (pageNode.isCreateFinish || !isNotListView(node.nodeTypeName)) {
                layoutChange = false
            }
            // while the page is still being created, nodes starting above the layout offset go to the front queue
            if (layoutChange) {
                offset = nodeLayoutRect.top < layoutOffset
            }
            // Extra node data is posted to the back list before the layout task is staged.
            disposeNode(pageNode.pageId, node)
            dispatchLayoutTask(pageNode, node, offset, depth, findNextNativeSibling)
            // Clearing the update mark means the next batch skips this node unless it changes
            // again.
            node.markUpdateSeen()
        }

        // Children of text elements are not walked, so their layout is never dispatched from here.
        if (node !is UniTextElementImpl) {
            for (i in 0 until node.getChildCount()) {
                updateLayoutRecursive(pageNode, node.getChildAt(i) as UniElementImpl, layoutChange, depth + 1, findNextNativeSibling, node.domRect)
            }
        }
    }

    /**
     * Turns a layout rect relative to the parent into page coordinates by adding the parent's page
     * position. Example: a parent at (10, 20) and a child with layout (5, 8) give (15, 28). A node
     * without a parent keeps its own layout position.
     */
    private fun addRectOffset(node: UniElementImpl, nodeLayoutRect: DOMRect, rect: DOMRect) {
        if (node.getParent() != null) {
            nodeLayoutRect.left = nodeLayoutRect.left + rect.left
            nodeLayoutRect.top = nodeLayoutRect.top + rect.top
        }
    }


    /**
     * Stages a layout task for a node whose layout is fresh and numeric. batchBefore picks the
     * front list, which runs in this flush, or the deferred list, which is released only after a
     * flush. findNextNativeSibling runs the task at once instead.
     */
    private fun dispatchLayoutTask(
        pageNode: PageNode,
        node: UniElementImpl,
        batchBefore: Boolean,
        depth: Int,
        findNextNativeSibling: Boolean
    ) {
        // A NaN x or width means the node has no usable layout, so no task is made.
        if (node.hasNewLayout() && !node.getX().isNaN() && !node.getLayoutWidth().isNaN()) {
            // A virtual node's position is added into its children's positions, so those children
            // are marked to get new layout tasks too.
            if (node.isVirtualNode) {
                for (i0 in node.children) {
                    (i0 as? UniElementImpl)?.markUpdateNewLayout()
                }
            }

            var layoutTask: IDomTask = NodeLayoutTask(node, this)
            synchronized(lock) {
                if (findNextNativeSibling) {
                    // Runs inline under the lock; the subtree batch takes this path when immediate
                    // is requested.
                    layoutTask.exec()
                } else {
                    val queue = getOrCreateQueue(pageNode.pageId)
                    if (batchBefore) {
                        queue?.addFrontTask(layoutTask)
                    } else {
                        queue?.addDeferredTask(layoutTask)
                    }
                }
            }
        }
    }

    private val tag = "UniDomManager"
    private val app: UniAppInstance
    private val renderer: RenderManager
    /**
     * Dedicated DOM thread, created only when async is true and released by onDestroy.
     */
    private var domQueue: DomQueue? = null
    /**
     * Guards the queues map and each TaskQueue. Flushes and the tasks they execute also run while
     * holding it.
     */
    private val lock = Any()
    /**
     * Per-page queues in insertion order. An entry is created on the first lookup of a page id and
     * removed by stopQueue or clearTaskByPageId.
     */
    private val queues: MutableMap<String, TaskQueue?>

    /**
     * Set once by onDestroy and read without the lock to stop posting and flushing.
     */
    @Volatile
    private var destroyed = false
    /**
     * Set by onPause and onResume; while it is true, doFrame does nothing and tasks stay queued.
     */
    @Volatile
    private var paused = false
    /**
     * Re-entry guard: a flush started while another is running returns at once.
     */
    private var flushing = false

    enum class VarState {
        Defalut,
        ResolvedCustomVar;
    }

    init {
        renderer = RenderManager(app)
        queues = LinkedHashMap()
        this.app = app
        this.async = async
        // The DOM thread is named from the app id. Without async no thread is made, and
        // runAsyncDomTask runs work on the caller.
        if (async) {
            domQueue = DomQueue.create(app.appid + "_async_dom")
        }
        // The config is applied through FlexBoxConfig setters rather than stored on this manager.
        applyAppConfig(app)
    }

    fun getRenderer(): RenderManager {
        return renderer
    }

    /**
     * Maps the app's flex-direction setting to the default direction; any other or missing value
     * gives column. The default border width is the medium width converted to pixels.
     */
    private fun applyAppConfig(app: UniAppInstance) {
            FlexBoxConfig.setDefaultDirection(when (app.appConfig.flexDirection) {
                "row" -> FlexCSSDirection.ROW
                "column-reverse" -> FlexCSSDirection.COLUMN_REVERSE
                "row-reverse" -> FlexCSSDirection.ROW_REVERSE
                "column" -> FlexCSSDirection.COLUMN
                else -> FlexCSSDirection.COLUMN
            })
        FlexBoxConfig.setDefaultBorderWidth(UniUtil.value2px(FlexBoxConfig.BORDER_WIDTH_MEDIUM))
    }

    /**
     * Mutable accumulator for accumulateVirtualOffset, starting at (0, 0).
     */
    class Offset {
        var offsetX = 0f
        var offsetY = 0f
    }


    /**
     * Resolves the native node that an insert should be placed before. node is the parent and
     * sibling is one of its children. A native sibling is returned as is; a virtual one is
     * replaced by the first native node inside it or after it. When none follows in this parent,
     * the search climbs, treating node as the sibling within its own parent. A null sibling, or
     * one not found in node, is returned unchanged.
     */
    private fun nextNativeSibling(
        node: UniElementImpl,
        sibling: UniElementImpl?, batch: Boolean = true
    ): UniElementImpl? {
        if (sibling != null) {
            if (sibling.isVirtualNode) {
                val indexOf = node.indexOf(sibling)
                if (indexOf >= 0) {
                    // When batch is false the search inside sibling is skipped, and only the nodes
                    // after it are checked.
                    var nativeSibling = if (batch) findFirstNative(sibling) else null
                    // findFirstNative can return a virtual node that has no element children, so
                    // the result is checked again.
                    if (nativeSibling != null && !nativeSibling.isVirtualNode) {
                        return nativeSibling
                    }
                    val needCheckSubSibling = indexOf < node.getChildCount() - 1;

                    if (needCheckSubSibling) {
                        for ( inc in indexOf + 1 until node.getChildCount()) {
                            val subSibling = node.getChildNodeAt(inc)
                            if (subSibling is UniElementImpl) {
                                if (!subSibling.isVirtualNode) {
                                    // A scroll-view child in the refresher slot is never used as
                                    // an anchor.
                                    if (node is UniScrollViewElementImpl
                                        && subSibling.getAttribute("slot") == "refresher"
                                    ) {
                                        continue
                                    }
                                    return subSibling
                                }
                                // A virtual sibling with children is searched inside; a virtual
                                // one without children is passed over.
                                if (subSibling.children.isNotEmpty()) {
                                    nativeSibling = findFirstNative(subSibling)
                                    if (nativeSibling == null) {
                                        return nativeSibling
                                    }
                                    if (!nativeSibling.isVirtualNode) {
                                        return nativeSibling
                                    }
                                }
                            }
                        }
                    }
                    // Nothing native follows inside node, so the search continues after node in
                    // its parent.
                    val parent = node.getParent()
                    if (parent != null) {
                        val checkSubSibling = indexOf < node.getChildCount() - 1
                        return nextNativeSibling(
                            parent,
                            node,
                            checkSubSibling
                        )
                    }
                }
            } else {
                return sibling
            }
        }
        return sibling
    }

    /**
     * Descends into the first element child of each virtual node until it reaches a native one. A
     * virtual node with no element children is returned itself.
     */
    private fun findFirstNative(node: UniElementImpl): UniElementImpl {
        if (node.isVirtualNode) {
            for (i in 0 until node.getChildCount()) {
                val subNode = node.getChildNodeAt(i)
                if (subNode is UniElementImpl) {
                    return findFirstNative(subNode)
                }
            }
        }
        return node
    }

    /**
     * Returns the closest ancestor that is not virtual, skipping virtual parents, or null when the
     * chain ends first.
     */
    fun findNativeAncestor(node: UniElementImpl): UniElementImpl? {
        node.getParent()?.let {
            return if (it.isVirtualNode) {
                findNativeAncestor(it)
            } else {
                it
            }
        }
        return null
    }

    /**
     * Only nodes carrying data post an extra-data update, and it goes to the back of the page's
     * queue.
     */
    fun disposeNode(pageId: String, node: UniElementImpl) {
        if (node.getData() != null) {
            val task: IDomTask = object : IDomTask {
                override fun exec() {
                    renderer.updateExtra(node)
                }
            }
            postTask(pageId, task)
        }
    }

    /**
     * Event registration is a back task, so within one flushPending it follows the front tasks,
     * such as inserts, staged with it.
     */
    fun addEvent(node: UniElementImpl, event: String) {
        val task: IDomTask = object : IDomTask {
            override fun exec() {
                renderer.addEvent(node, event)
            }
        }
        postTask(node.pageNode.pageId, task)
    }

    /**
     * Builds the element for data and counts it unless it is a comment. Only non-virtual elements
     * get a component.
     */
    override fun createNode(pageNode: PageNode, data: INodeData): UniElementImpl {
        // The first creation time is stored once; a value of zero or less means it is unset.
        if (pageNode.firstCreateNodeTime <= 0) {
            pageNode.firstCreateNodeTime = AppTimeTrace.getTimeMillis()
        }
        val node = NodeFactory.createElement(pageNode, data)
        node.nodeTypeName = data.name
        if (node !is CommentNode) {
            pageNode.nodeCount = pageNode.nodeCount + 1
        }
        if (!node.isVirtualNode) {
            node.component = ComponentFactory.createComponent(pageNode.proxy, node)
        }
        return node
    }
    
    override fun createBodyNode(pageNode: PageNode, data: INodeData): BodyNode {
        // The lookup creates the page's queue, so tasks posted for this page afterwards have a
        // place to go.
        val queue = synchronized(lock) { getOrCreateQueue(pageNode.pageId) }
        // The body always takes the id "body", whatever id the data carried.
        data.id = "body"
        val bodyNode = BodyNode(data, pageNode)
        bodyNode.initProps()
        bodyNode.nodeTypeName = data.name
        bodyNode.nodeType = "body_node"
        bodyNode.component = BodyComponent(pageNode.proxy, BasicComponentData(bodyNode.__id, bodyNode))
        synchronized(lock) {
            // Staged in the front list, so the body's view is built before back tasks run.
            queue?.addFrontTask(BodyCreateTask(bodyNode))
        }
        return bodyNode
    }

    /**
     * Same setup as createNode, for an element built elsewhere; the node's props are initialised
     * here.
     */
    fun initNode(node: UniElementImpl, data: INodeData) {
        if (node.pageNode.firstCreateNodeTime <= 0) {
            node.pageNode.firstCreateNodeTime = AppTimeTrace.getTimeMillis()
        }
        node.initProps()
        node.nodeTypeName = data.name
        if (node !is CommentNode) {
            val pageNode = node.pageNode
            pageNode.nodeCount = pageNode.nodeCount + 1
        }
        if (!node.isVirtualNode) {
            node.component = ComponentFactory.createComponent(node.pageNode.proxy, node)
        }
    }

    fun insertChild(
        pageNode: PageNode,
        child: UniElementImpl,
        parent: UniElementImpl,
        index: Int,
        sibling: UniElementImpl?
    ) {
        synchronized(lock) {
            // A reinserted node is no longer marked for removal.
            child.component?.isPreRemove = false
            // Lazy state is copied down only from a lazy parent; a child that is already lazy
            // stays lazy under a non-lazy parent.
            if (parent.getLazy()) {
                child.setLazy(parent.getLazy())
            }
            // A tag the parent does not accept is kept in the tree but turned virtual and hidden
            // with display none.
            if (!child.isVirtualNode && !parent.checkChildrenTag(child.getTypeName())) {
                child.isVirtualNode = true
                child.setDisplay(FlexDisplay.NONE)
            }
            parent.addChildAt(child, index)
            // Comment nodes join the tree but queue no insert task.
            if (child is CommentNode) {
                return;
            }
            if (!child.isInitProps) {
                child.initProps()
            }
            // The insert is a front task, so it runs ahead of tasks posted to the back list in the
            // same round.
            val queue = getOrCreateQueue(pageNode.pageId)
            if (queue != null) {
                queue.addFrontTask(
                    ChildInsertTask(
                         sibling,
                        this,
                        parent,
                        child,
                        index
                    )
                )
            }
        }
    }

    /**
     * Sums layoutX and layoutY over node and each virtual ancestor above it, stopping below the
     * first native parent. Example: a virtual node at (4, 6) inside a virtual node at (10, 0)
     * gives (14, 6). A native node adds nothing.
     */
    fun accumulateVirtualOffset(node: UniElementImpl, size: Offset): Offset {
        if (node.isVirtualNode) {
            size.offsetX = size.offsetX + node.layoutX
            size.offsetY = size.offsetY + node.layoutY
            val parent = node.getParent()
            if (parent != null && parent.isVirtualNode) {
                return accumulateVirtualOffset(parent, size)
            }
        }
        return size
    }

    /**
     * Removes the child's component from the nearest native parent's component through a front
     * task. The node count drops for every non-comment child, even one with no component.
     */
    fun removeChild(
        pageId: String,
        child: UniElementImpl,
        parent: UniElementImpl,
        immediate: Boolean,
        callback: (() -> Unit)?
    ) {
        if (child !is CommentNode) {
            val pageNode = parent.pageNode
            pageNode.nodeCount = pageNode.nodeCount - 1
        }
        val childComponent = child.component
        // With no component there is nothing to remove, so the callback runs at once on this
        // thread.
        if (childComponent == null) {
            callback?.invoke()
            return
        }
        var parentComponent = parent.component
        // A virtual parent's removal targets its nearest native ancestor; if there is none, the
        // parent's own component is used.
        if (parent.isVirtualNode) {
            val nativeAncestor = findNativeAncestor(parent)
            if (nativeAncestor != null) {
                parentComponent = nativeAncestor.component
            }
        }
        synchronized(lock) {
            val queue = getOrCreateQueue(pageId)
            (if (queue == null) null else queue.addFrontTask(object : IDomTask {
                override fun exec() {
                    renderer.removeChild(childComponent, parentComponent, immediate, callback)
                }
            }))
        }
    }

    /**
     * Immediate updates skip the page queue and run on the UI queue; in async mode, a caller
     * already on the UI thread runs them inline. Other updates go to the back list and run with a
     * later flush.
     */
    fun updateAttrs(
        pageId: String,
        updateNode: UniElementImpl,
        attrs: io.dcloud.uts.Map<*, *>,
        immediate: Boolean
    ) {

        val task = AttrUpdateTask(this,updateNode, attrs, immediate)
        if (immediate) {
            if (async && UniSDKEngine.queueManager.isOnUIThread()) {
                task.exec()
                return;
            }
            UniSDKEngine.queueManager.runOnUIQueue {
                task.exec()
            }
            return
        }
        this.postTask(pageId,task)
    }

    /**
     * Same routing as updateAttrs, applied to styles.
     */
    fun updateStyles(
        pageId: String,
        updateNode: UniElementImpl,
        styles: io.dcloud.uts.Map<*, *>,
        immediate: Boolean
    ) {
        val task = StyleUpdateTask(this, updateNode, styles, immediate)
        if (immediate) {
            if (async && UniSDKEngine.queueManager.isOnUIThread()) {
                task.exec()
                return;
            }
            UniSDKEngine.queueManager.runOnUIQueue {
                task.exec()
            }
            return
        }
        this.postTask(pageId, task)
    }

    /**
     * Only doFrame reads this flag; batching and posting continue while paused.
     */
    override fun onPause() {
        paused = true
    }

    override fun onResume() {
        paused = false
    }

    /**
     * The DOM thread is stopped and waited for before the queues are dropped; posting and flushing
     * check destroyed and stop.
     */
    override fun onDestroy() {
        destroyed = true
        domQueue?.quitSynchronous()
        domQueue = null
        queues.clear()
    }

    /**
     * Returns false only for the exact type name "list-view".
     */
    private fun isNotListView(typeName: String?): Boolean {
        return typeName != "list-view"
    }

    /**
     * Lays out one subtree as its own root, without the post-pass, and stages pending tasks
     * without starting a flush. For a node that is not a UniElementImpl nothing runs and the
     * callback is not called.
     */
    override fun batch(pageNode: PageNode, node: IUniNativeElement, immediate: Boolean, back: IBatchCallBack?) {
        if (node is UniElementImpl) {
            val root = node as UniElementImpl
            layoutBeforeTree(root)
            root.calculateLayout()
            // With immediate true, layout tasks execute during the walk instead of being queued.
            // change is false, so nothing goes to the deferred list.
            updateLayoutRecursive(pageNode, root, false, 0, immediate, root.domRect)
            synchronized(lock) {
                val queue = getOrCreateQueue(pageNode.pageId)
                queue?.flushPending()
            }
            if (back != null) {
                back.complete()
            }
        }
    }

    /**
     * Starts a flush unless the manager is paused or the queue is paused or deferred; in those
     * cases the tasks wait for a later call.
     */
    private fun doFrame(pageNode: PageNode, queue: TaskQueue?) {
        if (paused) {
            LogUtils.e(tag, "doFrame---------- paused")
            return
        }
        if (queue != null) {
            if (queue.isPaused || queue.isDeferred) {
                LogUtils.e(tag, "doFrame--------stop-or-paused")
            } else {
                flushPendingBatches(pageNode.page.appId, pageNode.pageId, queue)
            }
        }
    }

    private fun flushPendingBatches(appId: String, pageId: String, queue: TaskQueue) {
        // Nothing is flushed after destroy.
        if (flushing || destroyed) {
            return
        }
        flushing = true
        run {
            synchronized(lock) {
                if (queue.size() > 0) {
                    val start = System.currentTimeMillis()
                    val localQueue: MutableList<IDomTask> = ArrayList()
                    // takeBatch returns a view of the active list, and copying it lets removeTask
                    // shrink that list during the loop. Example: with 1000 active tasks and the
                    // default limit of 800, 800 run now and 200 remain.
                    localQueue.addAll(queue.takeBatch())
                    val size = localQueue.size
                    var task: IDomTask? = null
                    val iterator = localQueue.iterator()
                    while (iterator.hasNext()) {
                        // Checked before each task, so a queue that is deferred or stopped by a
                        // task halts mid-batch. When it is deferred, unrun tasks stay active; when
                        // it is stopped, the queue is emptied.
                        if (queue.isDeferred||queue.isPaused) {
                            localQueue.clear()
                            if (queue.isPaused) {
                                queue.clear()
                            }
                            flushing = false
                            return
                        }
                        val t = iterator.next()
                        // After destroy the remaining tasks are skipped and left in the list.
                        if (destroyed) {
                            continue
                        }
                        try {
                            // A finish task is held to run after rendering. If a batch contains
                            // several, only the last one runs, though every one is removed from
                            // the list.
                            if (t is IFinishTask) {
                                task = t
                            } else {
                                t.exec()
                            }
                            queue.removeTask(t)
                        } catch (e: RuntimeException) {
                            e.printStackTrace()
                            queue.removeTask(t)
                        }
                    }
                    localQueue.clear()
                    // One render per batch, after all of its tasks.
                    if (size > 0) {
                        renderer.render()
                    }
                    val page = app.pageManager.findPageById(pageId)
                    if (page is IUniNativePage) {
                        (page as IUniNativePage).onRenderAfter()
                    }
                    // Deferred layout tasks enter the active list only now, after this batch has
                    // rendered, so they run in a later flush.
                    queue.drainDeferred()
                    val time = System.currentTimeMillis() - start
                    val info = AppTimeTrace.getAppTimeInfo(appId)
                    val pageTimeInfo = info.getPageTimeInfo(pageId)
                    pageTimeInfo.pageRenderTime = pageTimeInfo.pageRenderTime + time
                    if (pageTimeInfo.pageRenderCount == 0) {
                        pageTimeInfo.firstRenderStartTime = start
                        pageTimeInfo.firstPageRenderTime = time
                    }
                    pageTimeInfo.pageRenderCount = pageTimeInfo.pageRenderCount+1
                    // The finish task runs after rendering and timing, still under the lock and
                    // before flushing is reset.
                    task?.exec()
                    LogUtils.e(tag, "flushPendingBatches--tiem=$time task size=$size")
                }
                flushing = false
            }
        }
    }

    /**
     * Runs function and passes its result to callback. In async mode, a caller on the DOM thread
     * runs both inline under the lock. Any other caller posts function to the DOM thread, and the
     * callback is launched on the DOM coroutine dispatcher rather than run inside the lock. If the
     * DOM thread is gone, nothing runs. Without async, both run on the caller without the lock.
     */
    override fun runAsyncDomTask(function: (() -> Any?), callback: ((n: Any?) -> Unit)) {
        if (async) {
            if (domQueue != null && domQueue!!.isOnThread) {
                synchronized(lock) {
                    callback(function())
                }
            } else {
                domQueue?.runOnQueue {
                    synchronized(lock) {
                        val result: Any? = function()
                        CoroutineScope(UniSDKEngine.queueManager.getDomCoroutineDispatcher()).launch {
                            callback(result)
                        }
                    }

                }
            }
        } else {
            callback(function())
        }
    }

    /**
     * Calls layoutBefore on children before their parent; comment nodes and display-none subtrees
     * are skipped whole.
     */
    private fun layoutBeforeTree(pRoot: UniElementImpl) {
        if (pRoot is CommentNode) {
            return;
        }
        if (pRoot.getDisplay() == FlexDisplay.NONE) {
            return
        }

        for (i in 0 until pRoot.getChildCount()) {
            val child = pRoot.getChildAt(i) as UniElementImpl
            layoutBeforeTree(child)
        }
            pRoot.layoutBefore()
    }
    /**
     * Same order and skips as layoutBeforeTree, calling layoutAfter.
     */
    private fun layoutAfterTree(pRoot: UniElementImpl) {
        if (pRoot is CommentNode) {
            return;
        }
        if (pRoot.getDisplay() == FlexDisplay.NONE) {
            return
        }

        for (i in 0 until pRoot.getChildCount()) {
            val child = pRoot.getChildAt(i) as UniElementImpl
            layoutAfterTree(child)
        }
            pRoot.layoutAfter()
    }

    /**
     * Removes the page's queue, stages all pending and deferred tasks, and flushes them batch by
     * batch before clearing. The loop stops early if a flush is already running, the manager is
     * destroyed or the queue is deferred; whatever is left is discarded by clear.
     */
    override fun clearTaskByPageId(pageNode: PageNode) {
        synchronized(lock) {
            val taskQueue = removeQueue(pageNode.pageId)
            if (taskQueue != null) {
                taskQueue.flushPending()
                taskQueue.drainDeferred()
                while (taskQueue.size() > 0) {
                    if (flushing || destroyed || taskQueue.isDeferred) {
                        break
                    }
                    flushPendingBatches(pageNode.page.appId, pageNode.pageId, taskQueue)
                }
                taskQueue.clear()
            }
        }
    }

    /**
     * Counts only active tasks, not staged or deferred ones; a missing queue is created by the
     * lookup.
     */
    override fun hasDomTask(pageNode: PageNode): Boolean {
        val taskQueue = synchronized(lock) { getOrCreateQueue(pageNode.pageId) }
        if (taskQueue != null) {
            return taskQueue.size() > 0
        }
        return false
    }

    /**
     * Callers hold the lock, since the map is a plain LinkedHashMap. The first lookup of a page id
     * stores a new empty queue.
     */
    private fun getOrCreateQueue(pageId: String): TaskQueue? {
        if (queues.containsKey(pageId)) {
            return queues[pageId]
        }
        val taskQueue = TaskQueue()
        queues[pageId] = taskQueue
        return taskQueue
    }

    private fun removeQueue(pageId: String): TaskQueue? {
        return queues.remove(pageId)
    }

    /**
     * Drops the task after destroy. Otherwise it goes to the back list and runs after the front
     * tasks moved by the same flushPending.
     */
    fun postTask(pageId: String, task: IDomTask) {
        if (destroyed) {
            return
        }

        synchronized(lock) {
            val queue = getOrCreateQueue(pageId)
            queue?.addBackTask(task)
        }
    }

    /**
     * Wraps a component task so that it reaches the renderer in queue order rather than at once.
     */
    fun postNodeTask(
        pageId: String,
        node: UniElementImpl,
        task: NodeTask
    ) {
        if (destroyed) {
            return
        }
        synchronized(lock) {
            val taskQueue = getOrCreateQueue(pageId)
            taskQueue?.addBackTask(object : IDomTask {
                override fun exec() {
                    renderer.enqueueTask(node, task)
                }
            })
        }
    }

    /**
     * Sets how many active tasks one flush may run; the default is 800.
     */
    fun setQueueLimit(pageId: String, limit: Int) {
        synchronized(lock) {
            val queue = getOrCreateQueue(pageId)
            queue?.setBatchSize(limit)
        }
    }

    /**
     * Removes the queue and marks it paused: a flush in progress on it stops and empties it, and
     * the next lookup for the page creates a new queue.
     */
    fun stopQueue(pageId: String) {
        val queue = synchronized(lock) { removeQueue(pageId) }
        if (queue != null) {
            queue.isPaused = true
        }
    }

    /**
     * A deferred queue is skipped by doFrame and halts a flush between tasks. resumeQueue clears
     * the flag but does not start a flush.
     */
    fun pauseQueue(pageId: String) {
        synchronized(lock) {
            val queue = getOrCreateQueue(pageId)
            queue?.isDeferred = true
        }
    }

    fun resumeQueue(pageId: String) {
        synchronized(lock) {
            val queue = getOrCreateQueue(pageId)
            queue?.isDeferred = false
        }
    }

    /**
     * Per-page task lists. The front, back and deferred lists stage tasks, and activeTasks holds
     * what a flush runs. flushPending appends the front tasks and then the back tasks;
     * drainDeferred appends the deferred tasks after a flush. The class has no locking of its own.
     */
    private class TaskQueue() {
        private val activeTasks: MutableList<IDomTask> = ArrayList()
        private val frontTasks: MutableList<IDomTask> = ArrayList()
        private val backTasks: MutableList<IDomTask> = ArrayList()
        private val deferredTasks: MutableList<IDomTask> = ArrayList()
        private var batchLimit = 800
        /**
         * Set by stopQueue after removal; a flush that sees it empties the queue.
         */
        var isPaused = false
        /**
         * Set by pauseQueue; it holds tasks back without discarding them.
         */
        var isDeferred = false

        fun setBatchSize(limit: Int) {
            batchLimit = limit
        }

        /**
         * Returns a live view of the first min(size, limit) active tasks, not a copy.
         */
        fun takeBatch(): MutableList<IDomTask> {
            val size = if (activeTasks.size < batchLimit) activeTasks.size else batchLimit
            return activeTasks.subList(0, size)
        }

        fun size(): Int {
            return activeTasks.size
        }

        /**
         * Drops the tasks in all four lists.
         */
        fun clear() {
            activeTasks.clear()
            deferredTasks.clear()
            backTasks.clear()
            frontTasks.clear()
        }

        fun addFrontTask(task: IDomTask) {
            frontTasks.add(task)
        }

        fun addBackTask(task: IDomTask) {
            backTasks.add(task)
        }

        fun addDeferredTask(task: IDomTask) {
            deferredTasks.add(task)
        }

        fun removeTask(task: IDomTask) {
            activeTasks.remove(task)
        }

        fun drainFront() {
            if (frontTasks.isNotEmpty()) {
                activeTasks.addAll(frontTasks)
                frontTasks.clear()
            }
        }

        fun drainBack() {
            if (backTasks.isNotEmpty()) {
                activeTasks.addAll(backTasks)
                backTasks.clear()
            }
        }

        fun drainDeferred() {
            if (deferredTasks.isNotEmpty()) {
                activeTasks.addAll(deferredTasks)
                deferredTasks.clear()
            }
        }

        fun flushPending() {
            drainFront()
            drainBack()
        }

    }

    /**
     * Maps a node name to an element class. Types registered in ComponentRegistry take precedence
     * over the built-in names. An unknown name logs an error and still yields a plain
     * UniElementImpl.
     */
    abstract class NodeFactory {

        companion object {

            fun createElement(pageNode: PageNode, nodeData: INodeData): UniElementImpl {
                var node: UniElementImpl? = null;
                val componentFormatter = ComponentRegistry.getTypeInfo(nodeData.name)
                if (componentFormatter != null) {
                    node = componentFormatter.createElement(nodeData, pageNode)
                }
                if (node != null) {
                    return node
                }
                when (nodeData.name) {
                    "view" -> {
                        return UniViewElementImpl(nodeData, pageNode)
                    }
                    "scroll-view" -> {
                        return UniScrollViewElementImpl(nodeData, pageNode)
                    }
                    "image" -> {
                        return UniImageElementImpl(nodeData, pageNode)
                    }
                    "text" -> {
                        return UniTextElementImpl(nodeData, pageNode)
                    }
                    "list-view" -> {
                        return UniListViewElementImpl(nodeData, pageNode)
                    }
                    "list-item" -> {
                        return UniListItemElementImpl(nodeData, pageNode)
                    }
                    "button" -> {
                        return UniButtonElementImpl(nodeData, pageNode)
                    }
                    "nested-scroll-header" -> {
                        return UniNestedScrollHeaderElementImpl(nodeData, pageNode)
                    }
                    "nested-scroll-body" -> {
                        return UniNestedScrollBodyElementImpl(nodeData, pageNode)
                    }
                    "input" -> {
                        return UniInputElementImpl(nodeData, pageNode)
                    }
                    "textarea" -> {
                        return UniTextareaElementImpl(nodeData, pageNode)
                    }
                    "sticky-header" -> {
                        return UniStickyHeaderElementImpl(nodeData, pageNode)
                    }
                    "sticky-section" -> {
                        return UniStickySectionElementImpl(nodeData, pageNode)
                    }
                    "flow-item" -> {
                        return UniFlowItemElementImpl(nodeData, pageNode)
                    }
                    "waterflow" -> {
                        return UniWaterFlowElementImpl(nodeData, pageNode)
                    }
                    "web-view" -> {
                        return UniWebViewElementImpl(nodeData, pageNode)
                    }
                    "loading-indicator" -> {
                        // loading-indicator uses the base element class.
                        return UniElementImpl(nodeData, pageNode)
                    }
                    "rich-text", "rich-text-native" -> {
                        return UniNativeRichTextElementImpl(nodeData, pageNode)
                    }
                    "share-element" -> {
                        return UniShareElementImpl(nodeData, pageNode)
                    }
                    "swiper-item" -> {
                        return UniSwiperItemElementImpl(nodeData, pageNode)
                    }
                    "native-view" -> {
                        return UniNativeViewElementImpl(nodeData, pageNode)
                    }
                    "tabs" -> {
                        return UniTabsElementImpl(nodeData, pageNode)
                    }
                    "swiper" -> {
                        return UniSwiperElementImpl(nodeData, pageNode)
                    }
                }
                // The message template comes from the app's string resources and takes the node
                // name.
                val format = (pageNode.page.app.context as Context).resources
                    .getString(R.string.uniappx_component_not_exist)
                console.errorV1(String.format(format, nodeData.name))
                return UniElementImpl(nodeData, pageNode);
            }
        }
    }

    /**
     * Runs once per batch while the page is being created, after the layout tasks: marks the page
     * created (unless its body is gone) and moves the tasks staged meanwhile into the queue.
     */
    private class FrameCallbackTask(
        private val bodyNode: UniElementImpl,
        private val pageNode: PageNode,
        private val queue: TaskQueue
    ) : IFinishTask {
        override fun exec() {
            if (!bodyNode.isDestroy) {
                pageNode.onCreateFinish()
            }
            // Runs inside a flush, under the lock; the staged tasks become active for the next
            // flush.
            queue.flushPending()
        }
    }

    /**
     * Hands a node's computed layout to its component. Virtual ancestors have no view, so their
     * offsets are added to the node's position; resize observers fire when the size changed.
     */
    private class NodeLayoutTask(private val node: UniElementImpl, private val manager: UniDomManager) : IDomTask {
        override fun exec() {
            // A task can run after its node is destroyed, and such nodes are skipped.
            if (node.isDestroy) return
            var x = node.layoutX
            var y = node.layoutY
            val parent = node.getParent()
            if (parent != null && parent.isVirtualNode) {
                val offset = manager.accumulateVirtualOffset(parent, Offset())
                x += offset.offsetX
                y += offset.offsetY
            }
            var sizeChanged = false
            // Width and height are compared with the values stored by this task's previous run for
            // the node, and the stored values are updated here.
            if (node.getLayoutWidth() != node.lastLayoutWidth || node.getLayoutHeight() != node.lastLayoutHeight) {
                node.lastLayoutWidth = node.getLayoutWidth()
                node.lastLayoutHeight = node.getLayoutHeight()
                sizeChanged = true
            }
            val data = node.component?.componentData
            // Display-none nodes keep their old component size, though the renderer below may
            // still receive the new layout.
            if (data != null && node.layoutDisplay != FlexNodeStyle.Display.DISPLAY_NONE) {
                data.setLayoutSize(x, y, node.getLayoutWidth(), node.getLayoutHeight())
            }
            // Lazy nodes get no native layout, except list items whose component failed to append.
            if (!node.getLazy() || (node is UniListItemElementImpl && node.appendComponentError)) {
                manager.renderer.updateLayout(node, x, y, node.getLayoutWidth(), node.getLayoutHeight())
                if (sizeChanged) {
                    node.executeResizeObserver()
                }
            }
        }
    }

    /** Creates the body's host view and binds its data; it runs ahead of the child inserts. */
    private class BodyCreateTask(private val bodyNode: BodyNode) : IDomTask {
        override fun exec() {
            // A body destroyed before this task runs gets no host view.
            if (bodyNode.isDestroy) return
            bodyNode.component?.apply {
                createComponentHostView()
                bindData(false)
                isRenderFinish = true
            }
        }
    }

    /**
     * Inserts the child's component into the parent's at [index], before the native node that
     * [sibling] maps onto (resolved when the task runs, as virtual siblings have no view).
     */
    private class ChildInsertTask(
        private val sibling: UniElementImpl?,
        private val manager: UniDomManager,
        private val parent: UniElementImpl,
        private val child: UniElementImpl,
        private val index: Int
    ) : IDomTask {
        // Read when the insert is queued: a virtual parent appended after that appends this child
        // with its own children.
        private val parentAppended = parent.isRendererAppendParnet()
        override fun exec() {
            // If no native node can be found, the original sibling is used as the anchor.
            val anchor = manager.nextNativeSibling(parent, sibling) ?: sibling
            // A virtual parent renders nothing here unless its children already attached to a
            // native ancestor when this insert was queued.
            if (parent.isVirtualNode && !parentAppended) return
            manager.renderer.appendChild(child, parent, index, anchor)
        }
    }

    /** Sends changed attributes to the node's component. */
    private class AttrUpdateTask(
        private val manager: UniDomManager,
        private val node: UniElementImpl,
        private val attrs: io.dcloud.uts.Map<*, *>,
        private val immediate: Boolean
    ) : IDomTask {
        override fun exec() {
            // The map keys are cast to String without checking and passed to the renderer as they
            // are.
            @Suppress("UNCHECKED_CAST")
            manager.renderer.updateAttrs(node, attrs as io.dcloud.uts.Map<String, Any?>, immediate)
        }
    }

    /** Sends changed styles to the node's component. */
    private class StyleUpdateTask(
        private val manager: UniDomManager,
        private val node: UniElementImpl,
        private val styles: io.dcloud.uts.Map<*, *>,
        private val immediate: Boolean
    ) : IDomTask {
        override fun exec() {
            // Same unchecked cast as the attribute task, for styles.
            @Suppress("UNCHECKED_CAST")
            manager.renderer.updateComponentStyles(node, styles as io.dcloud.uts.Map<String, Any?>, immediate)
        }
    }
}
