/*
 * Binds one native page to its DOM body node, its render container (through a PageProxy) and the
 * frame view that hosts them. The init block builds the proxy and body node; initView then
 * attaches the activity and builds the frame once. Container size changes arrive through
 * onSizeChanged: they resize the body node and, once onCreateFinish has turned batching on, queue
 * a layout batch on the DOM queue that may raise onResize. The node also keeps a registry of
 * shared-transition elements, manages the optional pull-down refresh wrapper, and hands teardown
 * to destroy.
 */
package io.dcloud.uniapp.dom.node

import android.app.Activity
import android.content.Context
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator

import androidx.constraintlayout.widget.ConstraintLayout

import com.custom.smart.refresh.layout.api.RefreshLayout
import com.custom.smart.refresh.layout.constant.RefreshState

import io.dcloud.transition.NativePageImpl
import io.dcloud.transition.UniDomManager
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.appframe.ui.PageFrameView
import io.dcloud.uniapp.appframe.ui.PageRefreshLayout
import io.dcloud.uniapp.dom.UniNativeDocumentImpl
import io.dcloud.uniapp.dom.flexbox.FlexNode
import io.dcloud.uniapp.dom.flexbox.FloatUtil
import io.dcloud.uniapp.interfaces.IBatchCallBack
import io.dcloud.uniapp.interfaces.IPageContainerOnSizeListener
import io.dcloud.uniapp.interfaces.OnFrameCallback
import io.dcloud.uniapp.runtime.UniElementImpl
import io.dcloud.uniapp.runtime.UniPageEvent
import io.dcloud.uniapp.runtime.UniResizeObserver
import io.dcloud.uniapp.runtime.UniShareElementImpl
import io.dcloud.uniapp.ui.view.ShareElementView
import io.dcloud.uniapp.ui.view.refresh.PageLoadingHeader
import io.dcloud.uniapp.util.APKConfig
import io.dcloud.uniapp.util.AppTimeTrace
import io.dcloud.uniapp.util.EventDataHelper
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uniapp.util.ViewUtils
import io.dcloud.uts.UTSArray
import io.dcloud.uts.console
import io.dcloud.uts.utsMapOf

import org.json.JSONArray
import org.json.JSONObject

