/*
 * PageNode links a page to its DOM body node, its native container views, an optional
 * pull-down-refresh layout, a registry of share elements, and its resize listeners. The
 * constructor builds the PageProxy and the body node. initView then builds the frame view once,
 * wrapping the render container directly or inside a refresh layout. Container size changes are
 * written into the body node's style. After onCreateFinish switches batching on, a size change
 * also queues a DOM batch, and onResize is dispatched when that batch completes. destroy clears
 * the registries first and tears down the proxy, frame and observers only in the body removal
 * callback.
 */
package io.dcloud.uniapp.dom.node

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import io.dcloud.animation.hasDirtyCustomVars
import io.dcloud.animation.UniDomManager
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.appframe.UniAppFramePage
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
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject

/**
 * Receives container size changes through onSizeChanged and per-frame ticks through doFrame.
 */
class PageNode(
    /** 所属的page*/
    var page: UniAppFramePage,
    /** 所属的dom*/
    var document: UniNativeDocumentImpl,
    /** page对应的dom管理类*/
    var domManager: UniDomManager
) :
    /** Page容器大小变化监听接口*/
    IPageContainerOnSizeListener, OnFrameCallback {

    // pageId
    public var pageId: String
    // Page代理容器
    public var proxy: PageProxy
    // bodyNode
    public val bodyNode: UniElementImpl
    // 是否创建完成
    public var isCreateFinish: Boolean = false
    // Page帧渲染视图
    var frameView: PageFrameView? = null
    // 是否被暂停
    var isPause = false
    // 节点数量
    public var nodeCount = 0
    // PageSize变化监听器
    var sizeChangedListeners: MutableList<(width: Float, height: Float) -> Unit>  = mutableListOf()
    // 下拉刷新布局——原生
    var pageRefreshLayout: PageRefreshLayout? = null
    // 内置默认下拉刷新控件，
    internal var defaultLoadingHeader: PageLoadingHeader? = null

    /**
     * Captured at construction and used in the onReady debug log when pageConfig has no usable
     * navigationStartTime.
     */
    private val createTime = AppTimeTrace.getTimeMillis()
    /**
     * These counters and totals are only read by the debug log in onCreateFinish, and only when
     * AppTimeTrace.isRecordMethod is set.
     */
    var runUpdateStyleCount = 0
    var runUpdateAttrsCount = 0
    var runUpdateStyleTotalTime = 0.0
    var runUpdateAttrsTotalTime = 0.0
    var createNodeTotalTime = 0.0
    /**
     * Set by onCalculateLayoutComplete so that document.onFirstCalculateLayoutComplete runs only
     * after the first layout pass.
     */
    var isCalculated = false
    /**
     * Subtracted from the page's startRenderTime to report DOM creation time in the debug log.
     */
    var firstCreateNodeTime = 0L

    // 自定义变量更新的节点
    var customVarDefinedNodeDirtyList = mutableListOf<WeakReference<UniElementImpl>>() // 收集自定义变量定义节点
    /**
     * Both dirty lists hold weak references, so listing an element does not keep it alive, and
     * destroy empties them.
     */
    var customVarValueNodeDirtyList = mutableListOf<WeakReference<UniElementImpl>>() // 收集自定义变量值节点
    var customVarResolvedLastModityTag = 0 // 上次处理自定义变量的标记

    // 共享组件map，<shareTag, uniElement>
    private val shareElementMap = mutableMapOf<String, UniShareElementImpl>()

    // 是否是页面启动后（初始化），第一次开启批处理
    private var isFirstBatch = true

    // 是否开启批处理
    var isBatch = false
    var batching = false

    /**
     * Returns the host view paired with its transitionName only when the name is not empty and the
     * view passes checkShareElementGlobalVisible. Otherwise it returns null, and callers drop that
     * element.
     */
    private fun getShareElementPair(element: UniShareElementImpl): Pair<View, String>? {
        val component = (element as UniElementImpl).component
        val view = component?.getHostView()
        if (view != null && view.transitionName != "" && checkShareElementGlobalVisible(view)) {
            return Pair.create(view, view.transitionName)
        }
        return null
    }

    /**
     * Only a ShareElementView can be shared, and only while isShareVisible is true; any other View
     * type is rejected.
     */
    private fun checkShareElementGlobalVisible(view : View) : Boolean {
        if (view is ShareElementView) {
            return view.isShareVisible()
        }
        return false;
    }


    /**
     * The proxy must exist before the body node is created, because createBodyNode receives this
     * node and the proxy gets its renderer right afterwards.
     */
    init {
        pageId = page.pageId
        proxy = PageProxy(
            page.app.context,
            page.app.appid,
            pageId,
            "file://${page.app.appResource.app3wPath}"
        )
        // 创建bodyNode
        bodyNode = domManager.createBodyNode(this, NodeData("body"))
        proxy.setRenderManager(domManager.getRenderer())
    }



    /**
     * 创建帧视图（包含proxy子视图）
     */
    private fun createFrame(activity: Context) {
        // 创建PageFrameView
        frameView = PageFrameView(activity)
        // The id comes from the hash of "pageFrame_" plus pageId, so the same pageId always gives
        // the same frame id.
        frameView?.id = ("pageFrame_$pageId").hashCode()

        // A missing or non-boolean enablePullDownRefresh falls back to false, so the render
        // container is added directly to the frame.
        if (UniUtil.getBoolean(page.styleMap["enablePullDownRefresh"], false)) { // 原生页面下拉刷新
            pageRefreshLayout = initSmartRefreshLayout(activity)
            // In both branches the page's content host ends up with page.pageHash as its id: here
            // the refresh layout takes it, and in the else branch the container takes it.
            pageRefreshLayout?.id = page.pageHash
            // Width and height of 0 are ConstraintLayout's match-constraint size.
            val layoutParams = ConstraintLayout.LayoutParams(0, 0)
            frameView?.addView(pageRefreshLayout, layoutParams)
        } else {   // 普通渲染
            proxy.setContainerViewId(page.pageHash)
            val layoutParams = ConstraintLayout.LayoutParams(0, 0)
            frameView?.addView(proxy.getRenderContainerView(), layoutParams)
        }

        frameView?.setPageNode(this)
        // The non-null assertion holds because frameView was assigned at the top of this method.
        page.attachContainer(frameView!!)
    }


    /**
     * Moves the render container into a new refresh layout and installs a PageLoadingHeader.
     * setEnablePullDownRefresh calls this too, after first detaching the container from the frame,
     * because a view can have only one parent.
     */
    private fun initSmartRefreshLayout(context: Context ) : PageRefreshLayout {
        // 创建PageRefreshLayout
        val smartRefreshLayout = PageRefreshLayout(context)

        smartRefreshLayout.addView(
            proxy.getRenderContainerView(), ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        // backgroundTextStyle falls back to "dark" when it is absent.
        val refreshStyle: String = UniUtil.getString(page.styleMap["backgroundTextStyle"]) ?: "dark"

        // The header background is transparent unless backgroundColor is present; an unparsable
        // value also falls back to transparent through the second argument.
        val color: Int = if (page.styleMap.containsKey("backgroundColor")) ResourceUtils.getColor(
            UniUtil.getString(page.styleMap["backgroundColor"]), Color.TRANSPARENT
        ) else Color.TRANSPARENT

        val defHeader = PageLoadingHeader(
            context, refreshStyle, proxy
        )

        // Kept so that setRefreshStyle and setEnablePullDownRefresh can reach the header later.
        defaultLoadingHeader = defHeader
        // Turns off over-scroll bounce, maps drag one-to-one, and rebounds over 550 ms with a
        // deceleration factor of 1.3.
        smartRefreshLayout.setEnableOverScrollBounce(false)
        smartRefreshLayout.setDragRate(1f)
        smartRefreshLayout.setReboundDuration(550)
        smartRefreshLayout.setReboundInterpolator(DecelerateInterpolator(1.3f))

        smartRefreshLayout.setRefreshHeader(
            defHeader, ViewGroup.LayoutParams.MATCH_PARENT, defHeader.refreshHeight, color
        )

        // A completed pull dispatches onPullDownRefresh to the page; the spinner stays until
        // stopPullDownRefresh calls finishRefresh.
        smartRefreshLayout.setOnRefreshListener {
            page.pageEventHelper.dispatchEvent(
                "onPullDownRefresh", UniPageEvent("onPullDownRefresh")
            )
        }

        return smartRefreshLayout
    }





    /**
     *	开启批处理
     */
    private fun batch(callBack: IBatchCallBack?) {
        // When the page is paused, no layout is queued and the callback is cancelled at once, so
        // complete does not run for that size change.
        if (!isPause) {
            UniSDKEngine.queueManager.runOnDomQueue {
                domManager.batch(this, callBack)
            }
        } else {
            callBack?.cancel()
        }
    }

    /**
     * Registers a root scroller only when the body's first child is a scroll-view
     * (case-insensitive); otherwise the page scroller is left untouched.
     */
    private fun initRootScrollView() {
        val child = bodyNode.getChildNodeAt(0) ?: return
        if ("scroll-view".equals(child.tagName, true).not()) {
            return
        }
        val scrollviewNode = domManager.getRenderer().findScroller(pageId, child.get__id())
        page.pageEventHelper.setScroller(scrollviewNode)
    }

    /**
     * Entries are keyed by element.key, so a second element with the same key replaces the first.
     */
    fun addShareElement(element: UniShareElementImpl) {
        shareElementMap[element.key] = element
    }

    fun removeShareElement(element: UniShareElementImpl) {
        shareElementMap.remove(element.key)
    }

    // 添加PageSize变化监听
    public fun addSizeChangedListener(listener: (width: Float, height: Float) -> Unit) {
        // Lambda equality is used, so adding the same lambda instance twice registers it once.
        if (!sizeChangedListeners.contains(listener)) {
            sizeChangedListeners.add(listener)
        }
    }

    // 移除PageSize变化监听器
    public fun removeSizeChangedListener(listener: (width: Float, height: Float) -> Unit) {
        if (sizeChangedListeners.contains(listener)) {
            sizeChangedListeners.remove(listener)
        }
    }

    public fun getStyleHeight(): Float {
        // A NaN style height means it is unset and is reported as 0. For example, the first
        // onSizeChanged(1080, 1920) compares against 0 and 0, finds a difference, and proceeds.
        return if((this.bodyNode as FlexNode).getStyleHeight().value.isNaN()) 0.0f else (this.bodyNode as FlexNode).getStyleHeight().value
    }

    public fun getStyleWidth(): Float {
        return if((this.bodyNode as FlexNode).getStyleWidth().value.isNaN()) 0.0f else (this.bodyNode as FlexNode).getStyleWidth().value
    }

    public fun getShareElementKeys() : List<String> = shareElementMap.keys.toList()

    /**
     * Keys with no registered element, or whose view fails the visibility and transitionName
     * checks, are skipped; results follow the order of keys.
     */
    public fun findShareElementViewsByKeys(keys: List<String>) : List<Pair<View, String>> {
        val shareElements = mutableListOf<Pair<View, String>>()
        for (key in keys) {
            val element = shareElementMap[key]
            val pair = element?.let { getShareElementPair(it) }
            if (element != null && pair != null) {
              shareElements.add(pair);
            }
        }
        return shareElements;
    }

    /**
     * Walks every registered share element, keeping only those that pass getShareElementPair.
     */
    public fun getShareElementsView(): List<Pair<View, String>> {
        val shareElements = mutableListOf<Pair<View, String>>()
        for(element in shareElementMap) {
            val pair = getShareElementPair(element.value)
            pair?.let {
                shareElements.add(it)
            }
        }
        return shareElements
    }

    /**
     * The result is keyed by each view's transitionName rather than the share key, so two views
     * with the same transitionName collapse to the later one.
     */
    public fun findShareElementMapByKeys(keys: List<String>) : io.dcloud.uts.Map<String, View> {
        val shareElements = utsMapOf<String, View>()
        for (key in keys) {
            val element = shareElementMap[key]
            val pair = element?.let { getShareElementPair(it) }
            if (element != null && pair != null) {
                shareElements[pair.second] = pair.first;
            }
        }

        return shareElements
    }


    /**
     * Unlike the other lookups, this returns the host view without the visibility or
     * transitionName checks.
     */
    public fun findShareElementViewByKey(key: String) : View? {
        val element = shareElementMap[key]
        if (element != null) {
            return (element as UniElementImpl).component?.getHostView()
        }
        return null
    }


    /**
     * 初始化页面布局视图（框架）
     */
    public fun initView(activity: Activity) {
        // The activity is handed to the proxy on every call, but the anchor and frame are built
        // only on the first call, while frameView is still null.
        this.proxy.setPageActivity(activity)
        if (frameView == null) {
            // 确保节点的锚点物理位置
            this.proxy.ensureRenderAnchor(activity,this,this);
            // 创建PageFrameView
            createFrame(activity)
        }
    }

    /**
     * 设置刷新样式： light | dark
     */
    public fun setRefreshStyle(style: String) {
        // Does nothing when no refresh layout has been created, since the header is made only with
        // the layout.
        defaultLoadingHeader?.applyStyle(style)
    }

    /**
     * Returns early when both sizes match the body style within FloatUtil's tolerance. Otherwise
     * the new size is written to the body style; a layout batch is queued only once onCreateFinish
     * has set isBatch.
     */
    override fun onSizeChanged(pageId: String, width: Float, height: Float) {
        val isWidthEquals = FloatUtil.floatsEqual(width, this.getStyleWidth())
        val isHeightEquals = FloatUtil.floatsEqual(height, this.getStyleHeight())
        if (isWidthEquals && isHeightEquals) {
            return
        }
        (this.bodyNode as FlexNode).setStyleWidth(width)
        (this.bodyNode as FlexNode).setStyleHeight(height)
        if (this.isBatch) {
            (this.bodyNode as FlexNode).dirty()

            // Node data is re-notified only when the width changed; a height-only change just
            // dirties and re-lays out the body.
            if (!isWidthEquals) {
                this.bodyNode.notifyNodeData(true)
            }

            batch(object : IBatchCallBack {
                override fun complete() {
                    // The first completed batch after creation raises no onResize, and the event
                    // is also skipped when the page has no onResize listener. isFirstBatch is
                    // cleared in both cases.
                    if (!isFirstBatch && page.pageEventHelper.containsEvent("onResize")) {
                        val orientation = UniUtil.deviceOrientation(proxy.context)
                        // The event carries dp values, converted from the pixel sizes received
                        // here and from the real screen size.
                        val screenWidth = UniUtil.px2dip(width)
                        val screenHeight = UniUtil.px2dip(height)
                        val screenRealWidth = UniUtil.px2dip(ViewUtils.getScreenWidth(page.pageActivity))
                        val screenRealHeight = UniUtil.px2dip(ViewUtils.getScreenHeight(page.pageActivity))
                        val pageEvent = EventDataHelper.getResizeEventData(
                            "onResize",
                            orientation,
                            screenWidth,
                            screenHeight,
                            screenRealWidth,
                            screenRealHeight
                        )
                        page.dispatchPageEvent(pageEvent.type, pageEvent)
                    }
                    isFirstBatch = false
                }

                override fun cancel() {}
            })
        }

        // Size listeners run on the DOM queue whether or not batching is active, and they receive
        // the raw pixel values.
        UniSDKEngine.queueManager.runOnDomQueue {
            for (listener in sizeChangedListeners) {
                listener(width, height)
            }
        }
    }

    /**
     * Layout is requested on every frame tick unless the page is paused.
     */
    override fun doFrame() {
        if (!isPause) {
            // 布局计算
            document.notifyLayout()
        }

    }

    /**
     * 判断自定义变量是否有计算被使用的节点需要更新
     */
    fun isCustomVarNeedUpdate(): Boolean {
        return hasDirtyCustomVars()
    }

    /**
     * 销毁页面资源
     */
    fun destroy(){
        // The share map and dirty lists are cleared at once, while the remaining teardown waits
        // for the removeNode callback on the body.
        shareElementMap.clear()
        customVarValueNodeDirtyList.clear()
        customVarDefinedNodeDirtyList.clear()
        bodyNode.removeNode {
            proxy.destroy()
            frameView?.destroy()
            domManager.clearTaskByPageId(this)
            sizeChangedListeners.clear()
            // Every registered observer is told this pageId is gone before the list is emptied.
            for(observer in resizeObservers){
                observer.onPageDestroy(pageId)
            }
            resizeObservers.clear()
        }
    }

    /**
     * 计算布局完成后回调
     */
    public fun onCalculateLayoutComplete() {
        if (!isCalculated){
            // 节点树第一次布局计算完成
            document.onFirstCalculateLayoutComplete()
        }
        isCalculated = true
    }

    /**
     * 创建dom完成
     */
    public fun onCreateFinish() {
        // 开启批处理
        this.isBatch = true
        // isBatch is switched on at every call, but the creation work and the ready dispatch
        // happen only on the first call.
        if (!isCreateFinish) {
            // 创建完成
            this.isCreateFinish = true
            // 通知容器
            frameView?.onCreateNodeFinish()
            AppTimeTrace.getAppTimeInfo(page.appId).getPageTimeInfo(pageId).pageFirstRenderFinshTime =
                AppTimeTrace.getTimeMillis();
            // 派发ready事件
            UniSDKEngine.queueManager.runOnUIQueue {
                // Runs on the UI queue: the root scroller is bound before page.onReady fires, so
                // onReady already sees it.
                this.initRootScrollView()
                page.onReady()
                val time = AppTimeTrace.getTimeMillis()
                val timeberTrace = AppTimeTrace.getAppTimeInfo(page.appId)
                val pageBerTrace = timeberTrace.getPageTimeInfo(pageId)
                // printAppTimeLog stays true once set, so the onLaunch timing line is logged only
                // once.
                if (APKConfig.DEBUG && !UniSDKEngine.printAppTimeLog) {
                    UniSDKEngine.printAppTimeLog = true
                    console.log("应用启动到触发onLaunch耗时: " + (timeberTrace.uniAppOnLaunchStartTime - AppTimeTrace.apkStartTime) + "ms")
                }
                // The per-page timing log skips pages whose id starts with "tabBar_" and URLs
                // starting with "uni:".
                if (APKConfig.DEBUG && !page.pageId.startsWith("tabBar_") && !page.pageUrl.startsWith("uni:")) {
                    val timeLog = JSONArray()
                    val stepCreateDom = JSONObject()
                    stepCreateDom.put("创建dom元素个数", nodeCount.toString() + "个")
                    stepCreateDom.put(
                        "耗时",
                        (pageBerTrace.startRenderTime - this.firstCreateNodeTime).toString() + "ms"
                    )
                    timeLog.put(stepCreateDom)

                    val stepLayout = JSONObject()
                    stepLayout.put("排版", pageBerTrace.pageBatchCount.toString() + "次")
                    stepLayout.put("耗时", "${pageBerTrace.pageBatchTime}ms")
                    timeLog.put(stepLayout)

                    val stepRenderView = JSONObject()
                    stepRenderView.put("渲染", pageBerTrace.pageRenderCount.toString() + "次")
                    stepRenderView.put("耗时", "${pageBerTrace.pageRenderTime}ms")
                    timeLog.put(stepRenderView)

                    val stepSum = JSONObject()
                    var navigationStartTime = 0L
                    val pageExtra = page.pageConfig
                    // navigationStartTime is read from pageConfig as a Long; when it is missing or
                    // 0, createTime is used instead.
                    if(pageExtra != null && pageExtra.containsKey("navigationStartTime")){
                        navigationStartTime = pageExtra.get("navigationStartTime") as Long
                    }
                   if(navigationStartTime == 0L){
                       navigationStartTime = this.createTime;
                   }
                    // For example, time 1500 with navigationStartTime 1200 logs "300ms".
                    stepSum.put("跳转页面到onReady总耗时",  (time - navigationStartTime).toString()+ "ms")
                    timeLog.put(stepSum)
                    console.log("进入页面:\u200b${page.pageUrl}\u200b 。$timeLog")
                    if (AppTimeTrace.isRecordMethod) {
                        console.log("创建node个数 " + this.nodeCount + "个 " + "耗时：${this.createNodeTotalTime.toInt()}ms")
                        console.log("updateAttr次数：${this.runUpdateAttrsCount}  共耗时：${this.runUpdateAttrsTotalTime}ms")
                        console.log("\nupdateStyle次数: ${this.runUpdateStyleCount}  共耗时：${this.runUpdateStyleTotalTime}ms")
                    }

                }

            }
        }

    }

    /**
     * 停止下拉刷新动作
     */
    fun stopPullDownRefresh() {
        // Does nothing when the page was built without a refresh layout.
        val refreshLayout = pageRefreshLayout
        refreshLayout?.finishRefresh()
    }

    /**
     * 开始下拉刷新动作
     */
    fun startPullDownRefresh() {
        val refreshLayout = pageRefreshLayout
        // autoRefresh is only triggered while refresh is enabled on the layout.
        if (refreshLayout != null && refreshLayout.isEnableRefresh) {
            refreshLayout.autoRefresh()
        }
    }

    /**
     * 设置下拉刷新
     */
    fun setEnablePullDownRefresh(enablePullDownRefresh: Boolean) {
        // Creates the refresh layout lazily when none exists and the frame is built. The container
        // moves inside it and gives up its id (-1), so the refresh layout alone carries pageHash.
        // Index 0 keeps the layout below the frame's other children.
        val frameView = this.frameView
        var refreshLayout = this.pageRefreshLayout
        if (refreshLayout == null && frameView != null) {

            frameView.removeView(this.proxy.getRenderContainerView())
            refreshLayout = initSmartRefreshLayout(frameView.context)
            this.pageRefreshLayout = refreshLayout
            this.proxy.setContainerViewId(-1)
            refreshLayout.id = page.pageHash
            frameView.addView(refreshLayout, 0, ConstraintLayout.LayoutParams(0, 0))
            page.refreshLayout()
        }
        // The style map is updated even when no frame exists yet, so a later createFrame honours
        // the new value.
        page.styleMap.put("enablePullDownRefresh",enablePullDownRefresh)
        defaultLoadingHeader?.enableRefresh = enablePullDownRefresh
        // This reads as (!enable && state != None) || no layout. For example, disabling while a
        // refresh is in progress returns early, leaving the layout enabled while the header flag
        // is already false. Enabling always proceeds when a layout exists.
        if (!enablePullDownRefresh && refreshLayout?.state != RefreshState.None || refreshLayout == null) {
            return
        }

        refreshLayout.setEnableRefresh(enablePullDownRefresh)
    }

    /**
     *  移除节点
     */
    public fun removeNode(id: String) {
        document.removeNode(id)
    }

    /**
     * 分发activity给proxy
     */
    public fun dispatchActivityState(type: Int, vararg args: Any?) {
        proxy.dispatchActivityState(type, *args)
    }

    /**
     * 设置刷新背景色
     */
    fun setRefreshBackgroundColor(result: Int) {
        val refreshLayout = pageRefreshLayout
        // Transparent colours are ignored, and nothing happens without a refresh layout.
        if (result != Color.TRANSPARENT && refreshLayout != null) {
            refreshLayout.setHeaderBackgroundColor(result)
        }
    }

    /**
     * Only keys present in the style are applied, so other refresh settings stay unchanged.
     */
    fun updatePageStyle(style: Map<String, Any>) {
        if (style.containsKey("enablePullDownRefresh")) {
            setEnablePullDownRefresh(UniUtil.getBoolean(style["enablePullDownRefresh"], false))
        }
        if (style.containsKey("backgroundTextStyle")) {
            val backgroundTextStyle = UniUtil.getString(style["backgroundTextStyle"], "dark")!!
            setRefreshStyle(backgroundTextStyle)
        }
    }

    /**
     * Observers registered here are notified after each render and when the page is destroyed.
     */
    private val resizeObservers = UTSArray<UniResizeObserver>()

    fun registerResizeObserver(uniResizeObserver: UniResizeObserver) {
        // There is no duplicate check, unlike the size listeners, so an observer registered twice
        // is notified twice.
        resizeObservers.add(uniResizeObserver)
    }

    // 页面渲染后
    fun onRenderAfter() {
        // Each registered observer is told, by pageId, that the page has rendered.
        for (observer in resizeObservers) {
            observer.onPageRenderAfter(pageId)
        }
    }
}
