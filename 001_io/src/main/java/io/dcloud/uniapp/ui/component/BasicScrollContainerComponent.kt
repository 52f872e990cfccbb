/*
 * Base for scrollable containers that can host a pull-to-refresh header. Attribute updates arrive
 * through setAttrProperty and go to private setters. These record the refresher settings and push
 * them to the host view when it is a BaseSmartSwipeLayout, while subclasses supply header attach
 * and detach, scrolling and the inner view. Children in the "refresher" slot are kept aside as
 * custom headers and used only when the default style is "none". A triggered refresh waits until
 * the page frame is shown, tracked by pageShowFinish, and nested scrolling from a vertical inner
 * scroller or list is forwarded to componentData.
 */
package io.dcloud.uniapp.ui.component

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import io.dcloud.transition.KeyboardAdjuster
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.ui.component.refresh.CustomRefreshHeader
import io.dcloud.uniapp.ui.component.refresh.DefaultRefreshHeader
import io.dcloud.uniapp.ui.view.list.ListComponent
import io.dcloud.uniapp.ui.view.refresh.core.BaseSmartRefreshHeader
import io.dcloud.uniapp.ui.view.refresh.core.BaseSmartSwipeLayout
import io.dcloud.uniapp.ui.view.scroller.ScrollController
import io.dcloud.uniapp.ui.view.scroller.UniHorizontalScrollerView
import io.dcloud.uniapp.ui.view.scroller.UniScrollerView
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniUtil

/**
 * 可以滚动，有刷新头部的组件基类
 *
 */
