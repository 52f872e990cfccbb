/*
 * Batches rendering work for native UI components. DOM-level calls such as appendChild,
 * removeChild, attribute and style updates, events and layout changes become tasks in a
 * per-component ComponentTaskQueue instead of being applied at once. render drains the queues
 * phase by phase (update, attach, ready, layout, destroy, create), running each phase across the
 * registered components before the next, so removals precede additions and layout follows
 * attachment. finishRender fires render-finish callbacks, runs deferred recycler refreshes and
 * clears every queue, so each batch starts empty. renderComponent, attachComponent and the
 * host-view helpers act directly, outside the queues.
 */
package io.dcloud.transition

import io.dcloud.animation.StyleApplier
import io.dcloud.uniapp.dom.flexbox.FlexNode
import io.dcloud.uniapp.dom.IUniNativeDocument
import io.dcloud.uniapp.appframe.IUniNativePage
import io.dcloud.uniapp.runtime.UniCommentElement
import io.dcloud.uniapp.runtime.UniElementImpl
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uniapp.runtime.UniListItemElementImpl
import io.dcloud.uniapp.runtime.UniPageEvent
import io.dcloud.uniapp.ui.component.BasicRecyclerViewComponent
import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uniapp.ui.component.IContainerComponent
import io.dcloud.uniapp.ui.view.refresh.wrapper.BounceSmartScrollerView
import io.dcloud.uniapp.util.LogUtils
import io.dcloud.uts.Map
import io.dcloud.uts.utsMapOf
import kotlin.math.roundToInt

class RenderManager(val app: UniAppInstance) {
    val tag = "UniRenderManager"
    /**
     * Registration order of components for the current batch; every phase in render walks this
     * list, so it fixes the order in which one component's tasks run relative to another's.
     */
    private val components = mutableListOf<IComponent?>()
    /**
     * One queue per component id, created on first use by getOrCreateTaskQueue and emptied by
     * finishRender.
     */
    private val taskQueues = utsMapOf<String/* component id */, ComponentTaskQueue>()
    /**
     * Per-recycler queues filled by updateLayout; they sit outside components, so render never
     * runs them and only finishRender does.
     */
    private val recyclerTaskQueues = utsMapOf<String/* component id */, ComponentTaskQueue>()

