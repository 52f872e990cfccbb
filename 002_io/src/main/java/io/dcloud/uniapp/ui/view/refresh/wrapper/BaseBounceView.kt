/*
 * Provides a FrameLayout base that holds a content view and a SwipeLayout and drives
 * pull-to-refresh and load-more through them. Header and footer components are attached with
 * setHeaderView and setFooterView, which turn the feature on, place the SwipeLayout's own header
 * or footer view, and copy height, background color and host view from the component. removeView
 * runs the same steps in reverse for refresh and loading children. Every call goes through
 * swipeLayout with a safe call, so while mSwipeLayout is null all of them do nothing.
 */
package io.dcloud.uniapp.ui.view.refresh.wrapper

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uniapp.ui.view.refresh.LoadingLayout
import io.dcloud.uniapp.ui.view.refresh.RefreshLayout
import io.dcloud.uniapp.ui.view.refresh.core.SwipeLayout
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniUtil

@SuppressLint("ViewConstructor")
abstract class BaseBounceView<T : View>(context: Context) : FrameLayout(context), IRefreshView {
    /**
     * Starts at 0 and can only be changed from inside this class.
     */
    var orientation = 0
        private set

    // 真实子view
    @JvmField
    protected var mInnerView: View? = null

    /**
     * 获取真实子view
     */
    val innerView: T
        /**
         * Throws if mInnerView is still null. The cast is unchecked, so a view of the wrong type
         * fails only where the caller uses it as T.
         */
        @Suppress("UNCHECKED_CAST")
        get() = mInnerView!! as T

    // 弹性布局
    var mSwipeLayout: SwipeLayout? = null

    val swipeLayout: SwipeLayout?
        get() = mSwipeLayout

    open fun setOnRefreshListener(listener: SwipeLayout.OnRefreshListener?) {
        swipeLayout?.setOnRefreshListener(listener)
    }

    open fun setOnLoadingListener(listener: SwipeLayout.OnLoadingListener?) {
        swipeLayout?.setOnLoadingListener(listener)
    }

    override fun stopRefresh() {
        swipeLayout?.stopRefresh()
    }

    override fun stopLoadMore() {
        swipeLayout?.stopLoadMore()
    }

    open fun setHeaderView(refresh: IComponent) {
        // 处理下拉刷新，如果没有下拉刷新，判断有没有替换了的view
        setRefreshEnable(true)
        // The header's height starts at 0 when added, and setRefreshHeight below then sets the
        // real height from the component's layout height.
        swipeLayout?.run {
            val headerView = getHeaderView()
            if (headerView != null) {
                if (headerView.parent == null) {
                    val params = LayoutParams(LayoutParams.MATCH_PARENT, 0)
                    addView(headerView, params)
                }
                setRefreshHeight(refresh.getLayoutHeight())
                val bkColor = UniUtil.getString(refresh.getStyle()?.get("backgroundColor"), null)
                if (bkColor != null && !TextUtils.isEmpty(bkColor)) {
                    // TRANSPARENT is passed as the default, so a color that resolves to it leaves
                    // the background unchanged. For example "#ff0000" is applied, while a string
                    // that only yields the default is ignored.
                    val intBkColor = ResourceUtils.getColor(bkColor, Color.TRANSPARENT)
                    if (intBkColor != Color.TRANSPARENT) {
                        setRefreshBgColor(intBkColor)
                    }
                }
                // The header view receives the component's hostView to show as its content.
                headerView.setRefreshView(refresh.hostView)
            }
        }
    }

    open fun setFooterView(loading: IComponent?) {
        // 处理上拉加载更多，如果没有上拉加载更多，判断有没有替换了的view
        setLoadmoreEnable(true)
        // Unlike the header, the component may be null here. The footer is then still attached and
        // load-more is enabled, but its height, color and content view are left as they are.
        swipeLayout?.run {
            val loadingView = getFooterView()
            if (loadingView != null) {
                if (loadingView.parent == null) {
                    val params = LayoutParams(LayoutParams.MATCH_PARENT, 0)
                    // Bottom gravity keeps the footer at the lower edge of the swipe layout while
                    // its height grows.
                    params.gravity = Gravity.BOTTOM
                    addView(loadingView, params)
                }
                if (loading != null) {
                    setLoadingHeight(loading.getLayoutHeight())
                    val bkColor = UniUtil.getString(loading.getStyle()?.get("backgroundColor"), null)
                    if (bkColor != null && !TextUtils.isEmpty(bkColor)) {
                        val intBkColor = ResourceUtils.getColor(bkColor, Color.TRANSPARENT)
                        if (intBkColor != Color.TRANSPARENT) {
                            setLoadingBgColor(intBkColor)
                        }
                    }
                    loadingView.setRefreshView(loading.hostView)
                }
            }
        }
    }

    open fun setRefreshEnable(enable: Boolean) {
        swipeLayout?.pullRefreshEnable = enable
    }

    open fun setLoadmoreEnable(enable: Boolean) {
        swipeLayout?.pullLoadEnable = enable
    }

    override fun removeView(child: View?) {
        // Header and footer children are never removed from this frame directly. Removal is sent
        // to the SwipeLayout's own header or footer view instead, after any running animation is
        // stopped and the feature is disabled so that it cannot be triggered again.
        when (child) {
            is LoadingLayout -> {
                stopLoadMore()
                setLoadmoreEnable(false)
                swipeLayout?.run {
                    removeView(getFooterView())
                }
            }
            is RefreshLayout -> {
                stopRefresh()
                setRefreshEnable(false)
                swipeLayout?.run {
                    removeView(getHeaderView())
                }
            }
            else -> super.removeView(child)
        }
    }
}