class PageNode constructor(page: NativePageImpl, document: UniNativeDocumentImpl, domManager: UniDomManager) : IPageContainerOnSizeListener, OnFrameCallback {
    /**
     * Keyed by element.key, so adding a second element with the same key replaces the first.
     */
    private var shareElementMap: MutableMap<String, UniShareElementImpl> = mutableMapOf<String, UniShareElementImpl>()
    var pageId: String
    val bodyNode: UniElementImpl
    var page: NativePageImpl
    /**
     * Guards onCreateFinish so its first-render work runs only once.
     */
    var isCreateFinish = false
    var document: UniNativeDocumentImpl
    var frameView: PageFrameView? = null
    var domManager: UniDomManager
    /**
     * While true, batch cancels its callback instead of queueing work, and doFrame skips layout
     * notification.
     */
    var isPause = false
    var proxy: PageProxy
    var nodeCount = 0
    var sizeChangedListeners = mutableListOf<(Float, Float) -> Unit>()
    var pageRefreshLayout: PageRefreshLayout? = null
    var defaultLoadingHeader: PageLoadingHeader? = null
    /**
     * Taken in the init block; used as the navigation start time in the debug log when the page
     * extras carry none.
     */
    private val createTime: Long
    /**
     * These counters and totals are only read by the debug timing log in onCreateFinish.
     */
    var runUpdateStyleCount: Int = 0
    var runUpdateAttrsCount: Int = 0
    var runUpdateStyleTotalTime: Double = 0.0 //毫秒
    var runUpdateAttrsTotalTime: Double = 0.0 //毫秒
    var createNodeTotalTime: Double = 0.0 //毫秒
    /**
     * Set by onCreateLayoutComplete so that document.onFirstCalculateLayoutComplete fires for the
     * first completed layout only.
     */
    var isCalculated: Boolean = false
    var firstCreateNodeTime: Long = 0
    /**
     * An unset (NaN) body width is reported as 0, so the first onSizeChanged with a real width,
     * e.g. 1080 against 0, always counts as a change.
     */
    fun getStyleWidth(): Float {
        var styleWidth = ((bodyNode as FlexNode)).getStyleWidth().toFloat()
        if (styleWidth.isNaN()) {
            return 0.0f
        } else {
            return styleWidth
        }
    }
    fun getStyleHeight(): Float {
        var styleHeight = ((bodyNode as FlexNode)).getStyleHeight().toFloat()
        if (styleHeight.isNaN()) {
            return 0.0f
        } else {
            return styleHeight
        }
    }
    fun addShareElement(element: UniShareElementImpl) {
        this.shareElementMap[element.key] = element
    }
    fun removeShareElement(element: UniShareElementImpl) {
        this.shareElementMap.remove(element.key)
    }
    fun getShareElementKeys(): List<String> {
        return this.shareElementMap.keys.toList()
    }
    /**
     * Yields a pair only when the component has a host view with a non-empty transitionName that
     * checkShareElementGlobalVisible accepts; the pair's second value is the transitionName, not
     * the registry key.
     */
    private fun getShareElementPair(element: UniShareElementImpl): Pair<View, String>? {
        var component = (element as UniElementImpl).getComponent()
        var hostView = component?.getHostView()
        if (hostView != null && hostView.transitionName !="" && checkShareElementGlobalVisible(hostView)) {
            return Pair.create<View, String>(hostView, hostView.transitionName)
        }
        return null
    }
    /**
     * Any view that is not a ShareElementView counts as not visible, so it never takes part in a
     * transition.
     */
    private fun checkShareElementGlobalVisible(view: View): Boolean {
        var shareElementView = (view as? ShareElementView)
        if (shareElementView != null) {
            return shareElementView.isShareVisible()
        }
        return false
    }
    /**
     * Results follow the order of keys. Unknown keys and elements that getShareElementPair rejects
     * are skipped without error.
     */
    fun findShareElementViewsByKeys(keys: List<String>): MutableList<Pair<View, String>> {
        var views: MutableList<Pair<View, String>> = mutableListOf<Pair<View, String>>()
        for (key in keys){
            var uniElementImpl = this.shareElementMap[key]
            if (uniElementImpl != null) {
                var element = getShareElementPair(uniElementImpl)
                if (element != null) {
                    views.add(element)
                }
            }
        }
        return views
    }
    /**
     * mutableMapOf keeps insertion order, so views come out in the order their elements were
     * added.
     */
    fun getShareElementsView(): MutableList<Pair<View, String>> {
        var views: MutableList<Pair<View, String>> = mutableListOf<Pair<View, String>>()
        for ((_, value) in this.shareElementMap) {
            var element = getShareElementPair(value)
            if (element != null) {
                views.add(element)
            }
        }
        return views
    }
    /**
     * The result is keyed by transitionName rather than by registry key, so two visible elements
     * with the same transitionName leave only the later one.
     */
    fun findShareElementMapByKeys(keys: List<String>): io.dcloud.uts.Map<String, View> {
        var views: io.dcloud.uts.Map<String, View> = utsMapOf<String, View>()
        for (key in keys){
            var uniElementImpl = this.shareElementMap[key]
            if (uniElementImpl != null) {
                var element = getShareElementPair(uniElementImpl)
                if (element != null) {
                    views.put(element.second, element.first)
                }
            }
        }
        return views
    }
    /**
     * Unlike the other lookups, this one does not check transitionName or visibility and returns
     * any host view found.
     */
    fun findShareElementViewByKey(key: String): View? {
        var uniElementImpl = this.shareElementMap[key]
        if (uniElementImpl != null) {
            ((uniElementImpl as UniElementImpl).getComponent()?.getHostView())?.let{
                return it
            }
        }
        return null
    }
    /**
     * Builds the frame with an id derived from "pageFrame_" + pageId. With enablePullDownRefresh,
     * the refresh layout takes the page view id and wraps the render container; otherwise the
     * container takes that id. LayoutParams(0, 0) inside a ConstraintLayout means match
     * constraints. attachFrameView comes last, after the frame has its content.
     */
    private fun createFrame(context: Context) {
        frameView = PageFrameView(context)
        frameView?.setId(("pageFrame_" + pageId).hashCode())
        if (UniUtil.getBoolean(page.getStyleMap().get("enablePullDownRefresh"), false)) {
            pageRefreshLayout = initSmartRefreshLayout(context)
            pageRefreshLayout?.setId(page.getPageViewId())
            ((frameView!! as ViewGroup)).addView(pageRefreshLayout, ConstraintLayout.LayoutParams(0, 0))
        } else {
            proxy.setContainerViewId(page.getPageViewId())
            ((frameView!! as ViewGroup)).addView(proxy.getRenderContainerView(), ConstraintLayout.LayoutParams(0, 0))
        }
        frameView?.setPageNode(this)
        page.attachFrameView(frameView!!)
    }
    /**
     * Wraps the render container full-size. Text style defaults to "dark". The header color stays
     * 0 unless backgroundColor resolves to a non-zero color. Each pull-down dispatches an
     * onPullDownRefresh page event.
     */
    private fun initSmartRefreshLayout(context: Context): PageRefreshLayout {
        var smartRefreshLayout = PageRefreshLayout(context)
        smartRefreshLayout.addView(proxy.getRenderContainerView(), ViewGroup.LayoutParams(-1, -1))
        var value = UniUtil.getString(page.getStyleMap().get("backgroundTextStyle"))
        if (value == null) {
            value = "dark"
        }
        var refreshColor = 0
        if (page.getStyleMap().containsKey("backgroundColor")) {
            var backgroundColor: String? = UniUtil.getString(page.getStyleMap().get("backgroundColor"))
            var color = ResourceUtils.getColor(backgroundColor, 0)
            if (color != 0) {
                refreshColor = color
            }
        }
        defaultLoadingHeader = PageLoadingHeader(context, value!!, proxy)
        smartRefreshLayout.setEnableOverScrollBounce(false)
        smartRefreshLayout.setDragRate(1.0f)
        smartRefreshLayout.setReboundDuration(550)
        smartRefreshLayout.setReboundInterpolator(DecelerateInterpolator(1.3f))
        smartRefreshLayout.setRefreshHeader(defaultLoadingHeader!!, -1, defaultLoadingHeader!!.getRefreshHeight(), refreshColor)
        smartRefreshLayout.setOnRefreshListener(scope@ fun(refreshLayout: RefreshLayout){
            page.getPageEventHelper().dispatchEvent("onPullDownRefresh", UniPageEvent("onPullDownRefresh"))
        }
        )
        return smartRefreshLayout
    }
    /**
     * The activity is always updated, but the frame is built only on the first call.
     * ensureRenderAnchor gets this node twice, since it implements both the size listener and the
     * frame callback interfaces.
     */
    fun initView(activity: Activity) {
        proxy.setPageActivity(activity)
        if (frameView == null) {
            proxy.ensureRenderAnchor(activity, this, this)
            createFrame(activity)
        }
    }
    /**
     * Has no effect until a refresh header exists, that is, until pull-down refresh has been
     * enabled.
     */
    fun setRefreshStyle(value: String) {
        if (this.defaultLoadingHeader != null) {
            this.defaultLoadingHeader!!.setTextStyle(value)
        }
    }
    /**
     * Duplicates are found by equality, so removal needs the same function reference that was
     * added; an equivalent new lambda will not match.
     */
    fun addSizeChangedListener(listener: (width: Float, height: Float) -> Unit) {
        if (!sizeChangedListeners.contains(listener)) {
            sizeChangedListeners.add(listener)
        }
    }
    fun removeSizeChangedListener(listener: (width: Float, height: Float) -> Unit) {
        if (sizeChangedListeners.contains(listener)) {
            sizeChangedListeners.remove(listener)
        }
    }
    /**
     * Suppresses onResize for the first batch that completes, which comes from the page's initial
     * sizing.
     */
    private var isFirstBatch = true
    /**
     * Set by onCreateFinish. Before that, size changes only update the body style and notify
     * listeners, with no layout batch.
     */
    var isBatch = false
    var batching = false
    /**
     * Acts only when width or height differs from the body style. needBatch is true only for a
     * width change. For example, 1080x1920 to 1080x1200 marks the body dirty and batches without
     * notifyNodeData(true), while 1080x1920 to 1920x1080 also calls notifyNodeData(true).
     */
    override fun onSizeChanged(pageId: String, w: Float, h: Float) {
        var needBatch = !FloatUtil.floatsEqual(w, getStyleWidth())
        if (!FloatUtil.floatsEqual(h, getStyleHeight()) || !FloatUtil.floatsEqual(
                w,
                getStyleWidth()
            )
        ) {
            (bodyNode as FlexNode).setStyleWidth(w)
            (bodyNode as FlexNode).setStyleHeight(h)
            if (isBatch) {
                (bodyNode as FlexNode).dirty()
                if (needBatch) {
                    bodyNode.notifyNodeData(true)
                }
                batch(object : IBatchCallBack {
                    override fun complete() {
                        // onResize is sent only after the first batch and only if the page listens
                        // for it. Sizes and screen dimensions are converted from px to dip.
                        if (!isFirstBatch && page.getPageEventHelper().containsEvent("onResize")) {
                            var pageEventData = EventDataHelper.getResizeEventData(
                                "onResize",
                                UniUtil.deviceOrientation(this@PageNode.proxy.getContext()),
                                UniUtil.px2dip(w),
                                UniUtil.px2dip(h),
                                UniUtil.px2dip(
                                    ViewUtils.getScreenWidth(
                                        this@PageNode.page.getPageActivity()
                                    )
                                ),
                                UniUtil.px2dip(
                                    ViewUtils.getScreenHeight(
                                        this@PageNode.page.getPageActivity()
                                    )
                                )
                            )
                            this@PageNode.page.dispatchPageEvent(
                                pageEventData.getType(),
                                pageEventData
                            )
                        }
                        // Cleared even when no event was sent, so the first completed batch never
                        // produces onResize.
                        isFirstBatch = false
                    }
                    override fun cancel() {}
                })
            }
            // Listeners run on the DOM queue whenever the size changed, whether or not a batch was
            // queued.
            UniSDKEngine.getQueueManager().runOnDomQueue(fun() {
                this@PageNode.sizeChangedListeners.forEach{function-> function.invoke(w, h)}
            })
        }
    }
    /**
     * When paused, cancel is called at once, so complete never runs and isFirstBatch keeps its
     * value.
     */
    private fun batch(callBack: IBatchCallBack?) {
        if (!isPause) {
            UniSDKEngine.getQueueManager().runOnDomQueue(fun(){ this@PageNode.domManager.batch(this@PageNode, callBack) })
        } else if (callBack != null) {
            callBack.cancel()
        }
    }
    /**
     * Frame ticks ask the document for layout unless the page is paused.
     */
    override fun doFrame() {
        if (!isPause) {
            this.document.notifyLayout()
        }
    }
    /**
     * Share elements are cleared at once. The rest of the teardown runs in the callback passed to
     * removeNode, and each resize observer gets onPageDestroy before the list is emptied.
     */
    fun destroy() {
        this.shareElementMap.clear()
        bodyNode.removeNode {
            proxy.destroy()
            frameView?.destroy()
            this.domManager.clearTaskByPageId(this)
            this.sizeChangedListeners.clear()
            for (observer in resizeObservers) {
                observer.onPageDestroy(pageId)
            }
            resizeObservers.clear()
        }
    }
    fun onCalculateLayoutComplete() {
        if (!this.isCalculated) {
            this.document.onFirstCalculateLayoutComplete()
        }
        this.isCalculated = true
    }
    /**
     * isBatch is set on every call, but the first-render work runs only once. initRootScrollView
     * runs on the UI queue before onReady, so onReady handlers already see the root scroll view.
     */
    fun onCreateFinish() {
        this.isBatch = true
        if (!isCreateFinish) {
            isCreateFinish = true
            this.frameView?.onCreateNodeFinish()
            var pageTimeInfo = AppTimeTrace.getAppTimeInfo((page.getAppId())).getPageTimeInfo(this.pageId)
            pageTimeInfo.setPageFirstRenderFinshTime(AppTimeTrace.getTimeMillis())
            UniSDKEngine.getQueueManager().runOnUIQueue(fun(){
                initRootScrollView()
                val pageEventData = EventDataHelper.getPageEventData("onReady")
                page.dispatchPageEvent(pageEventData.getType(), pageEventData)
                //打印页面耗时信息
                val currentTimeMillis = AppTimeTrace.getTimeMillis()
                val appTimeInfo = AppTimeTrace.getAppTimeInfo(page.getAppId())
                val info = appTimeInfo.getPageTimeInfo(this.pageId)
                // Debug-only timing output. The shared printAppTimeLog flag limits the launch-time
                // line to the first page that reaches this point while the flag stays unset.
                if (APKConfig.DEBUG) {
                    if (!UniSDKEngine.printAppTimeLog) {
                        UniSDKEngine.printAppTimeLog = true
                        console.log(
                            "应用启动到触发onLaunch耗时: ${appTimeInfo.getUniAppOnLaunchStartTime() - AppTimeTrace.getApkStartTime()}ms"
                        )
                    }
                    // Pages whose id starts with "tabBar_" and pages whose url starts with "uni:"
                    // are left out of the per-page log.
                    if (!page.getPageId().startsWith("tabBar_") && !page.getPageUrl().startsWith("uni:")) {
                        // Falls back to the page creation time when no navigation start time was recorded
                        var navigationStartTime = 0L
                        val pageExtras = page.getPageExtras()
                        if (pageExtras != null && pageExtras.containsKey("navigationStartTime")) {
                            // The extra must be a Long for this cast to succeed.
                            navigationStartTime = pageExtras.get("navigationStartTime") as Long
                        }
                        if (navigationStartTime == 0L) {
                            navigationStartTime = this@PageNode.createTime
                        }
                        // Logs four entries: node count with creation time, layout batch count and
                        // time, render count and time, and total time from navigation start to
                        // onReady.
                        JSONArray()
                            .apply {
                                put(
                                    JSONObject()
                                        .apply {
                                            put(
                                                "创建dom元素个数",
                                                "${nodeCount}个"
                                            )
                                            put(
                                                "耗时",
                                                "${info.getStartRenderTime() - this@PageNode.firstCreateNodeTime}ms"
                                            )
                                        }
                                )
                                put(
                                    JSONObject()
                                        .apply {
                                            put(
                                                "排版",
                                                "${info.getPageBatchCount()}次"
                                            )
                                            put(
                                                "耗时",
                                                "${info.getPageBatchTime()}ms"
                                            )
                                        }
                                )
                                put(
                                    JSONObject()
                                        .apply {
                                            put(
                                                "渲染",
                                                "${info.getPageRenderCount()}次"
                                            )
                                            put(
                                                "耗时",
                                                "${info.getPageRenderTime()}ms"
                                            )
                                        }
                                )
                                put(
                                    JSONObject()
                                        .apply {
                                            put(
                                                "跳转页面到onReady总耗时",
                                                "${currentTimeMillis - navigationStartTime}ms"
                                            )
                                        }
                                )
                            }
                            .let { jsonArray ->
                                console.log("进入页面:\u200B${page.getPageUrl()}\u200B 。$jsonArray")
                            }
                        // Method-level counters are added only when AppTimeTrace records methods.
                        if (AppTimeTrace.isRecordMethod()) {
                            console.log(
                                "创建node个数 ${this@PageNode.nodeCount}个 耗时：${this@PageNode.createNodeTotalTime.toInt()}ms"
                            )
                            console.log("updateAttr次数：${this@PageNode.runUpdateAttrsCount}  共耗时：${this@PageNode.runUpdateAttrsTotalTime}ms")
                            console.log("\nupdateStyle次数: ${this@PageNode.runUpdateStyleCount}  共耗时：${this@PageNode.runUpdateStyleTotalTime}ms")
                        }
                    }
                }
            }
            )
        }
    }
    /**
     * Does nothing when the page has no refresh layout.
     */
    fun stopPullDownRefresh() {
        pageRefreshLayout?.finishRefresh()
    }
    /**
     * Starts a refresh only if the layout exists and refresh is currently enabled.
     */
    fun startPullDownRefresh() {
        if (pageRefreshLayout != null && pageRefreshLayout!!.isEnableRefresh()) {
            pageRefreshLayout?.autoRefresh()
        }
    }
    /**
     * If the frame exists without a refresh layout, the render container is moved into a new one.
     * The page view id moves from the container (set to -1) to the layout, and the layout goes in
     * at child index 0, where createFrame would place it. If the frame does not exist yet, only
     * the style map is updated, and createFrame reads it later. Once created, the layout is never
     * removed.
     */
    fun setEnablePullDownRefresh(value: Boolean) {
        if (pageRefreshLayout == null && frameView != null) {
            (frameView!!as ViewGroup).removeView(proxy.getRenderContainerView())
            pageRefreshLayout = initSmartRefreshLayout(this.frameView!!.getContext())
            proxy.setContainerViewId(-1)
            pageRefreshLayout?.setId(page.getPageViewId())
            (frameView!! as ViewGroup).addView(pageRefreshLayout, 0, ConstraintLayout.LayoutParams(0, 0))
            page.refreshLayout()
        }
        page.getStyleMap().put("enablePullDownRefresh", value)
        if (defaultLoadingHeader != null) {
            defaultLoadingHeader!!.setEnableRefresh(value)
        }
        // Enabling always applies. Disabling applies only when the layout is idle
        // (RefreshState.None), so a refresh in progress is not cut off.
        if (value || pageRefreshLayout?.getState() === RefreshState.None) {
            pageRefreshLayout?.setEnableRefresh(value)
        }
    }
    fun removeNode(id: String) {
        document.removeNode(id)
    }
    fun dispatchActivityState(state: Int, vararg args: Any) {
        proxy.dispatchActivityState(state, *args)
    }
    /**
     * A color of 0 is ignored, so it cannot clear the header background.
     */
    fun setRefreshBackgroundColor(color: Int) {
        if (color != 0) {
            pageRefreshLayout?.setHeaderBackgroundColor(color)
        }
    }
    /**
     * Only enablePullDownRefresh and backgroundTextStyle are handled; other keys are ignored. A
     * missing text style value falls back to "dark".
     */
    fun updatePageStyle(map: Map<String, Any>) {
        if (map.containsKey("enablePullDownRefresh")) {
            var enablePullDownRefresh = UniUtil.getBoolean(map.get("enablePullDownRefresh"), false)
            setEnablePullDownRefresh(enablePullDownRefresh)
        }
        if (map.containsKey("backgroundTextStyle")) {
            var backgroundTextStyle = UniUtil.getString(map.get("backgroundTextStyle"), "dark")
            setRefreshStyle(backgroundTextStyle!!)
        }
    }
    /**
     * Observers can be added more than once and are only removed all together in destroy.
     */
    private val resizeObservers: UTSArray<UniResizeObserver> = UTSArray()
    fun registerResizeObserver(uniResizeObserver: UniResizeObserver) {
        resizeObservers.add(uniResizeObserver)
    }
    init {
        this.page = page
        this.pageId = page.getPageId()
        this.domManager = domManager
        this.document = document
        this.proxy = PageProxy(page.getApp().getContext(), page.getApp().getAppid(), this.pageId, "file://" + page.getApp().getAppResource().getApp3wPath())
        this.bodyNode = this.domManager.createBodyNode(this, NodeData("body"))
        this.createTime = AppTimeTrace.getTimeMillis()
        this.proxy.setRenderManager(this.domManager.getRenderer())
    }
    /**
     * Only the body's first child is checked, and its tag is matched against "scroll-view"
     * ignoring case, before it is registered as the page's root scroll view.
     */
    private fun initRootScrollView() {
        var rootNode = bodyNode.getChildNodeAt(0)
        if (rootNode != null && rootNode.tagName.equals("scroll-view", true)) {
            var componentView = this.domManager.getRenderer().getComponentView(pageId, rootNode.__id)
            page.getPageEventHelper().setRootScrollView(componentView)
        }
    }
    /**
     * Tells every registered resize observer that this page has finished rendering.
     */
    fun onRenderAfter(){
        resizeObservers.forEach { item->
            item.onPageRenderAfter(pageId)
        }
    }
}
