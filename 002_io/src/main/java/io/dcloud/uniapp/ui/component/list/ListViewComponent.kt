/*
 * Builds the native view for a list component: an inner UniRecyclerView, optionally wrapped in a
 * BounceSmartRecyclerView when the refresher attribute is present or the list is sticky. The inner
 * list is kept in realView, while the view returned as host may be the wrapper, so callers needing
 * the list itself go through getRealView or getRecyclerView. Direction attributes change
 * orientation and scroll enablement after creation. Render start and finish bracket a batch on the
 * inner list, and at finish a sticky list may be re-wrapped before positional changes are pushed.
 */
package io.dcloud.uniapp.ui.component.list

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import androidx.recyclerview.widget.RecyclerView
import io.dcloud.transition.NodeComponentData
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.ui.component.BasicRecyclerViewComponent
import io.dcloud.uniapp.ui.component.IComponentData
import io.dcloud.uniapp.ui.view.list.UniRecyclerView
import io.dcloud.uniapp.ui.view.list.UniRecyclerView2
import io.dcloud.uniapp.ui.view.list.UniRecyclerViewOnScrollListener
import io.dcloud.uniapp.ui.view.refresh.wrapper.BounceSmartRecyclerView
import io.dcloud.uniapp.util.UniUtil

class ListViewComponent(proxy: PageProxy, componentData: IComponentData) :
    BasicRecyclerViewComponent(proxy, componentData) {
    /**
     * Always the inner list, even when the host view is the bounce wrapper; null before
     * initComponentView runs and after destroy.
     */
    private var realView: UniRecyclerView? = null
    private var scrollListener: UniRecyclerViewOnScrollListener? = null

    private var scrollDirection: String? = null
    /**
     * Keeps postNotifyDataSetChanged to one pending layout pass at a time; cleared only inside the
     * posted runnable.
     */
    private var isPostNotifyDataSetChanged = false
    /**
     * Enables the scroll bar only on the axis matching orientation, so orientation must already be
     * set, as initComponentView does before calling this.
     */
    private fun getRecyclerView(context: Context): UniRecyclerView {
        val uniRecyclerView = UniRecyclerView(context, id)
        if (orientation == RecyclerView.VERTICAL) {
            uniRecyclerView.isVerticalScrollBarEnabled = true
        } else {
            uniRecyclerView.isHorizontalScrollBarEnabled = true
        }
        uniRecyclerView.overScrollMode = View.OVER_SCROLL_ALWAYS
        return uniRecyclerView
    }

    private fun setListOrientation() {
        // No effect until the view has been created.
        val listview = realView ?: return
        // "none" only disables scrolling and keeps the current orientation; any other value,
        // including null, is treated as vertical.
        when (scrollDirection) {
            "horizontal" -> {
                listview.setEnableScroll(true)
                if (this.orientation != RecyclerView.HORIZONTAL) {
                    orientation = RecyclerView.HORIZONTAL
                    // setOrientation runs only when the orientation actually changes, e.g.
                    // vertical to horizontal, not on a repeated "horizontal".
                    listview.setOrientation(orientation)
                }
                rebound = rebound
            }
            "none" -> {
                listview.setEnableScroll(false)
            }
            else -> {
                listview.setEnableScroll(true)
                if (this.orientation != RecyclerView.VERTICAL) {
                    orientation = RecyclerView.VERTICAL
                    listview.setOrientation(orientation)
                }
                rebound = rebound
            }
        }
        initScrollBar()
    }

    override fun getScrollListener(): UniRecyclerViewOnScrollListener? {
        return this.scrollListener
    }

    override fun setScrollListener(scrollListener: UniRecyclerViewOnScrollListener?) {
        this.scrollListener = scrollListener
    }

    override fun initComponentView(context: Context): ViewGroup {
        scrollDirection = (componentData as NodeComponentData).scrollDirection;
        // Orientation is derived here because getRecyclerView below reads it when choosing the
        // scroll bar axis.
        orientation = (componentData as NodeComponentData).getOrientation(scrollDirection)

        val sticky = (componentData as NodeComponentData).isSticky()
        //当前容器是否需要使用支持拉动的容器进行包裹
        val needBounceWrapper = attrs.containsKey("refresherEnabled") || sticky
        this.scrollListener = UniRecyclerViewOnScrollListener(this)

        var contentView: ViewGroup = getRecyclerView(context)
        if (needBounceWrapper) {
            // The wrapper takes the list as its child; contentView is reassigned below so the
            // wrapper is returned as the host while realView keeps the inner list.
            val refreshLayout = BounceSmartRecyclerView(context, id, contentView, orientation)
            refreshLayout.setShouldSticky(sticky)
            contentView.bindComponent(this, orientation)
            contentView.addOnScrollListener(scrollListener!!)

            refreshLayout.setEnableRefresh(refresherEnabled)
            if (refresherEnabled) {
                //允许直接回弹
                refreshLayout.setEnableOverScrollDrag(true)
                //允许回弹时是否带有回弹效果
                refreshLayout.setEnableOverScrollBounce(true)
            }
            // Drag rate 1.0 with a 550 ms rebound decelerating at factor 1.3;
            // refactorBounceSmartRecyclerView repeats these values so both paths behave alike.
            refreshLayout.setDragRate(1.0f)
            refreshLayout.setReboundDuration(550)
            refreshLayout.setReboundInterpolator(DecelerateInterpolator(1.3f))
            realView = contentView
            contentView.configureSticky(sticky, refreshLayout)
            contentView = refreshLayout
        } else {
            contentView.bindComponent(this, orientation)
            contentView.addOnScrollListener(scrollListener!!)
            realView = contentView
        }
        // setListOrientation is not run during creation, so the "none" case must be applied here
        // directly.
        if ("none" == scrollDirection && realView != null) {
            realView?.setEnableScroll(false)
        }

        // 添加 绘图顺序
        realView?.setChildDrawingOrderCallback(this)
        return contentView
    }

    override fun getRealView(): UniRecyclerView? {
        return realView
    }

    override fun getRecyclerView(): UniRecyclerView2? {
        return realView
    }

    /**
     * Returning true marks the key as handled; scrollX and scrollY ignore value and reread the
     * direction from componentData, and other keys fall through to the base class.
     */
    override fun setAttrProperty(key: String?, value: Any?): Boolean {
        when (key) {
            "direction" -> {
                scrollDirection = UniUtil.getString(value)
                setListOrientation()
                return true
            }
            "scrollX", "scrollY" -> {
                scrollDirection = (componentData as NodeComponentData).scrollDirection;
                setListOrientation()
                return true
            }
        }
        return super.setAttrProperty(key, value)
    }

    override fun onRenderStart() {
        super.onRenderStart()
        // Paired with onBatchComplete in onRenderFinish.
        getRealView()?.onBatchStart()
    }

    override fun onRenderFinish() {
        super.onRenderFinish()
        getRealView()?.let { recyclerView ->
            (componentData as? NodeComponentData)?.isSticky()?.let { sticky ->
                if (sticky) {
                    //吸顶布局
                    if (hostView !is BounceSmartRecyclerView) {
                        //吸顶元素 添加父容器
                        val context = recyclerView.context
                        refactorBounceSmartRecyclerView(context, recyclerView, sticky)
                    } else if (hostView is BounceSmartRecyclerView) {
                        //当前元素从不支持吸顶布局 -> 支持吸顶布局
                        val realView = getRealView()
                        if (realView != null && !realView.getStickyEnable()) {
                            val bounceSmartRecyclerView =
                                (hostView as BounceSmartRecyclerView).apply {
                                    setShouldSticky(sticky)
                                }
                            getRealView()?.configureSticky(sticky, bounceSmartRecyclerView)
                        }
                    }
                }
            }
            // The batch is closed before the inserted, removed and changed positions are handed to
            // the list.
            recyclerView.onBatchComplete()
            recyclerView.notifyItemsChanged(
                insertedPositionArray, removePositionArray, rangeChangedPositionArray
            )
        }
    }

    override fun postNotifyDataSetChanged() {
        if (isPostNotifyDataSetChanged) {
            return
        }
        isPostNotifyDataSetChanged = true
        // Several calls within 16 ms therefore produce one dispatchLayout.
        getRealView()?.let { listView ->
            listView.postDelayed({
                listView.dispatchLayout()
                isPostNotifyDataSetChanged = false;
            }, 16)
        }
    }

    /**
     * Swaps a bare list for a bounce wrapper at runtime so sticky can work: the list is detached,
     * wrapped, and the wrapper is attached in its place with the old layout params.
     */
    private fun refactorBounceSmartRecyclerView(
        context: Context, recyclerView: UniRecyclerView, sticky: Boolean
    ) {
        val layoutParams = recyclerView.layoutParams
        // If the list has no parent, the wrapper is still built and becomes the host but is not
        // attached anywhere.
        val uniRecyclerViewWrapper = recyclerView.parent as? ViewGroup
        //1. 移除列表
        uniRecyclerViewWrapper?.removeView(recyclerView)
        //2. 创建新的容器
        val wrapper = BounceSmartRecyclerView(context, id, recyclerView, orientation)
        wrapper.setShouldSticky(sticky)
        wrapper.setEnableRefresh(refresherEnabled)
        if (refresherEnabled) {
            //允许直接回弹
            wrapper.setEnableOverScrollDrag(true)
            //允许回弹时是否带有回弹效果
            wrapper.setEnableOverScrollBounce(true)
        }
        wrapper.setDragRate(1.0f)
        wrapper.setReboundDuration(550)
        wrapper.setReboundInterpolator(DecelerateInterpolator(1.3f))
        this.realView = recyclerView
        // Replacing the host view means later onRenderFinish calls take the wrapper branch instead
        // of rebuilding.
        this.mHostView = wrapper
        recyclerView.configureSticky(sticky, wrapper)
        //3. 添加到容器组件中
        uniRecyclerViewWrapper?.addView(mHostView, layoutParams)
    }

    /**
     * After this getRealView returns null, so later render callbacks do nothing.
     */
    override fun destroy() {
        super.destroy()
        realView?.release()
        realView = null
        setScrollListener(null)
    }
}
