/*
 * Scroll container base that adds pull-to-refresh header management and custom nested-scroll
 * forwarding on top of BasicContainerComponent. Attribute updates enter through setAttrProperty,
 * which routes each refresher key to a private setter that stores the value and pushes it to the
 * host view when that view is a BaseSmartSwipeLayout. At most one header is held in refreshHeader:
 * a DefaultRefreshHeader for the "black" and "white" styles, or a CustomRefreshHeader built from a
 * "refresher" slot child when the style is "none". Subclasses supply the refreshing state,
 * scrolling, and header attach and detach. Nested-scroll callbacks from opted-in host views are
 * forwarded to componentData.
 */
package io.dcloud.uniapp.ui.component

import android.content.Context
import android.view.View
import android.view.ViewGroup

import com.custom.smart.refresh.layout.constant.RefreshState

import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.ui.component.refresh.CustomRefreshHeader
import io.dcloud.uniapp.ui.component.refresh.DefaultRefreshHeader
import io.dcloud.uniapp.ui.view.list.UniRecyclerView2
import io.dcloud.uniapp.ui.view.refresh.core.BaseSmartRefreshHeader
import io.dcloud.uniapp.ui.view.refresh.core.BaseSmartSwipeLayout
import io.dcloud.uniapp.ui.view.scroller.ScrollContainer
import io.dcloud.uniapp.ui.view.scroller.UniHorizontalScrollerView
import io.dcloud.uniapp.ui.view.scroller.UniScrollerView
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniUtil

/**
 * 支持下拉刷新与嵌套滚动的滚动容器组件基类
 */
abstract class BasicScrollContainerComponent<T : ViewGroup>(proxy:PageProxy, componentData:IComponentData) : BasicContainerComponent<T>(proxy, componentData), IParentNestedScrollListener {
    // scrollview是否滚动的时候具有动画
    var isScrollWithAnimation = false
    // 是否支持弹簧效果
    private var rebound = true

    // 下拉刷新头部相关属性
    // 是否使能下拉刷新
    internal var refresherEnabled = false

    //默认样式,'black'(默认样式),'white'(白色样式),'none'(自定义样式，需用refresher组件实现)
    private var refresherDefaultStyle = "black"

    // 下拉刷新前，下拉多少距离触发刷新
    internal var refresherThreshold = UniUtil.value2px(45).toFloat()

    /**
     * 下拉最大可拉动距离
     */
    internal var refresherMaxDragDistance = -1f

    //背景色
    internal var refresherBackground = "transparent"

    // 是否显示刷新动画
    internal var refresherTriggered = false

    /**
     * 当前挂载的下拉刷新头部
     */
    private var refreshHeader: BaseSmartRefreshHeader? = null
    /**
     * 自定义的refresher组件列表
     */
    private val customRefreshHeaders = mutableListOf<IComponent>()

    /**
     * Becomes true once the page frame view has been shown. setRefresherTriggered drives the swipe
     * layout only after this is true; before that it just records the requested state.
     */
    var pageShowFinish = false

    /**
     * When the page is not yet visible, a refresh requested early cannot run now, so a listener
     * waits for the page to show and then starts it.
     */
    init {
        // 页面尚未显示时，等页面显示完成后再处理下拉刷新
        if (!proxy.isFrameViewShow) {
            proxy.addFrameViewEventListener(object : PageProxy.FrameViewEventListener {
                override fun onFrameViewShow() {
                    pageShowFinish = true
                    // 页面显示前已要求刷新时，在此补触发刷新
                    if (refresherTriggered && refreshHeader != null && hostView is BaseSmartSwipeLayout) {
                        (hostView as BaseSmartSwipeLayout).autoRefresh()
                    }
                    // The listener removes itself, so the catch-up refresh runs at most once per
                    // component.
                    proxy.removeFrameViewEventListener(this)
                }
            })
        } else {
            pageShowFinish = true
        }
    }

