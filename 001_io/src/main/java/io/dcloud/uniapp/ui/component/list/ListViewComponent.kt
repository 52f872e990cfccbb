/*
 * Builds and maintains a native list for a page component. initComponentView creates a
 * UniRecyclerView; when a refresher attribute is present or sticky headers are requested, it nests
 * the list inside a BounceSmartRecyclerView that becomes the returned view, while realView keeps
 * pointing at the inner list. Direction attribute changes re-derive scrolling, orientation and
 * rebound through setListOrientation. Each render pass is bracketed by onRenderStart and
 * onRenderFinish, which batch list updates and can wrap the list late if sticky headers appear
 * after creation. Data-set notifications are coalesced into one pending delayed post, and destroy
 * drops the view references.
 */
package io.dcloud.uniapp.ui.component.list

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import androidx.recyclerview.widget.RecyclerView
import io.dcloud.animation.ScrollViewComponentData
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.ui.component.BasicRecyclerViewComponent
import io.dcloud.uniapp.ui.component.IComponentData
import io.dcloud.uniapp.ui.view.list.ListComponent
import io.dcloud.uniapp.ui.view.list.UniRecyclerView
import io.dcloud.uniapp.ui.view.list.UniRecyclerViewOnScrollListener
import io.dcloud.uniapp.ui.view.refresh.wrapper.BounceSmartRecyclerView
import io.dcloud.uniapp.util.UniUtil

/**
 * List component backed by a [UniRecyclerView], optionally wrapped in a [BounceSmartRecyclerView]
 * for refresh and sticky headers.
 */
