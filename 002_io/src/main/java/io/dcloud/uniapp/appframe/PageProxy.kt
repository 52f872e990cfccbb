/*
 * Holds the per-page rendering state of one page, keyed by appid and pageId. ensureRenderAnchor
 * creates the RenderContainer view and stores the size listener and frame callback.
 * setRenderManager supplies the RenderManager through which every component id is resolved.
 * Layout, style, attribute and view-tree updates arrive as ids, get looked up as components for
 * this pageId and are forwarded to them, so they do nothing until a render manager is set.
 * Frame-show listeners are kept on the UI queue, while activity-state and touch events are fanned
 * out to their own registries.
 */
package io.dcloud.uniapp.appframe

import android.app.Activity
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import io.dcloud.transition.ActivityStateRegistry
import io.dcloud.transition.RenderManager
import io.dcloud.transition.TouchEventDispatcher
import io.dcloud.transition.TouchEventDispatcher2
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.ui.RenderContainer
import io.dcloud.uniapp.interfaces.IActivityStateListener
import io.dcloud.uniapp.interfaces.IPageContainerOnSizeListener
import io.dcloud.uniapp.interfaces.OnFrameCallback
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uts.Map
import io.dcloud.uts.utsMapOf
import java.lang.ref.WeakReference
import java.util.ArrayList
import kotlin.math.roundToInt

/**
 * context is a var because setPageActivity replaces it with the hosting activity.
 */
