/*
 * Builds and drives a waterflow (masonry) list component. initComponentView reads the cross-axis
 * count, gaps and padding from the component data and creates a vertical UniWaterFlowView with a
 * scroll listener. When the refresherEnabled attribute is present, it wraps that view in a
 * BounceSmartRecyclerView. Layout attributes coming through setAttrProperty only raise
 * waterFlowReset, and updateComponentAttrs then reconfigures the view once. Item changes gathered
 * in the base class's position arrays reach the view through notifyItemSetChanged, either right
 * after render or through a 16 ms debounced post.
 */
package io.dcloud.uniapp.ui.component.waterflow

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator

import io.dcloud.animation.ScrollViewComponentData
import io.dcloud.animation.WaterFlowComponentData
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.ui.component.BasicRecyclerViewComponent
import io.dcloud.uniapp.ui.component.IComponentData
import io.dcloud.uniapp.ui.view.list.ListComponent
import io.dcloud.uniapp.ui.view.list.UniRecyclerViewOnScrollListener
import io.dcloud.uniapp.ui.view.refresh.wrapper.BounceSmartRecyclerView
import io.dcloud.uniapp.ui.view.waterflow.UniWaterFlowView
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.Map

import androidx.recyclerview.widget.RecyclerView

class WaterFlowComponent(pageProxy: PageProxy, componentData: IComponentData) :
    BasicRecyclerViewComponent(pageProxy, componentData) {

    override var scrollListener: UniRecyclerViewOnScrollListener? = null

    private var scrollDirection: String? = null

    override var realView: UniWaterFlowView? = null
    private var crossAxisCount = 2
    private var mainAxisGap = 0f
    private var crossAxisGap = 0f
    /**
     * Never changed in this file; it is passed as-is to configure and reconfigure.
     */
    private var gridViewType = "masonry"
    private val waterFlowComponentData: WaterFlowComponentData = componentData as WaterFlowComponentData
    private var padding: FloatArray = floatArrayOf(0f, 0f, 0f, 0f)
    private var isPostNotifyDataSetChanged: Boolean = false
    private var waterFlowReset: Boolean = false

    /**
     * Turns on the scrollbar only along the current orientation and always allows over-scroll
     * effects.
     */
    private fun geWaterFlowView(context: Context): UniWaterFlowView {
        val uniWaterFlowView = UniWaterFlowView(context, id)
        if (orientation == RecyclerView.VERTICAL) {
            uniWaterFlowView.isVerticalScrollBarEnabled = true
        } else {
            uniWaterFlowView.isHorizontalScrollBarEnabled = true
        }
        uniWaterFlowView.overScrollMode = View.OVER_SCROLL_ALWAYS
        return uniWaterFlowView
    }

    /**
     * The scroll range is updated before the item changes are applied, and the position arrays are
     * cleared afterwards so the next call does not replay them.
     */
    private fun notifyItemSetChanged() {
        updateWaterFlowVerticalScrollRange()
        recyclerView?.setData(
            insertedPositionArray,
            removePositionArray,
            rangeChangedPositionArray
        )
        clearModifyPositionArray()
    }

    override fun initComponentView(context: Context): ViewGroup {
        scrollDirection =
            (waterFlowComponentData as ScrollViewComponentData).scrollDirection
        // Orientation is always vertical; a scrollDirection of "none" only turns scrolling off
        // further down.
        orientation = RecyclerView.VERTICAL
        crossAxisCount = waterFlowComponentData.resolveCrossAxisCount(crossAxisCount)
        mainAxisGap = waterFlowComponentData.resolveMainAxisGap(mainAxisGap)
        crossAxisGap = waterFlowComponentData.resolveCrossAxisGap(crossAxisGap)
        padding = waterFlowComponentData.resolvePadding()
        // The wrapper is chosen by whether the key is present, not by its value, so
        // refresherEnabled set to false still gets the wrapper, with refresh turned off.
        val isEnablePullDown = attrs.containsKey("refresherEnabled")
        scrollListener = UniRecyclerViewOnScrollListener(this)
        var root: ViewGroup = geWaterFlowView(context)
        if (isEnablePullDown) {
            val smartRefreshLayout =
                BounceSmartRecyclerView(context, id, root as RecyclerView, orientation)
            // realView stays the inner waterflow view even when the returned root is the wrapper,
            // so recyclerView, scrollToTop and notifications act on the list itself.
            val realInterface = root as UniWaterFlowView
            realInterface.configure(
                this, orientation, gridViewType, crossAxisCount,
                mainAxisGap, crossAxisGap, padding
            )
            val listener = scrollListener!!
            root.addOnScrollListener(listener)
            smartRefreshLayout.setEnableRefresh(refresherEnabled)
            if (refresherEnabled) {
                smartRefreshLayout.setEnableOverScrollDrag(true)
                smartRefreshLayout.setEnableOverScrollBounce(true)
            }

            // The content follows the finger one-to-one, and the rebound takes 550 ms with a
            // deceleration factor of 1.3.
            smartRefreshLayout.setDragRate(1f)
            smartRefreshLayout.setReboundDuration(550)
            smartRefreshLayout.setReboundInterpolator(DecelerateInterpolator(1.3f))
            realView = realInterface
            root = smartRefreshLayout
        } else {
            val realInterface = root as UniWaterFlowView
            realInterface.configure(
                this, orientation, gridViewType, crossAxisCount,
                mainAxisGap, crossAxisGap, padding
            )
            val listener = scrollListener!!
            root.addOnScrollListener(listener)
            realView = realInterface
        }
        // This runs after realView is set in both branches, so scrolling can be turned off either
        // way.
        if (scrollDirection == "none") {
            realView?.setScrollEnabled(false)
        }
        realView?.setChildDrawingOrderCallback(this)
        return root
    }

    override val recyclerView: ListComponent?
        get() = realView

    override fun scrollToTop() {
        realView?.resetScroll()
    }

    override fun setCustomNestedScroll(isNested: Boolean) {
        realView?.setCustomNestedScroll(isNested)
    }

    override fun postNotifyDataSetChanged() {
        // Debounce: coalesce notifications posted within 16 ms
        if (isPostNotifyDataSetChanged) {
            return
        }
        isPostNotifyDataSetChanged = true
        // For example, three calls within 16 ms give one notifyItemSetChanged that carries every
        // change gathered so far.
        realView?.postDelayed(
            {
                notifyItemSetChanged()
                isPostNotifyDataSetChanged = false
            }, 16
        )
    }

    override fun onRenderFinish() {
        super.onRenderFinish()
        // After a render the pending changes are flushed at once, without waiting for the
        // debounce.
        notifyItemSetChanged()
    }


    fun updateWaterFlowVerticalScrollRange() {
        realView?.setWaterFlowVerticalScrollRange(waterFlowComponentData.resolveVerticalScrollRange())
    }

    /**
     * If setAttrProperty raised waterFlowReset, the view is rebuilt once with every current layout
     * value, so a count and a gap changed together cost one reconfigure.
     */
    override fun updateComponentAttrs(attrs: Map<String, Any?>) {
        super.updateComponentAttrs(attrs)
        if (waterFlowReset) {
            realView?.reconfigure(
                orientation, gridViewType, crossAxisCount,
                mainAxisGap, crossAxisGap, padding
            )
            waterFlowReset = false
        }
    }

    /**
     * Handled keys return true even when the value is unchanged or rejected, so super is asked
     * only about other keys.
     */
    override fun setAttrProperty(key: String?, value: Any?): Boolean {
        when (key) {
            "crossAxisCount" -> {
                // Values of zero or below are ignored, so 0 keeps the current count, and an
                // unreadable value falls back to the current count.
                val v = UniUtil.getInt(value, crossAxisCount)
                if (v > 0 && v != crossAxisCount) {
                    crossAxisCount = v
                    waterFlowReset = true
                }
                return true
            }
            "mainAxisGap" -> {
                val v = UniUtil.getFloat(value, mainAxisGap)
                if (v != mainAxisGap) {
                    mainAxisGap = v
                    waterFlowReset = true
                }
                return true
            }
            "crossAxisGap" -> {
                val v = UniUtil.getFloat(value, crossAxisGap)
                if (v != crossAxisGap) {
                    crossAxisGap = v
                    waterFlowReset = true
                }
                return true
            }
            "padding" -> {
                // Only a FloatArray is accepted. contentEquals compares the elements, so a new
                // array with the same four values does not trigger a reset.
                val v = value as? FloatArray
                if (v != null && !padding.contentEquals(v)) {
                    padding = v
                    waterFlowReset = true
                }
                return true
            }
        }
        return super.setAttrProperty(key, value)
    }
}