class ListViewComponent(proxy: PageProxy, componentData: IComponentData) :
    BasicRecyclerViewComponent(proxy, componentData) {
    /**
     * The underlying recycler view, also when it is wrapped in a bounce layout.
     */
    override var realView: UniRecyclerView? = null
        private set

    /**
     * Scroll listener attached to the recycler view.
     */
    override var scrollListener: UniRecyclerViewOnScrollListener? = null

    /**
     * Scroll direction from the component data or the direction attribute: "horizontal", "none", otherwise vertical.
     */
    private var scrollDirection: String? = null

    /**
     * Only the scroll bar for the current orientation field is enabled, so orientation must
     * already be set when this runs.
     */
    private fun getRecyclerView(context: Context): UniRecyclerView {
        val view = UniRecyclerView(context, id)
        if (orientation == RecyclerView.VERTICAL) {
            view.isVerticalScrollBarEnabled = true
        } else {
            view.isHorizontalScrollBarEnabled = true
        }
        view.overScrollMode = View.OVER_SCROLL_ALWAYS
        return view
    }

    /**
     * Applies scroll-direction to the recycler view's scrolling and orientation.
     */
    private fun setListOrientation() {
        // Returns without effect until initComponentView has assigned realView, or after destroy
        // has cleared it.
        val listView = realView ?: return
        if (scrollDirection == "horizontal") {
            listView.isScrollEnabled = true
            // Orientation is written to the list only when it actually changes.
            if (orientation != RecyclerView.HORIZONTAL) {
                orientation = RecyclerView.HORIZONTAL
                listView.orientation = orientation
            }
            setRebound(getRebound())
        } else if (scrollDirection == "none") {
            // "none" only disables scrolling; orientation and rebound keep their previous values.
            listView.isScrollEnabled = false
        } else {
            listView.isScrollEnabled = true
            if (orientation != RecyclerView.VERTICAL) {
                orientation = RecyclerView.VERTICAL
                listView.orientation = orientation
            }
            setRebound(getRebound())
        }
        // Scroll bars are re-initialised on every branch, including "none".
        initScrollBar()
    }

    /**
     * Captures sticky-header consideration and relocates the recycler surface into a bounce-capable carrier.
     */
    private fun refactorBounceSmartRecyclerView(
        context: Context,
        recyclerView: UniRecyclerView,
        shouldSticky: Boolean,
    ) {
        // Layout params are captured before removal so the wrapper can take the list's slot; with
        // no parent the wrapper is built but never inserted.
        val parent = recyclerView.parent as? ViewGroup
        val originLayoutParams = recyclerView.layoutParams
        originLayoutParams.also {
            parent?.removeView(recyclerView)
        }
        // These settings mirror the bounce branch of initComponentView: drag rate 1.0, a 550
        // rebound duration and a 1.3 decelerate factor. Refresh overscroll is enabled only when
        // refresherEnabled is true.
        val bounceSmartRefreshLayout =
            BounceSmartRecyclerView(context, id, recyclerView, orientation).apply {
                setShouldSticky(shouldSticky)
                setEnableRefresh(refresherEnabled)
                if (refresherEnabled) {
                    setEnableOverScrollDrag(true)
                    setEnableOverScrollBounce(true)
                }
                setDragRate(1.0f)
                setReboundDuration(550)
                setReboundInterpolator(DecelerateInterpolator(1.3f))
            }
        // realView stays the inner list, while mHostView switches to the wrapper that is added to
        // the parent.
        realView = recyclerView
        mHostView = bounceSmartRefreshLayout
        recyclerView.configureStickyHeader(shouldSticky, bounceSmartRefreshLayout)
        parent?.addView(mHostView, originLayoutParams)
    }

    override fun initComponentView(context: Context): ViewGroup {
        val compData = componentData as ScrollViewComponentData
        scrollDirection = compData.getScrollDirection()
        // Orientation is computed before getRecyclerView, which reads it to choose the scroll bar.
        orientation =
            (componentData as ScrollViewComponentData).toOrientation(scrollDirection)
        val shouldSticky = compData.getShouldSticky()
        // Switches rendering pipeline between bounce-enabled and bounceless UniRecyclerView.
        val needBounceSmartRecyclerView =
            attrs.containsKey("refresherEnabled") ||
                shouldSticky

        // The listener is created first so that both branches can attach it.
        scrollListener = UniRecyclerViewOnScrollListener(this)
        var recyclerView: ViewGroup = getRecyclerView(context)
        if (needBounceSmartRecyclerView) {
            val bounceSmartRefreshLayout =
                BounceSmartRecyclerView(
                    context,
                    id,
                    recyclerView as RecyclerView,
                    orientation,
                )
            bounceSmartRefreshLayout.setShouldSticky(shouldSticky)
            (recyclerView as UniRecyclerView).initComponent(this, orientation)
            recyclerView.addOnScrollListener(scrollListener!!)

            bounceSmartRefreshLayout.setEnableRefresh(refresherEnabled)
            if (refresherEnabled) {
                bounceSmartRefreshLayout.setEnableOverScrollDrag(true)
                bounceSmartRefreshLayout.setEnableOverScrollBounce(true)
            }
            bounceSmartRefreshLayout.setDragRate(1.0f)
            bounceSmartRefreshLayout.setReboundDuration(550)
            bounceSmartRefreshLayout.setReboundInterpolator(DecelerateInterpolator(1.3f))
            realView = recyclerView
            (recyclerView as UniRecyclerView).configureStickyHeader(
                shouldSticky,
                bounceSmartRefreshLayout,
            )
            // From here the returned view is the wrapper, not the list.
            recyclerView = bounceSmartRefreshLayout
        } else {
            (recyclerView as UniRecyclerView).initComponent(this, orientation)
            recyclerView.addOnScrollListener(scrollListener!!)
            realView = recyclerView
        }

        // setListOrientation does not run during creation, so "none" is applied here directly.
        if (scrollDirection == "none" && realView != null) {
            realView!!.isScrollEnabled = false
        }
        realView?.setChildDrawingOrderCallback(this)
        return recyclerView
    }

    /**
     * Exposes the same instance as realView, so it is null before creation and after destroy.
     */
    override val recyclerView: ListComponent?
        get() = this.realView

    override fun setAttrProperty(key: String?, value: Any?): Boolean {
        when (key) {
            "scrollX", "scrollY" -> {
                // scrollX and scrollY ignore value and re-read the combined direction from the
                // component data.
                val compData = (componentData as ScrollViewComponentData)
                scrollDirection = compData.getScrollDirection()
                setListOrientation()
                return true
            }

            "direction" -> {
                // The raw attribute value replaces the direction from the component data.
                scrollDirection = UniUtil.getString(value)
                setListOrientation()
                return true
            }
        }
        // All other keys are handled by the base class.
        return super.setAttrProperty(key, value)
    }

    /**
     * Starts a batch of list updates; the batch is completed in [onRenderFinish].
     */
    override fun onRenderStart() {
        super.onRenderStart()
        realView?.onBatchStart()
    }

    /**
     * Sticky headers enabled after creation cause a one-time rewrap into a bounce wrapper. Later
     * passes only configure the existing wrapper while stickiness is not yet enabled.
     */
    override fun onRenderFinish() {
        super.onRenderFinish()
        realView?.let { uniRecyclerView ->
            val scrollData = componentData as? ScrollViewComponentData
            val nSticky = scrollData?.getShouldSticky()
            if (nSticky == true) {
                // hostView is still the bare list when no refresher and no sticky header existed
                // at creation.
                if (hostView !is BounceSmartRecyclerView) {
                    val context = uniRecyclerView.context
                    refactorBounceSmartRecyclerView(context, uniRecyclerView, nSticky)
                } else {
                    // 如果已经设置过就不重复设置
                    if (realView?.getStickyEnable() == false) {
                        (hostView as? BounceSmartRecyclerView)?.let {
                            it.setShouldSticky(nSticky)
                            realView?.configureStickyHeader(nSticky, it)
                        }
                    }
                }
            }
            // Completes the batch opened in onRenderStart before the accumulated insert, remove
            // and range-change positions are applied.
            uniRecyclerView.onBatchComplete()
            uniRecyclerView.handleItemsChanged(insertedPositionArray, removePositionArray, rangeChangedPositionArray)
        }
    }

    /**
     * Guards against stacking posts: calls made while a post is pending are dropped.
     */
    private var isPostNotifyDataSetChanged = false
    override fun postNotifyDataSetChanged() {
        if (isPostNotifyDataSetChanged) return
        isPostNotifyDataSetChanged = true
        // The post reads the position arrays when it runs after 16 ms, so changes made during that
        // window are still included.
        realView?.postDelayed({
            this.recyclerView?.setData(insertedPositionArray, removePositionArray, rangeChangedPositionArray)
            isPostNotifyDataSetChanged = false
        }, 16)
    }

    override fun destroy() {
        super.destroy()
        // Sticky header state is refreshed while realView is still available, before the reference
        // is cleared.
        realView?.refreshStickyHeader()
        realView = null
        scrollListener = null
    }
}