abstract class BasicScrollContainerComponent<T : ViewGroup> : BasicContainerComponent<T>,
  IParentNestedScrollListener {

  /**
   * Gates the threshold, max-drag and default-style setters and the switch-on of
   * refresherTriggered; bindData seeds it from attrsMap.
   */
  internal var refresherEnabled = false
  var isScrollWithAnimation = false
  private var rebound = true
  private var refresherDefaultStyle = "black"
  /**
   * Held in pixels, both for the initial 45 and after setRefresherThreshold converts its input.
   */
  internal var refresherThreshold = UniUtil.value2px(45)
  /**
   * Stays -1 until setRefresherMaxDragDistance runs while the refresher is enabled, then holds a
   * pixel value.
   */
  internal var refresherMaxDragDistance = -1f
  internal var refresherBackground = "transparent"
  internal var refresherTriggered = false
  private var refreshHeader: BaseSmartRefreshHeader? = null
  /**
   * Every child added in the refresher slot, in insertion order; only the last one is turned into
   * a header when the style switches to "none".
   */
  private val customRefreshHeaders = arrayListOf<IComponent>()
  var pageShowFinish: Boolean = false

  open fun setRebound(open: Boolean) {
    rebound = open
  }

  fun getRebound(): Boolean = rebound

  /**
   * If the frame is not shown yet, a listener marks pageShowFinish later and starts any refresh
   * that was requested in the meantime and has a header to show it.
   */
  constructor(proxy: PageProxy, componentData: IComponentData) : super(proxy, componentData) {
    if (!proxy.isFrameViewShow) {
      proxy.addFrameViewEventListener(object : PageProxy.FrameViewEventListener {
        override fun onFrameViewShow() {
          pageShowFinish = true
          // 页面显示后，若已指定触发刷新则开始刷新
          val hostView = hostView as? ViewGroup
          if (refresherTriggered && refreshHeader != null
            && hostView != null && hostView is BaseSmartSwipeLayout<*>
          ) {
            hostView.autoRefresh()
          }
          // The listener removes itself, so it acts on the first frame-show only.
          proxy.removeFrameViewEventListener(this)
        }
      })
    } else {
      pageShowFinish = true
    }
  }

  var associativeContainer: String = ""
  val NESTED_SCROLL_VIEW = "nested-scroll-view"

  /**
   * 向上递归查找 nested 模式的父级 ScrollViewComponent
   *
   * @return ScrollViewComponent?
   */
  fun getNestedScrollParentComponent(child: IComponent): ScrollViewComponent? {
    val componentView = child.parent
    componentView?.let {
      // 父组件是 scroller 且是 nested 模式
      if (it is ScrollViewComponent && it.getScrollViewType() == "nested") {
        return it
      }
      // 否则继续向上查找
      return getNestedScrollParentComponent(it)
    }
    return null
  }

  /**
   * Only a ListComponent or UniScrollerView inner view is switched to custom nested scrolling; any
   * other view is left as is.
   */
  private fun initNestedScrollView() {
    getInnerView()?.let { innerView ->
      if (innerView is ListComponent) {
        innerView.setCustomNestedScroll(true)
      } else if (innerView is UniScrollerView) {
        innerView.setCustomNestedScroll(true)
      }
    }
  }

  private fun setRefresherEnabled(enabled: Boolean) {
    refresherEnabled = enabled
    val hostView = hostView as? ViewGroup
    if (hostView != null && hostView is BaseSmartSwipeLayout<*>) {
      refreshHeader?.enableRefresh = enabled
      // Enabling is always pushed to the layout. Disabling reaches the layout only when its state
      // is None; during a refresh only the header flag and the field change.
      if (enabled || (hostView as SmartRefreshLayout).state == RefreshState.None) {
        hostView.setEnableRefresh(refresherEnabled)
      }
    }
    val mView = hostView as? View
    // With the black or white style the default header is attached through post, after the
    // messages already queued on the view.
    if (refresherEnabled && (refresherDefaultStyle == "black" || refresherDefaultStyle == "white") && mView != null) {
      mView.post { attachDefaultRefreshHeader(proxy.context, refresherDefaultStyle) }
    }
  }

  private fun setRefresherThreshold(threshold: Float) {
    if (!refresherEnabled) return
    refresherThreshold = UniUtil.value2px(threshold)
    val hostView = hostView as? ViewGroup
    if (hostView != null && hostView is BaseSmartSwipeLayout<*>) {
      hostView.setRefresherThreshold(refresherThreshold)
    }
  }

  private fun setRefresherMaxDragDistance(maxDistance: Float) {
    if (!refresherEnabled) return
    // The attribute path passes 0f when the value cannot be read as a float.
    refresherMaxDragDistance = UniUtil.value2px(maxDistance)
    val hostView = hostView as? ViewGroup
    if (hostView != null && hostView is BaseSmartSwipeLayout<*>) {
      hostView.setRefresherMaxDragDistance(refresherMaxDragDistance)
    }
  }

  private fun setRefresherDefaultStyle(style: String) {
    if (!refresherEnabled) return
    refresherDefaultStyle = style
    // The retry reads the field, so the last style set before the delay wins. It repeats every 500
    // ms while isRefreshing stays true, and the enabled check at the top ends it once the
    // refresher is off.
    if (isRefreshing()) {
      // 系统刷新期间无法动态切换style，延时重试设置
      val hostView = hostView as? ViewGroup
      hostView?.postDelayed({
        setRefresherDefaultStyle(
          refresherDefaultStyle
        )
      }, 500)
      return
    }
    // Styles other than black, white and none update the field but leave the header as it is.
    when (style) {
      "black", "white" -> {
        // 自定义的Custom组件需要先清除掉再attach默认组件
        refreshHeader?.let {
          if (it is CustomRefreshHeader) {
            detachRefreshHeader(it)
            refreshHeader = null
          }
        }
        attachDefaultRefreshHeader(proxy.context, style)
      }

      "none" -> {
        // Under "none", the newest slot child becomes the header; without one, the default header
        // is attached with style "none".
        if (customRefreshHeaders.isNotEmpty()) {
          detachRefreshHeader(refreshHeader)
          refreshHeader = createCustomRefreshHeader(customRefreshHeaders.last())
          attachRefreshHeader(refreshHeader!!, rebound)
        } else {
          attachDefaultRefreshHeader(proxy.context, style)
        }
      }
    }
  }

  /**
   * Reuses an existing header, reapplies the style and attaches it only if it is not attached yet.
   * The cast needs refreshHeader to be null or a DefaultRefreshHeader here.
   */
  private fun attachDefaultRefreshHeader(context: Context, style: String) {
    if (refreshHeader == null) {
      refreshHeader = DefaultRefreshHeader(context, style, this)
    }
    (refreshHeader as DefaultRefreshHeader).applyStyle(style)
    if (!refreshHeader!!.isAttached()) attachRefreshHeader(refreshHeader!!, rebound)
  }

  private fun setRefresherBackground(background: String) {
    refresherBackground = background
    val hostView = hostView as? ViewGroup
    // Without a header the colour is only stored, not applied.
    if (hostView != null && refreshHeader != null && hostView is BaseSmartSwipeLayout<*>) {
      hostView.setHeaderBackgroundColor(ResourceUtils.getColor(refresherBackground))
    }
  }

  private fun setRefresherTriggered(triggered: Boolean) {
    // Turning the trigger on is ignored while the refresher is off; turning it off is always
    // recorded.
    if (!refresherEnabled && triggered) return
    refresherTriggered = triggered
    // The header's own flag removes repeats: setting the value it already holds returns before
    // touching the layout.
    if (refreshHeader == null || refreshHeader!!.refresherTriggered == triggered) return
    refreshHeader!!.refresherTriggered = triggered
    val hostView = hostView as? ViewGroup ?: return
    // Before the page shows, the request stays in the fields and the constructor's listener starts
    // the refresh.
    if (!pageShowFinish) return
    if (hostView is BaseSmartSwipeLayout<*>) {
      if (hostView.isRefreshing) {
        // 当前处于刷新中，若用户指定关闭则需要关闭刷新
        if (!triggered) {
          hostView.finishRefresh()
        }
      } else {
        // 当前未处于刷新中，若用户指定开启则需要触发刷新
        if (triggered) {
          // Without an inner view no refresh is started, though the flags are already set.
          val mChildView = getInnerView() ?: return
          if (mChildView.canScrollVertically(-1)) {
            // 如存在滚动，需要预先滚动至顶部
            scrollToTop()
          }
          hostView.autoRefresh()
        }
      }
    }
  }

  override fun setHostLayoutParams(host: T, left: Int, top: Int, width: Int, height: Int) {
    // Layout is skipped only when left, top and width are unchanged and KeyboardAdjuster both
    // matches the view and accepts the new height; anything else reaches super.
    val sizeMatched = KeyboardAdjuster.instance!!.matchesView(host) &&
      KeyboardAdjuster.instance!!.matchesHeight(host, height)
    // 位置和宽度都没变化且高度判定一致时，不需要重新下发
    if (host.left == left && host.top == top && host.width == width && sizeMatched) return
    super.setHostLayoutParams(host, left, top, width, height)
  }

  override fun setAttrProperty(key: String?, value: Any?): Boolean {
    when (key) {
      "customNestedScroll" -> {
        // Each handled key returns true to claim it; unknown keys go on to super.setAttrProperty.
        return setCustomNestedScroll(UniUtil.getBoolean(value, false)).run { true }
      }

      "refresherThreshold" -> {
        return setRefresherThreshold(UniUtil.getFloat(value, 45f)).run { true }
      }

      "refresherEnabled" -> {
        // An unreadable value keeps the current setting.
        return setRefresherEnabled(UniUtil.getBoolean(value, refresherEnabled)).run { true }
      }

      "refresherBackground" -> {
        return setRefresherBackground(UniUtil.getString(value) ?: refresherBackground).run { true }
      }

      "refresherTriggered" -> {
        return setRefresherTriggered(UniUtil.getBoolean(value, refresherTriggered)).run { true }
      }

      "refresherDefaultStyle" -> {
        return setRefresherDefaultStyle(
            UniUtil.getString(value) ?: refresherDefaultStyle
        ).run { true }
      }

      "refresherMaxDragDistance" -> {
        return setRefresherMaxDragDistance(
            UniUtil.getFloat(value, 0f)
        ).run { true }
      }

      "scrollWithAnimation" -> {
        return run {
          isScrollWithAnimation = UniUtil.getBoolean(value, false)
        }.run { true }
      }

      "associativeContainer" -> {
        return run {
          // Only the exact value "nested-scroll-view" is stored and turns on nested mode; other
          // values change nothing but are still claimed.
          if (NESTED_SCROLL_VIEW == value) {
            associativeContainer = value as String
            initNestedScrollView()
          }
        }.run { true }
      }
    }
    return super.setAttrProperty(key, value)
  }

  override fun setStyleProperty(key: String?, value: Any?): Boolean {
    when (key) {
      //单独处理overflow的影响，scrollview类型组件内部不应再有overflow属性。
      "overflow" -> {
        // Overflow is claimed and dropped, so the base style handling never sees it.
        return true
      }
    }
    return super.setStyleProperty(key, value)
  }

  abstract fun setCustomNestedScroll(isNested: Boolean)

  override fun bindData(replace: Boolean) {
    // Both values are read straight from attrsMap ahead of super.bindData, enabled defaulting to
    // false and style to "black".
    refresherEnabled =
      UniUtil.getBoolean(componentData.attrsMap["refresherEnabled"], false)
    refresherDefaultStyle =
      UniUtil.getString(componentData.attrsMap["refresherDefaultStyle"], "black")
        ?: refresherDefaultStyle
    super.bindData(replace)
  }

  override fun addChildComponent(child: IComponent, anchor: IComponent?) {
    // A child whose slot is "refresher" never becomes an ordinary child.
    val slot =
      UniUtil.getString(child.componentData.attrsMap["slot"])
    // refresher slot 的子组件作为自定义刷新头部，不作为普通子组件添加
    slot?.let {
      if (it == "refresher") {
        customRefreshHeaders += child
        // The header is built at once only under style "none"; otherwise the child waits in
        // customRefreshHeaders for a later switch to "none".
        if (refresherDefaultStyle == "none") {
          if (refreshHeader != null) detachRefreshHeader(refreshHeader)
          refreshHeader = createCustomRefreshHeader(child)
          attachRefreshHeader(refreshHeader!!, rebound)
        }
        return
      }
    }
    super.addChildComponent(child, anchor)
  }

  private fun createCustomRefreshHeader(child: IComponent) =
    CustomRefreshHeader(proxy.context, child, this)

  /**
   * 保证scrollView和list的refreshHeader都通过此方法挂到view上
   *
   * @param refreshHeader 刷新头部
   * @return 是否添加成功
   */
  abstract fun attachRefreshHeader(refreshHeader: BaseSmartRefreshHeader, rebound: Boolean): Boolean

  abstract fun detachRefreshHeader(refreshHeader: BaseSmartRefreshHeader?)

  abstract fun isRefreshing(): Boolean

  abstract fun scrollToTop()

  abstract fun scrollTo(x: Int, y: Int)

  abstract fun scrollBy(x: Int, y: Int)

  fun setInnerViewScrollTop(
    top: Float, animated: Boolean = false,
    callback: (() -> Unit)? = null
  ) {
    // Only ScrollController and ListComponent inner views are scrolled; for any other view, or no
    // view, the callback is never invoked.
    getInnerView()?.let {
      if (it is ScrollController) {
        (it as ScrollController).setScrollTop(top, animated, callback)
      } else if (it is ListComponent) {
        (it as ListComponent).setScrollTop(top, animated, callback)
      }
    }
  }

  abstract fun getInnerView(): View?

  override fun onStartNestedScroll(
    child: View, target: View, type: Int, nestedScrollAxes: Int
  ): Boolean {
    // Accepts only a target that is a UniScrollerView, or a ListComponent with orientation 1,
    // whose custom nested flag is on. componentData then decides from its id and whether the
    // scroll is touch-driven.
    var isNestedScrollView = false
    var componentId = ""
    if (target is UniScrollerView) {
      isNestedScrollView = target.getCustomNestedScroll()
      componentId = target.componentId
    } else if (target is UniHorizontalScrollerView) {
      // 横向滚动视图不参与嵌套滚动
    } else if (target is ListComponent) {
      // 1 为纵向列表
      if (target.orientation == 1) {
        isNestedScrollView = target.customNestedScroll
        componentId = target.nodeId
      }
    }

    if (isNestedScrollView) {
      val touchScroll = ViewCompat.TYPE_TOUCH == type
      return componentData.startNestedScroll(componentId, touchScroll)
    }
    return false
  }

  override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray, type: Int): Boolean {
    // 刷新头部未发生位移时才分发嵌套预滚动
    if (proxy.refreshMovingOffset == 0) {
      componentData.nestedPreScroll(dx, dy, consumed, ViewCompat.TYPE_TOUCH == type)
    }

    return consumed[0] != 0 || consumed[1] != 0
  }

  override fun onNestedFling(velocityY: Int): Boolean {
    // Flings are never consumed here.
    return false
  }

  override fun onStopNestedScroll(target: View, type: Int) {
    componentData.stopNestedScroll(ViewCompat.TYPE_TOUCH == type)
  }

  /**
   * 分发嵌套预滚动事件，此处不处理
   *
   * @param dx
   * @param dy
   * @param consumed
   * @param offsetInWindow
   * @param type
   * @return
   */
  override fun dispatchNestedPreScroll(
    dx: Int,
    dy: Int,
    consumed: IntArray?,
    offsetInWindow: IntArray?,
    type: Int
  ): Boolean {
    return false
  }
}