class PageProxy(
    var context: Context,
    val appid: String,
    val pageId: String,
    var bundleURL: String,
) {

    /**
     * Created lazily by ensureRenderAnchor and set back to null by destroy; container calls are
     * no-ops while it is null.
     */
    private var renderContainer: RenderContainer? = null
    /**
     * Null until setRenderManager is called; until then getComponentById returns null and every
     * dispatch and view-tree method here does nothing.
     */
    private var renderManager: RenderManager? = null
    private var onSizeListener: IPageContainerOnSizeListener? = null

    fun getPageActivity(): Activity? = pageActivityRef?.get()

    /**
     * The previous reference is cleared before the new one is stored. The activity is held only
     * weakly, so getPageActivity can return null once it has been collected.
     */
    fun setPageActivity(activity: Activity) {
        context = activity
        pageActivityRef?.clear()
        pageActivityRef = WeakReference(activity)
    }
    private var pageActivityRef: WeakReference<Activity>? = null

    /**
     * No-op until ensureRenderAnchor has stored a listener; the pixel sizes are passed as floats
     * together with this page's id.
     */
    fun onSizeChanged(w: Int, h: Int) {
        onSizeListener?.onSizeChanged(pageId, w.toFloat(), h.toFloat())
    }

    fun ensureRenderAnchor(
        context: Context,
        callback: OnFrameCallback?,
        sizeListener: IPageContainerOnSizeListener
    ) {
        // The container is built only on the first call. Later calls keep it and ignore the passed
        // context, but still replace the size listener and frame callback.
        if (renderContainer == null) {
            renderContainer = RenderContainer(context, this)
            renderContainer!!.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        this.onSizeListener = sizeListener
        this.frameCallback = callback
    }

    /**
     * Both this and notifyLayout just run the stored frame callback; after destroy it is null and
     * they do nothing.
     */
    fun OnVSync() {
        frameCallback?.doFrame()
    }

    fun notifyLayout() {
        frameCallback?.doFrame()
    }

    /**
     * After this, a new ensureRenderAnchor call builds a fresh container.
     */
    fun destroy() {
        renderContainer?.destroy()
        renderContainer = null
        onSizeListener = null
        frameCallback = null
    }

    fun getRenderContainerView(): RenderContainer? = renderContainer

    fun setContainerViewId(id: Int) {
        renderContainer?.id = id
    }

    fun getImageLoaderAdapter() = UniSDKEngine.imageLoaderAdapter

    fun getUniURIAdapter() = UniSDKEngine.URIAdapter

    fun setRenderManager(manager: RenderManager) {
        this.renderManager = manager
    }

    fun getComponentById(componentId: String): IComponent? {
        return renderManager?.findComponent(pageId, componentId)
    }

    fun updateLayout(nodeId: String, x: Float, y: Float, layoutWidth: Float, layoutHeight: Float) {
        // roundToInt throws on NaN, so any NaN coordinate drops the whole update. Otherwise values
        // are rounded half up: x 10.5 becomes 11 and width 99.4 becomes 99.
        if (x.isNaN() || y.isNaN() || layoutWidth.isNaN() || layoutHeight.isNaN()) {
            return
        }
        val componentById = getComponentById(nodeId)
        componentById?.updateComponentLayout(
            x.roundToInt(),
            y.roundToInt(),
            layoutWidth.roundToInt(),
            layoutHeight.roundToInt()
        )
    }

    fun updateExtra(id: String, extra: Any) {
        this.getComponentById(id)?.updateExtra(extra)
    }

    fun updateComponentStyles(id: String, styles: Map<String, Any>) {
        getComponentById(id)?.let {
            it.updateComponentStyles(styles)
        }
    }

    fun updateComponentAttrs(id: String, attrs: Map<String, Any>) {
        getComponentById(id)?.updateComponentAttrs(attrs)
    }

    fun replaceComponentView(oldId: String, newId: String) {
        // Either lookup may yield null; both results are passed on unchecked.
        renderManager?.moveHostView(getComponentById(oldId), getComponentById(newId))
    }

    fun deleteChildHostView(childId: String) {
        renderManager?.removeHostView(getComponentById(childId))
    }

    /**
     * Works on the host views directly rather than through the render manager. It does nothing if
     * the parent's host view is not a ViewGroup or either component is missing.
     */
    fun removeChildView(parentId: String, childId: String) {
        val parentComponent = getComponentById(parentId)

        if (parentComponent != null) {
            val parentHostView: ViewGroup? = parentComponent.getHostView() as? ViewGroup
            val subViewComponent = getComponentById(childId)
            if (parentHostView != null && subViewComponent != null) {
                parentHostView.removeView(subViewComponent.getHostView());
            }
        }
    }

    fun deleteHostViewRecursive(parentId: String) {
        renderManager?.removeHostViewRecursive(getComponentById(parentId))
    }

    fun createHostViewRecursive(parentId: String, childId: String, replace: Boolean = false) {
        // replace defaults to false; both components are looked up by id and passed to the render
        // manager as found.
        renderManager?.renderComponent(getComponentById(parentId), getComponentById(childId), replace)
    }

    fun dispatchComponentEvent(id: String, type: String, value: UniEvent) {
        renderManager?.dispatchElementEvent(pageId, id, type, value)
    }

    fun dispatchPageEvent(type: String, value: UniEvent) {
        renderManager?.dispatchPageEvent(pageId, type, value)
    }

    fun dispatchAppErrorEvent(e: Throwable) {
        // Reaches the app only through the render manager, so errors are dropped until one is set.
        renderManager?.app?.appEventHelper?.dispatchError(e)
    }

    fun updateAttrsByPseudo(component: IComponent, attrs: Map<String, Any?>) {
        if (attrs.isEmpty()) {
            return
        }
        component.componentData.updateAttrs(attrs)
    }

    fun updateStylesByPseudo(component: IComponent, styles: Map<String, Any>) {
        if (styles.isEmpty()) {
            return
        }
        // The styles are copied into a new map, so the caller's map keeps its width and height.
        // For example, {width: 100, color: red} is applied as {color: red}; sizes go through
        // setStyleWidth and setStyleHeight instead.
        val finalStyle = utsMapOf<String, Any?>()
        finalStyle.putAll(styles)
        //style 合法性检查去掉width、height
        if (styles.containsKey("height")) {
            finalStyle.remove("height")
        }
        if (styles.containsKey("width")) {
            finalStyle.remove("width")
        }
        component.componentData.updateStyle(
            finalStyle
        )
    }

    fun setStyleHeight(component: IComponent, height: Float) {
        component.componentData.setStyleHeight(height)
    }

    fun setStyleWidth(component: IComponent, width: Float) {
        component.componentData.setStyleWidth(width)
    }

    fun moveFixedView(fixedChild: View) {
        renderContainer?.moveFixedView(fixedChild)
    }

    fun removeFixedView(fixedChild: View) {
        renderContainer?.removeFixedView(fixedChild)
    }

    fun addNavigationBarDoubleClickListener(callback: () -> Unit) {
        // The page is looked up again on every call. Nothing happens if the app or page is not
        // found, the page is not an IUniNativePage, or it has no navigation bar.
        val uniNativeApp = UniAppManager.findApp(appid)
        val any = uniNativeApp?.pageManager?.findPageById(pageId)
        val iUniNativePage = any as? IUniNativePage
        val iNavigationBar = iUniNativePage?.navigationBar
        iNavigationBar?.addNavigationBarDoubleClickListener(callback)
    }
    fun removeNavigationBarDoubleClickListener(callback: () -> Unit) {
        val uniNativeApp = UniAppManager.findApp(appid)
        val any = uniNativeApp?.pageManager?.findPageById(pageId)
        val iUniNativePage = any as? IUniNativePage
        val iNavigationBar = iUniNativePage?.navigationBar
        iNavigationBar?.removeNavigationBarDoubleClickListener(callback)
    }

    var refreshMovingOffset: Int = 0

    private var frameCallback: OnFrameCallback? = null

    /**
     * Read-only view of isFrameShow, which onShowFinish sets to true and nothing here resets.
     */
    val isFrameViewShow: Boolean
        get() = this.isFrameShow

    interface FrameViewEventListener {
        fun onFrameViewShow()
    }

    /**
     * The flag is set and the current listeners are notified in one UI-queue task, so a listener
     * added in a later add task sees the flag already true.
     */
    fun onShowFinish() {
        val engine = UniSDKEngine
        engine.queueManager.runOnUIQueue {
            isFrameShow = true
            for (listener in frameViewEventListeners) {
                listener.onFrameViewShow()
            }
        }
    }

    /**
     * In the shown code this list and isFrameShow are touched only inside UI-queue tasks.
     */
    private val frameViewEventListeners = ArrayList<FrameViewEventListener>()
    private var isFrameShow = false

    /**
     * Duplicates are skipped. isFrameShow is read in the add task on the UI queue; if the frame is
     * already shown by then, the listener gets onFrameViewShow there, so late listeners are still
     * notified.
     */
    fun addFrameViewEventListener(listener: FrameViewEventListener) {
        val engine = UniSDKEngine
        engine.queueManager.runOnUIQueue {
            if (!frameViewEventListeners.contains(listener)) {
                this.frameViewEventListeners.add(listener)
            }
            if (this.isFrameShow) {
                listener.onFrameViewShow()
            }
        }
    }

    /**
     * The lock covers only posting the task; the list itself changes inside the queued task, as in
     * add and onShowFinish.
     */
    @Synchronized
    fun removeFrameViewEventListener(listener: FrameViewEventListener) {
        val engine = UniSDKEngine
        engine.queueManager.runOnUIQueue {
            if (frameViewEventListeners.contains(listener)) {
                frameViewEventListeners.remove(listener)
            }
        }
    }

    private val activityStateManager = ActivityStateRegistry()
    fun dispatchActivityState(key: Int, vararg params: Any?) {
        // The params are spread back into separate varargs, so the registry receives them exactly
        // as passed, nulls included.
        activityStateManager.dispatchEvent(key, *params)
    }

    fun registerActivityStateListener(listener: IActivityStateListener) {
        activityStateManager.addListener(listener)
    }

    fun unregisterActivityStateListener(listener: IActivityStateListener) {
        activityStateManager.removeListener(listener)
    }


    private val activityTouchEventManager = TouchEventDispatcher()
    fun dispatchTouchEvent(context: Any, event: MotionEvent?) {
        // Events are handed to the dispatcher's dispatchTouchEvent2 together with the caller's
        // context object.
        activityTouchEventManager.dispatchTouchEvent2(context, event)
    }

    fun registerActivityTouchEventListener(listener: TouchEventDispatcher2) {
        activityTouchEventManager.addListener(listener)
    }

    fun unregisterActivityTouchEventListener(listener: TouchEventDispatcher2) {
        activityTouchEventManager.removeListener(listener)
    }


}