    /**
     * 为宿主滚动视图开启自定义嵌套滚动
     */
    private fun initNestedScrollView() {
        // Only these two view types carry the flag; onStartNestedScroll reads it to decide whether
        // to claim a nested scroll. Any other host view is left unchanged.
        hostView?.apply {
            when(this) {
                is UniRecyclerView2 -> this.customNestedScroll = true
                is UniScrollerView -> this.customNestedScroll = true
            }
        }
    }

    /**
     *
     * @param enabled Boolean
     */
    private fun setRefresherEnabled(enabled: Boolean) {
        // The header's enable flag is always updated. The layout's flag is updated when enabling,
        // or when disabling while idle. For example, disabling during a refresh (state not None)
        // disables the header but leaves the layout enabled.
        refresherEnabled = enabled
        hostView?.also {
            if (it is BaseSmartSwipeLayout) {
                refreshHeader?.setEnableRefresh(refresherEnabled)
                if (enabled || it.state == RefreshState.None) {
                    it.setEnableRefresh(refresherEnabled)
                }
            }
        }

        // 使用默认样式时，在视图post后挂载默认刷新头部
        hostView?.also {
            // The default header is attached through post, so attachment runs later on the view's
            // message queue. The "none" style attaches nothing here and waits for a refresher slot
            // child instead.
            if (refresherEnabled && (refresherDefaultStyle == "black" || refresherDefaultStyle == "white")) {
                it.post {
                    attachDefaultRefreshHeader(proxy.context, refresherDefaultStyle)
                }
            }
        }
    }

    /**
     *
     * @param threshold Float
     */
    private fun setRefresherThreshold(threshold: Float) {
        // Ignored while the refresher is disabled. The value is converted with UniUtil.value2px,
        // the same conversion that produces the field's default from 45.
        if (refresherEnabled) {
            refresherThreshold = UniUtil.value2px(threshold).toFloat()
            if (hostView is BaseSmartSwipeLayout) {
                (hostView as BaseSmartSwipeLayout).setRefresherThreshold(refresherThreshold)
            }
        }
    }

    /**
     * 设置下拉刷新最大可拉动距离
     *
     * @param maxDistance Float
     */
    private fun setRefresherMaxDragDistance(maxDistance: Float) {
        // Follows the same rule as the threshold: it is dropped while disabled and converted with
        // value2px. A missing attribute value arrives here as 0f.
        if (refresherEnabled) {
            refresherMaxDragDistance = UniUtil.value2px(maxDistance).toFloat()
            if (hostView is BaseSmartSwipeLayout) {
                (hostView as BaseSmartSwipeLayout).setRefresherMaxDragDistance(refresherMaxDragDistance)
            }
        }
    }

    /**
     *
     * @param style String
     */
    private fun setRefresherDefaultStyle(style: String) {
        // The style is stored before the refreshing check, so the delayed retry reads the newest
        // value. Each retry fires 500 ms later and repeats until isRefreshing is false.
        if (refresherEnabled) {
            refresherDefaultStyle = style
            // 刷新中，立即返回，推迟重新设置默认样式
            if (isRefreshing) {
                hostView?.postDelayed({
                    setRefresherDefaultStyle(refresherDefaultStyle)
                }, 500)
            } else {
                when (style) {
                    "black", "white" -> {
                        // Switching to a default style discards a custom header. An existing
                        // DefaultRefreshHeader is kept and only restyled.
                        refreshHeader?.apply {
                            if (this is CustomRefreshHeader) {
                                detachRefreshHeader(this)
                                refreshHeader = null
                            }
                        }
                        attachDefaultRefreshHeader(proxy.context, style)
                    }
                    "none" -> {
                        // The most recently added refresher child wins. Whatever header is
                        // currently attached is detached before the new one is attached with the
                        // current rebound setting.
                        if (customRefreshHeaders.isNotEmpty()) {
                            detachRefreshHeader(refreshHeader)
                            refreshHeader = createCustomRefreshHeader(customRefreshHeaders.last())
                            attachRefreshHeader(refreshHeader!!, rebound)
                        } else {
                            // 没有自定义refresher组件时使用默认头部
                            attachDefaultRefreshHeader(proxy.context, style)
                        }
                    }
                }
            }
        }
    }