    /**
     * Each phase finishes for all components before the next begins, so a parent's ready task
     * (adding a child) sees every update task (removals) already applied.
     */
    fun render() {
        notifyRenderStart()
        try {
            // The update phase has no isDestroyed check, so removals still run even for components
            // marked destroyed; every later phase skips destroyed components, including children
            // destroyed by removeChild moments earlier.
            components.forEach {
                taskQueues.get(it!!.id)?.runUpdateTasks()
            }
            components.forEach {
                if (!it!!.isDestroyed) {
                    taskQueues.get(it.id)?.runAttachTasks()
                }
            }
            components.forEach {
                if (!it!!.isDestroyed) {
                    taskQueues.get(it.id)?.runReadyTasks()
                }
            }
            components.forEach {
                if (!it!!.isDestroyed) {
                    taskQueues.get(it.id)?.runLayoutTasks()
                }
            }
            components.forEach {
                if (!it!!.isDestroyed) {
                    taskQueues.get(it.id)?.runDestroyTasks()
                }
            }
            components.forEach {
                if (!it!!.isDestroyed) {
                    taskQueues.get(it.id)?.runCreateTasks()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        finishRender()
    }

    /**
     * Deferred to the create phase, the last one render runs; a null impl or component makes this
     * a no-op because no queue is returned.
     */
    fun enqueueTask(impl: UniElementImpl?, task: ComponentTask) {
        val component = impl?.component
        getOrCreateTaskQueue(component)?.addCreateTask(task)
    }

    fun queueCreateHostView(component: IComponent?) {
        // Lazy components get no host-view task at all; the check is repeated in exec because the
        // flag may change before the attach phase runs.
        if (component?.componentData?.lazy == true) {
            return
        }
        getOrCreateTaskQueue(component)?.addAttachTask(object : ComponentTask {

            override fun exec(component: IComponent) {
                // hasHostView keeps repeated calls in one batch from creating a second host view.
                if (!component.componentData.lazy && !component.hasHostView()) {
                    component.createComponentHostView()
                }
            }

        })
    }

    fun removeChild(child: IComponent?, parent: IComponent?, destroy: Boolean, callback: (() -> Unit)?) {
        // Queued on the parent in the update phase, the first phase, so a child moved in the same
        // batch is removed before any ready-phase add. The callback runs only after a non-null
        // child is removed.
        getOrCreateTaskQueue(parent)?.addUpdateTask(object : ComponentTask {

            override fun exec(component: IComponent) {
                if (child != null) {
                    component.removeChildComponent(child)
                    if (destroy) {
                        child.destroy()
                    }
                    callback?.invoke()
                }
            }

        })
    }

    fun appendChild(child: UniElementImpl, parent: UniElementImpl, index: Int, impl: UniElementImpl?) {
        // A virtual node other than a comment has no native component of its own: its children are
        // appended straight to parent at the same index, recursively flattening nested virtual
        // nodes.
        if (child.isVirtualNode && child !is UniCommentElement) {
            child.children.forEach { childNode ->
                child.setRendererAppendParnet(true)
                appendChild(childNode as UniElementImpl, parent, index, impl)
            }
            return
        }
        var realParent: UniElementImpl = parent
        // A virtual parent cannot hold views, so the nearest native ancestor found by the dom
        // manager is used; if none is found the virtual parent is kept.
        if (parent.isVirtualNode) {
            (app.domManager as io.dcloud.animation.UniDomManager).findNativeAncestor(parent)?.let {
                realParent = it as UniElementImpl
            }
        }

        val componentChild = child.component
        val componentParent = realParent.component

        // Registers the child even though no task is queued for it here, so it takes part in
        // notifyRenderStart and finishRender for this batch.
        getOrCreateTaskQueue(componentChild)
        if (child is UniListItemElementImpl) {
            // A list item whose x is NaN is flagged and not attached; updateLayout later calls
            // appendChild again while the item's component still has no parent.
            if ((child as UniListItemElementImpl).getX().isNaN()) {
                (child as UniListItemElementImpl).appendComponentError = true
                return
            } else {
                (child as UniListItemElementImpl).appendComponentError = false
            }
        }
        // Added in the ready phase on the real parent's queue; the component of impl is passed as
        // the second argument of addChildComponent, then the child view is attached and bound.
        getOrCreateTaskQueue(componentParent)?.addReadyTask(object : ComponentTask {

            override fun exec(component: IComponent) {
                if (componentChild != null) {
                    component?.addChildComponent(componentChild!!, impl?.component)
                    attachComponent(component, componentChild!!)
                }
            }
        })
    }

    /**
     * With z true the changes apply to the component at once; otherwise they are queued in the
     * destroy phase. Either way only the map returned by StyleApplier.changedEntries against the
     * cached componentAttrs is used, and an empty map does nothing.
     */
    fun updateAttrs(node: UniElementImpl, attrs: Map<String, Any?>, z: Boolean) {
        if (z) {
            val map = (StyleApplier.changedEntries(node.componentAttrs, attrs) as Map<String, Any?>)
            if (map.isNotEmpty()) {
                // The cache is updated now, not when the task runs, so a second call in the same
                // batch is compared against these newer values.
                node.componentAttrs.putAll(map)
                node.component?.updateComponentAttrs(map)
            }
        } else {
            val map = (StyleApplier.changedEntries(node.componentAttrs, attrs) as Map<String, Any?>)
            if (map.isNotEmpty()) {
                node.componentAttrs.putAll(map)
                getOrCreateTaskQueue(node.component)?.addDestroyTask(object : ComponentTask {
                    override fun exec(component: IComponent) {
                        component?.updateComponentAttrs(map)
                    }
                })
            }
        }
    }

    fun addEvent(node: UniElementImpl, event: String) {
        // Deferred to the destroy phase, which runs after layout and before create.
        getOrCreateTaskQueue(node.component)?.addDestroyTask(object : ComponentTask {

            override fun exec(component: IComponent) {
                component?.addEvent(event)
            }

        })
    }

    /**
     * Same split as updateAttrs, applied to componentStyle: z true applies at once, otherwise the
     * style changes are queued in the destroy phase.
     */
    fun updateComponentStyles(node: UniElementImpl, styles: Map<String, Any?>, z: Boolean) {
        if (z) {
            val map = (StyleApplier.changedEntries(node.componentStyle, styles) as Map<String, Any?>)
            if (map.isNotEmpty()) {
                node.componentStyle.putAll(map)
                node.component?.let {
                    IComponent.a.a(it, map, false, 2, null)
                }
            }
        } else {
            val map = (StyleApplier.changedEntries(node.componentStyle, styles) as Map<String, Any?>)
            if (map.isNotEmpty()) {
                node.componentStyle.putAll(map)
                getOrCreateTaskQueue(node.component)?.addDestroyTask(object : ComponentTask {
                    override fun exec(component: IComponent) {
                        IComponent.a.a(component, map, false, 2, null)
                    }
                })
            }
        }
    }

    fun updateExtra(impl: UniElementImpl) {
        // The FlexNode data is read when the task runs, not when it is queued; null data leaves
        // the component unchanged.
        getOrCreateTaskQueue(impl.component)?.addDestroyTask(object : ComponentTask {

            override fun exec(component: IComponent) {
                (impl as FlexNode).getData()?.let {
                    component.updateExtra(it)
                }
            }

        })
    }

    fun updateLayout(impl: UniElementImpl, x: Float, y: Float, layoutWidth: Float, layoutHeight: Float) {
        val component = impl.component
        // Only list items that have a parent take this path; a list item without a parent goes
        // straight to queuing the layout task below.
        if ((impl is UniListItemElementImpl) && (impl as UniListItemElementImpl).getParent() != null) {
            // The item's component has no parent yet, for example after appendChild skipped it for
            // a NaN x, so attaching is attempted again at its current index.
            if (component?.parent == null) {
                val parent = (impl as UniListItemElementImpl).getParent()
                val indexOfChild = parent!!.indexOf(impl)
                appendChild(impl, parent as UniElementImpl, indexOfChild, null)
            } else {
                val parent = (impl as UniListItemElementImpl).getParent()?.component
                // A recycler parent already registered in components is skipped here; otherwise a
                // separate queue holding one postNotifyDataSetChanged task is stored per recycler
                // id, replacing any earlier one from this batch, and finishRender runs it.
                if (parent !== null && parent is BasicRecyclerViewComponent && !components.contains(parent)) {
                    (parent as BasicRecyclerViewComponent).setRangeChangedPosition(component)

                    val taskQueue = ComponentTaskQueue(parent)
                    taskQueue.addCreateTask(object : ComponentTask {

                        override fun exec(component: IComponent) {
                            (component as? BasicRecyclerViewComponent)?.postNotifyDataSetChanged()
                        }

                    })
                    recyclerTaskQueues[parent.id] = taskQueue
                }
            }
        }
        // The layout task re-reads impl.component at run time; lazy nodes are skipped, and any NaN
        // value logs an error and leaves the previous layout untouched.
        getOrCreateTaskQueue(component)?.addLayoutTask(object : ComponentTask {

            override fun exec(component: IComponent) {
                if (!impl.getLazy()) {
                    if (x.isNaN() || y.isNaN() || layoutWidth.isNaN() || layoutHeight.isNaN()) {
                        LogUtils.e(
                            tag,
                            "updateLayout-error" + " x=" + x + " y=" + y + " layoutWidth=" + layoutWidth + " layoutHeight=" + layoutHeight + " id=" + impl.__id + " component=" + component
                        )
                        return
                    }
                    // Despite their names, widthBefore and heightBefore hold the rounded left and
                    // top. The size is the difference of the rounded edges, e.g. x=10.4,
                    // layoutWidth=20.4 gives left 10, right round(30.8)=31, width 21, so items
                    // sharing an edge stay flush.
                    val widthBefore = x.roundToInt()
                    val heightBefore = y.roundToInt()
                    val widthAfter = (x + layoutWidth).roundToInt()
                    val heightAfter = (y + layoutHeight).roundToInt()
                    val component = impl.component
                    component?.updateComponentLayout(
                        widthBefore, heightBefore, widthAfter - widthBefore, heightAfter - heightBefore
                    )
                }
            }

        })
    }

    /**
     * Returns null when the page, a native document, the element, or a UniElementImpl element is
     * missing.
     */
    fun findComponent(pageId: String, componentId: String): IComponent? {
        val page = app.pageManager.findPageById(pageId)
        if (page !== null) {
            (page.document as? IUniNativeDocument)?.getNativeElementById(componentId)
                ?.let { element ->
                    if (element is UniElementImpl) {
                        return element.component
                    }
                }
        }
        return null
    }

    /**
     * The host view is taken from component and handed to component1; with component1 null the
     * view is only deleted.
     */
    fun moveHostView(component: IComponent?, component1: IComponent?) {
        if (component == null) {
            return
        }
        val hostView = component.hostView
        component.deleteHostView()
        component1?.replaceHostView(hostView)
    }

    fun removeHostView(component: IComponent?) {
        component?.deleteHostView()
    }

    /**
     * Post-order: children lose their host views before the component itself.
     */
    fun removeHostViewRecursive(component: IComponent?) {
        if (component == null) {
            return
        }
        for (i in 0 until component.childCount) {
            component.getChildAt(i)?.let {
                removeHostViewRecursive(it)
            }
        }
        removeHostView(component)
    }

    /**
     * Synchronous, queue-free rendering of a subtree: a lazy child, or a child under a lazy
     * parent, skips the whole subtree. Each child is attached before its descendants, and its own
     * layout is applied only after them, with the same edge rounding as updateLayout.
     */
    fun renderComponent(parent: IComponent?, child: IComponent?, i: Boolean) {
        if (child == null) {
            return
        }
        if (child.componentData.lazy || parent?.componentData?.lazy == true) {
            return
        }
        child.onRenderStart()
        attachComponent(parent, child, i)
        for (index in 0 until child.childCount) {
            child.getChildAt(index)?.let {
                renderComponent(child, it, i)
            }
        }
        val x = child.componentData.layoutX
        val xRounded = x.roundToInt()
        val y = child.componentData.layoutY
        val rounded = y.roundToInt()
        val width = (x + child.componentData.layoutWidth).roundToInt() - xRounded
        val height = (y + child.componentData.layoutHeight).roundToInt() - rounded
        child.updateComponentLayout(xRounded, rounded, width, height)
        child.onRenderFinish()
    }

    /**
     * Looks up the page and the native element by id and dispatches on that element; nothing
     * happens when the page or element is not found.
     */
    fun dispatchElementEvent(
        pageId: String,
        id: String,
        type: String,
        value: UniEvent
    ) {
        val page = app.pageManager.findPageById(pageId)
        if (page != null) {
            (page.document as IUniNativeDocument).getNativeElementById(id)?.dispatchEvent(type, value)
        }
    }

    /**
     * Events are dropped unless the page is an IUniNativePage and the event is a UniPageEvent.
     */
    fun dispatchPageEvent(pageId: String, type: String, value: UniEvent) {
        val page = app.pageManager.findPageById(pageId)
        if (page is IUniNativePage && (value is UniPageEvent)) {
            (page as IUniNativePage).dispatchPageEvent(type, value)
        }
    }


    /**
     * The host view is returned when it is itself a ScrollController; a BounceSmartScrollerView
     * yields its innerView; any other view, or none, gives null.
     */
    fun findScroller(pageId: String, id: String): io.dcloud.uniapp.ui.view.scroller.ScrollController? {
        val component = findComponent(pageId, id)
        val view = component?.hostView
        if (view !== null) {
            if (view is io.dcloud.uniapp.ui.view.scroller.ScrollController) {
                return view
            }
            if (view is BounceSmartScrollerView) {
                return (view as BounceSmartScrollerView).innerView
            }
        }
        return null
    }

    /**
     * The only place components are registered; a null component returns null, which turns every
     * queuing call above into a no-op.
     */
    fun getOrCreateTaskQueue(component: IComponent?): ComponentTaskQueue? {
        if (component != null) {
            if (!components.contains(component)) {
                components.add(component)
            }
            if (!taskQueues.containsKey(component.id)) {
                taskQueues.put(component.id, ComponentTaskQueue(component))
            }
            return taskQueues.get(component.id)
        }
        return null
    }

    /**
     * Destroyed and display-none components get no onRenderStart; finishRender applies the same
     * filters plus isPreRemove, so start and finish callbacks pair up for components whose flags
     * do not change during the batch.
     */
    fun notifyRenderStart() {
        components.forEach {
            if (!it!!.isDestroyed) {
                if (!it.componentData.isDisplayNone) {
                    it.onRenderStart()
                }
            }
        }
    }


    fun finishRender() {
        components.forEach {
            if (!it!!.isDestroyed && !it.isPreRemove) {
                if (!it.componentData.isDisplayNone) {
                    it.onRenderFinish()
                }
            }
        }
        // Recycler refreshes run only after every component's onRenderFinish; each recycler queue
        // is cleared even when its component was destroyed, pre-removed or hidden and its task was
        // skipped.
        recyclerTaskQueues.forEach {
            if (!it.value.component.isDestroyed && !it.value.component.isPreRemove) {
                if (!it.value.component.componentData.isDisplayNone) {
                    it.value.runCreateTasks()
                }
            }
            it.value.clearTasks()
        }

        taskQueues.forEach {
            it.value.clearTasks()
        }

        // Clearing the registration list and maps means a component must be queued again to take
        // part in the next render.
        components.clear()
        taskQueues.clear()
        recyclerTaskQueues.clear()
    }

    /**
     * A null or lazy parent, or a lazy child, leaves the child unbound. A container parent gets
     * its host view created on demand before the child view is inserted; other parents skip view
     * insertion, but the child is still bound and marked render-finished.
     */
    fun attachComponent(parent: IComponent?, child: IComponent, i: Boolean = false) {
        if (parent == null) {
            return
        }
        if (parent.componentData.lazy || child.componentData.lazy) {
            return
        }
        if (parent is IContainerComponent) {
            if (!parent.hasHostView()) {
                parent.createComponentHostView()
            }
            parent.createChildViewAt(child)
        }
        child.bindData(i)
        child.isRenderFinish = true
    }
}
