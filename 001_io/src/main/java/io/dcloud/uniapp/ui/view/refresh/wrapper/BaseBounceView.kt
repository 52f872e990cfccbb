/*
 * Wraps a scrolling view with a SwipeLayout that holds a pull-down refresh header and a pull-up
 * loading footer, and lets components attach, style and detach them. Subclasses must fill
 * mInnerView and mSwipeLayout. Every method here goes through swipeLayout and does nothing while
 * it is null. setHeaderView and setFooterView turn the matching pull gesture on, add the header or
 * footer to the swipe layout once, and hand it the component's host view. removeView undoes this
 * for RefreshLayout and LoadingLayout children.
 */
package io.dcloud.uniapp.ui.view.refresh.wrapper

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uniapp.ui.view.refresh.LoadingLayout
import io.dcloud.uniapp.ui.view.refresh.RefreshLayout
import io.dcloud.uniapp.ui.view.refresh.core.RefreshView
import io.dcloud.uniapp.ui.view.refresh.core.SwipeLayout
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniUtil

/**
 * 顾名思义，该组件作为弹性布局（ScrollView，RecyclerView）的下拉刷新、上拉加载组件的封装
 * 基本流程是
 * 1.创建弹性组件RecyclerView
 * 2.调用setHeaderView设置RefreshLayout到该弹性组件SwipeLayout，通过SwipeLayout的FrameLayout.LayoutParams中的 gravity 来确定安放位置
 * 3.调用setFooterView设置LoadingLayout到该弹性组件SwipeLayout，通过SwipeLayout的FrameLayout.LayoutParams中的 gravity 来确定安放位置
 * 4.添加到原有父View
 */
abstract class BaseBounceView<T : View>(
    context: Context,
    val orientation: Int,
) : FrameLayout(context) {

    protected var mInnerView: View? = null

    /**
     * The cast to the subclass's view type is unchecked, and reading it before mInnerView is
     * assigned throws from the !! operator.
     */
    @Suppress("UNCHECKED_CAST")
    val innerView: T
        get() = mInnerView!! as T

    var mSwipeLayout: SwipeLayout? = null

    val swipeLayout: SwipeLayout?
        get() = mSwipeLayout

    open fun setOnRefreshListener(onRefreshListener: SwipeLayout.OnRefreshListener?) {
        swipeLayout?.also {
            it.setOnRefreshListener(onRefreshListener)
        }
    }

    open fun setOnLoadingListener(onLoadingListener: SwipeLayout.OnLoadingListener?) {
        swipeLayout?.also {
            it.setOnLoadingListener(onLoadingListener)
        }
    }

    open fun stopRefresh() {
        swipeLayout?.also {
            it.stopRefresh()
        }
    }

    open fun stopLoading() {
        swipeLayout?.also {
            it.stopLoading()
        }
    }

    /**
     * Enabling happens first, so the refresh gesture is on even when the swipe layout has no
     * header view.
     */
    open fun setHeaderView(refresh: IComponent) {
        setRefreshEnable(true)
        swipeLayout?.headerView?.let {
            // The parent check stops repeated calls from adding the header twice. It starts at
            // zero height with FrameLayout's default top placement, and its real height comes from
            // setRefreshHeight.
            if (it.parent == null) {
                val params = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0
                )
                mSwipeLayout!!.addView(it, params)
            }
            val refreshView: RefreshView = it
            mSwipeLayout!!.setRefreshHeight(refresh.layoutHeight)
            // A colour that resolves to Color.TRANSPARENT, which is also the fallback given to
            // getColor, is skipped, so the previous refresh background stays.
            val bgColor = UniUtil.getString(refresh.style?.get("backgroundColor"), null)
            if (!bgColor.isNullOrEmpty()) {
                val bgcolor = ResourceUtils.getColor(bgColor, Color.TRANSPARENT)
                if (bgcolor != Color.TRANSPARENT) {
                    mSwipeLayout!!.setRefreshBgColor(bgcolor)
                }
            }
            refreshView.setRefreshView(refresh.hostView)
        }
    }

    /**
     * With a null component the footer is still enabled and attached, but it gets no height,
     * colour or content.
     */
    open fun setFooterView(loading: IComponent?) {
        setLoadmoreEnable(true)
        swipeLayout?.footerView?.let {
            if (it.parent == null) {
                val params = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0
                )
                params.gravity = Gravity.BOTTOM
                mSwipeLayout!!.addView(it, params)
            }
            val refreshView: RefreshView = it
            loading?.also { load ->
                mSwipeLayout!!.setLoadingHeight(load.layoutHeight)
                val bgColor = UniUtil.getString(load.style?.get("backgroundColor"), null)
                if (!bgColor.isNullOrEmpty()) {
                    val bgcolor = ResourceUtils.getColor(bgColor, Color.TRANSPARENT)
                    if (bgcolor != Color.TRANSPARENT) {
                        mSwipeLayout!!.setLoadingBgColor(bgcolor)
                    }
                }
                refreshView.setRefreshView(load.hostView)
            }
        }
    }

    open fun setRefreshEnable(enable: Boolean) {
        swipeLayout?.also {
            it.setPullRefreshEnable(enable)
        }
    }

    open fun setLoadmoreEnable(enable: Boolean) {
        swipeLayout?.setPullLoadEnable(enable)
    }

    /**
     * A header or footer child is not removed as passed. Its gesture is stopped and disabled
     * first, then the swipe layout drops its own header or footer view. Any other view goes to the
     * normal FrameLayout removal.
     */
    override fun removeView(view: View?) {
        if (view is LoadingLayout) {
            stopLoading()
            setLoadmoreEnable(false)
            mSwipeLayout?.removeView(mSwipeLayout!!.footerView)
        } else if (view is RefreshLayout) {
            stopRefresh()
            setRefreshEnable(false)
            mSwipeLayout?.removeView(mSwipeLayout!!.headerView)
        } else {
            super.removeView(view)
        }
    }

}