    /**
     * 创建并挂载DefaultRefreshHeader
     * @param context Context
     * @param style String
     */
    private fun attachDefaultRefreshHeader(context: Context, style: String) {
        // Reuses an existing header instead of creating a new one. The cast below expects
        // refreshHeader to be null or a DefaultRefreshHeader at this point.
        if (refreshHeader == null) {
            refreshHeader = DefaultRefreshHeader(context, style, this)
        }
        (refreshHeader as DefaultRefreshHeader).setStyle(style)
        // Checking isHeaderAttached prevents the same header from being attached twice when style
        // changes re-enter this method.
        if (refreshHeader!!.isHeaderAttached.not()) {
            attachRefreshHeader(refreshHeader!!, rebound)
        }
    }

    /**
     *
     * @param background String
     */
    private fun setRefresherBackground(background: String) {
        refresherBackground = background
        // The colour string is always stored, but it is applied only when a header exists and the
        // host view is a swipe layout.
        if (hostView != null && refreshHeader != null && hostView is BaseSmartSwipeLayout) {
            (hostView as BaseSmartSwipeLayout).setHeaderBackgroundColor(ResourceUtils.getColor(refresherBackground))
        }
    }

    /**
     *
     * @param triggered Boolean
     */
    private fun setRefresherTriggered(triggered: Boolean) {
        // 用户启动刷新动画
        if (refresherEnabled || !triggered) {
            // Setting triggered to true requires the refresher to be enabled. Setting it to false
            // is always accepted, so an active refresh can still be stopped after disabling.
            // Without a header, only the field changes.
            refresherTriggered = triggered
            refreshHeader?.also {
                // Returning when the header already has this state avoids repeated finishRefresh
                // or autoRefresh calls on the layout.
                if (it.getRefresherTriggered() == triggered) {
                    return
                }
                it.setRefresherTriggered(triggered)
                (hostView as? BaseSmartSwipeLayout)?.also {
                    // If the page is not shown yet, only the flags are set here. The init listener
                    // calls autoRefresh later.
                    if (pageShowFinish) {
                        when (it.isRefreshing) {
                            true -> if (triggered.not()) {
                                // 主动取消时
                                it.finishRefresh()
                            }
                            false -> if (triggered) {
                                // 主动开启刷新时
                                if (innerView != null) {
                                    // canScrollVertically(-1) is true when the content is not at
                                    // its top. Scrolling up first lets the header appear above the
                                    // first row. When innerView is null, no refresh is started.
                                    if (innerView!!.canScrollVertically(-1)) {
                                        scrollToTop()
                                    }
                                    it.autoRefresh()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     *
     * @param child IComponent
     * @return CustomRefreshHeader
     */
    private fun createCustomRefreshHeader(child: IComponent): CustomRefreshHeader {
        return CustomRefreshHeader(proxy.context, child, this)
    }

    /**
     * 滚动刷新组件刷新状态
     */
    abstract val isRefreshing: Boolean

    /**
     * 主动滚动到顶部
     */
    abstract fun scrollToTop()

    /**
     * 添加刷新头部
     * @param refreshHeader BaseSmartRefreshHeader
     */
    abstract fun attachRefreshHeader(refreshHeader: BaseSmartRefreshHeader, rebound:Boolean): Boolean

    /**
     * 移除刷新头部
     * @param refreshHeader BaseSmartRefreshHeader
     */
    abstract fun detachRefreshHeader(refreshHeader: BaseSmartRefreshHeader?)

    /**
     * 获取组件实际滚动视图
     * @return View?
     */
    abstract val innerView: View?

    /**
     * associativeContainer属性开启嵌套滚动时的取值
     */
    val NESTED_SCROLL_VIEW = "nested-scroll-view"

    /**
     * 关联的容器
     */
    var associativeContainer = ""

    /**
     * 滚动指定距离
     * @param x Int
     * @param y Int
     */
    abstract fun scrollBy(x: Int, y: Int)

    /**
     * 滚动到指定位置
     * @param x Int
     * @param y Int
     */
    abstract fun scrollTo(x: Int, y: Int)

    /**
     * 将内部滚动视图滚动到指定的顶部位置
     * @param top Float
     */
    fun setInnerViewScrollTop(top: Float, animated: Boolean = false, callback: (() -> Unit)? = null) {
        // Only ScrollContainer and UniRecyclerView2 inner views are scrolled. For any other type,
        // or a null view, nothing happens and the callback is never called.
        val curInnerView = innerView ?: return
        when(curInnerView) {
            is ScrollContainer -> {
                curInnerView.scrollTop(top, animated, callback)
            }
            is UniRecyclerView2 -> {
                curInnerView.scrollTop(top, animated, callback)
            }
        }
    }

    /**
     * override for IParentNestedScrollListener
     * 开启了自定义嵌套滚动的子视图开始滚动时，交给组件处理
     */
    override fun onStartNestedScroll(child: View, target: View, type: Int, nestedScrollAxes: Int): Boolean {
        // A nested scroll is claimed only for a UniScrollerView, or a UniRecyclerView2 with
        // orientation 1, whose customNestedScroll is set. Everything else returns false. In
        // AndroidX, type 0 is touch input, so the boolean marks touch-driven scrolling versus
        // fling.
        var customNestedScroll = false
        var phantomViewId = ""
        when(target) {
            is UniScrollerView -> {
                customNestedScroll = target.customNestedScroll
                phantomViewId = target.componentId
            }
            is UniHorizontalScrollerView -> {}
            is UniRecyclerView2 -> {
                // 当前仅针对竖向的RecyclerView
                if (target.orientation == 1) {
                    customNestedScroll = target.customNestedScroll
                    phantomViewId = target.nodeId
                }
            }
        }
        if (customNestedScroll) {
            return componentData.startNestedScroll(phantomViewId, type == 0)
        }
        return false
    }

    /**
     * override for IParentNestedScrollListener
     */
    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray, type: Int): Boolean {
        // 下拉刷新头部没有偏移时才交给组件处理
        if (proxy.getRefreshMovingOffset() == 0) {
            // While the refresh header is pulled out, the component does not pre-consume, so the
            // header drag keeps the movement. componentData writes any consumed amounts into the
            // consumed array.
            componentData.nestedPreScroll(dx, dy, consumed, type == 0)
        }
        // Any consumed distance, in either direction, counts as handled.
        return consumed[0] != 0 || consumed[1] != 0
    }

    /**
     * override for IParentNestedScrollListener
     */
    override fun onStopNestedScroll(target: View, type: Int) {
        // Type 0 is touch input, matching the flag passed when the scroll started.
        componentData.stopNestedScroll(type == 0)
    }

    /**
     * override for IParentNestedScrollListener
     */
    override fun dispatchNestedPreScroll(dx: Int, dy: Int, consumed: IntArray?, offsetInWindow: IntArray?, type: Int): Boolean = false

    /**
     * override for IParentNestedScrollListener
     */
    override fun onNestedFling(velocityY: Int): Boolean = false

    /**
     * Every handled key returns true without reaching the superclass. A null or unknown key falls
     * through to super.setAttrProperty.
     */
    override fun setAttrProperty(key: String?, value: Any?): Boolean {
        key?.apply {
            when (key) {
                "refresherEnabled" -> {
                    val refresherEnable = UniUtil.getBoolean(value, refresherEnabled)
                    setRefresherEnabled(refresherEnable)
                    return true
                }
                "refresherDefaultStyle" -> {
                    val style = UniUtil.getString(value) ?: refresherDefaultStyle
                    setRefresherDefaultStyle(style)
                    return true
                }
                "refresherThreshold" -> {
                    // A missing or unparsable value falls back to 45, which matches the field's
                    // initial value before conversion.
                    val threshold = UniUtil.getFloat(value, 45f)
                    setRefresherThreshold(threshold)
                    return true
                }
                "scrollWithAnimation" -> {
                    isScrollWithAnimation = UniUtil.getBoolean(value, false)
                    return true
                }
                "refresherMaxDragDistance" -> {
                    setRefresherMaxDragDistance(UniUtil.getFloat(value, 0f))
                    return true
                }
                "refresherBackground" -> {
                    val color = UniUtil.getString(value) ?: refresherBackground
                    setRefresherBackground(color)
                    return true
                }
                "refresherTriggered" -> {
                    val triggered = UniUtil.getBoolean(value, refresherTriggered)
                    setRefresherTriggered(triggered)
                    return true
                }
                "associativeContainer" -> {
                    // Only the exact string "nested-scroll-view" is accepted. Any other value is
                    // swallowed with true and changes nothing.
                    if (NESTED_SCROLL_VIEW == value) {
                        associativeContainer = value as String
                        initNestedScrollView()
                    }
                    return true
                }
                "customNestedScroll" -> {
                    setCustomNestedScroll(UniUtil.getBoolean(value, false))
                    return true
                }
            }
        }
        return super.setAttrProperty(key, value)
    }

    /**
     * Returning true marks overflow as handled, so the superclass never sees it.
     */
    override fun setStyleProperty(key: String?, value: Any?): Boolean {
        // 忽略overflow样式
        if (key == "overflow") return true
        return super.setStyleProperty(key, value)
    }

    /**
     * The enabled flag and default style are read from attrsMap before delegating to the
     * superclass. Missing values become false and "black".
     */
    override fun bindData(isPageRebuild: Boolean) {
        refresherEnabled = UniUtil.getBoolean(componentData.attrsMap["refresherEnabled"], false)
        UniUtil.getString(componentData.attrsMap["refresherDefaultStyle"], "black")?.let {
            refresherDefaultStyle = it
        }
        super.bindData(isPageRebuild)
    }

    /**
     * Children in the "refresher" slot are kept out of the normal child list. They are used
     * immediately only when the style is already "none"; otherwise they wait for a later style
     * change.
     */
    override fun addChildComponent(child: IComponent, anchor: IComponent?) {
        when (UniUtil.getString(child.componentData.attrsMap["slot"])) {
            "refresher" -> {
                customRefreshHeaders.add(child)
                if (refresherDefaultStyle == "none") {
                    refreshHeader?.also {
                        detachRefreshHeader(it)
                    }
                    refreshHeader = createCustomRefreshHeader(child)
                    attachRefreshHeader(refreshHeader!!, rebound)
                }
            }
            else -> super.addChildComponent(child, anchor)
        }
    }

    /**
     * 设置组件是否支持弹簧效果
     * @param rebound Boolean
     */
    open fun setRebound(rebound: Boolean) {
        // Only stores the flag. It affects later attachRefreshHeader calls, not a header that is
        // already attached.
        this.rebound = rebound
    }

    fun getRebound(): Boolean = rebound

    /**
     * 设置组件是否支持嵌套滚动
     * @param open Boolean
     */
    abstract fun setCustomNestedScroll(open: Boolean)

    /**
     * 获取组件的嵌套滚动父容器
     * 递归父View，直到找到为止
     * @param child IComponent 子View
     * @return ScrollViewComponent? 嵌套滚动组件作为父容器
     */
    fun getNestedScrollParentComponent(child: IComponent): ScrollViewComponent? {
        // Walks up the parent chain recursively and returns the first ScrollViewComponent whose
        // scrollViewType is "nested". It returns null on reaching a component with no parent.
        return if (child.parent != null) {
            val parent = child.parent!!
            if (parent is ScrollViewComponent && parent.scrollViewType == "nested") {
                parent
            } else {
                getNestedScrollParentComponent(parent)
            }
        } else {
            null
        }
    }

}
