/*
 * Builds a masonry water flow list component and keeps its layout in sync with attribute and data
 * changes. initComponentView reads the cross-axis count, gaps and padding from the component data,
 * creates and configures a UniWaterFlowView, and, when refresh attributes exist, wraps it in a
 * bounce container that becomes the returned root. setAttrProperty only records changed layout
 * values and sets waterFlowReset, and updateComponentAttrs applies them in one resetLayout call.
 * Data changes flow through notifyItemSetChanged, which updates the scroll range, pushes the
 * recorded positions to the view, then clears them.
 */
package io.dcloud.uniapp.ui.component.waterflow

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import androidx.recyclerview.widget.RecyclerView
import io.dcloud.transition.WaterFlowComponentData
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.ui.component.BasicRecyclerViewComponent
import io.dcloud.uniapp.ui.component.IComponentData
import io.dcloud.uniapp.ui.view.list.UniRecyclerView2
import io.dcloud.uniapp.ui.view.list.UniRecyclerViewOnScrollListener
import io.dcloud.uniapp.ui.view.refresh.wrapper.BounceSmartRecyclerView
import io.dcloud.uniapp.ui.view.waterflow.UniWaterFlowView
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.Map

class WaterFlowComponent(
    proxy: PageProxy,
    componentData: IComponentData
) : BasicRecyclerViewComponent<UniWaterFlowView>(
    proxy,
    componentData
) {
    /**
     * Created in initComponentView before the view is built; the later non-null assertions on
     * getScrollListener depend on that order.
     */
    private var scrollListener: UniRecyclerViewOnScrollListener? = null
    override fun getScrollListener(): UniRecyclerViewOnScrollListener? {
        return scrollListener
    }

    override fun setScrollListener(scrollListener: UniRecyclerViewOnScrollListener?) {
        this.scrollListener = scrollListener
    }

    private var scrollDirection: String? = null
    private var realView: UniWaterFlowView? = null
    /**
     * Also serves as the fallback for getCrossAxisCount; setAttrProperty refuses any count below
     * 2.
     */
    private var crossAxisCount: Int = 2
    private var mainAxisGap: Float = 0f
    private var crossAxisGap: Float = 0f
    /**
     * Not changed anywhere in this class, so configure and resetLayout always receive the same
     * type.
     */
    private var gridViewType: String = "masonry"

    /**
     * The cast throws at construction if the data is not WaterFlowComponentData.
     */
    private val waterFlowComponentData: WaterFlowComponentData = componentData as WaterFlowComponentData
    /**
     * Four values, compared by content in setAttrProperty so an equal new array does not trigger a
     * reset.
     */
    private var padding: FloatArray = floatArrayOf(0f, 0f, 0f, 0f)

    private var isPostNotifyDataSetChanged: Boolean = false
    /**
     * Set by setAttrProperty and consumed (then cleared) by updateComponentAttrs, so several
     * changes cost one relayout.
     */
    private var waterFlowReset: Boolean = false

    override fun initComponentView(context: Context): ViewGroup {
        scrollDirection = waterFlowComponentData.getScrollDirection()
        // Orientation is fixed to vertical; scrollDirection is consulted only for the "none" case
        // below.
        orientation = RecyclerView.VERTICAL
        crossAxisCount = waterFlowComponentData.getCrossAxisCount(crossAxisCount)
        mainAxisGap = waterFlowComponentData.getMainAxisGapPx(mainAxisGap)
        crossAxisGap = waterFlowComponentData.getCrossAxisGapPx(crossAxisGap)
        padding = waterFlowComponentData.getPadding()

        // Wrapping depends on the key being present, not its value: with refresherEnabled false
        // the view is still wrapped and gets drag rate and rebound settings, but refresh and
        // over-scroll stay off.
        val hasRefresh = attrs.containsKey("refresherEnabled")
        setScrollListener(UniRecyclerViewOnScrollListener(this))
        val waterFlowView = geWaterFlowView(context)
        var realView: ViewGroup = waterFlowView

        if (hasRefresh) {
            // The water flow view is wrapped in a refresh layout; the wrapper becomes the component's root view
            val smartRecyclerView = BounceSmartRecyclerView(
                context,
                id,
                waterFlowView,
                orientation
            )

            waterFlowView.configure(
                this,
                orientation,
                gridViewType,
                crossAxisCount,
                mainAxisGap,
                crossAxisGap,
                padding
            )
            waterFlowView.addOnScrollListener(getScrollListener()!!)

            smartRecyclerView.let {
                it.setEnableRefresh(refresherEnabled)
                if (refresherEnabled) {
                    it.setEnableOverScrollDrag(true)
                    it.setEnableOverScrollBounce(true)
                }

                it.setDragRate(1.0f)
                it.setReboundDuration(550)
                it.setReboundInterpolator(DecelerateInterpolator(1.3f))
            }

            // The field always keeps the inner list while the local variable holds the root to
            // return, so getRealView never yields the wrapper.
            this.realView = waterFlowView
            realView = smartRecyclerView
        } else {
            waterFlowView.configure(
                this,
                orientation,
                gridViewType,
                crossAxisCount,
                mainAxisGap,
                crossAxisGap,
                padding
            )
            waterFlowView.addOnScrollListener(getScrollListener()!!)
            this.realView = waterFlowView
        }

        // Only "none" is handled here; it disables scrolling on the inner list, not the wrapper.
        if (scrollDirection == "none") {
            this.realView?.setEnableScroll(false)
        }

        this.realView?.setChildDrawingOrderCallback(this)

        return realView
    }

    /**
     * Because orientation is set to vertical before this call, the vertical scroll bar branch is
     * the one taken.
     */
    private fun geWaterFlowView(context: Context): UniWaterFlowView {
        val waterFlowView = UniWaterFlowView(context, id)
        if (orientation == RecyclerView.VERTICAL) {
            waterFlowView.setVerticalScrollBarEnabled(true)
        } else {
            waterFlowView.setHorizontalScrollBarEnabled(true)
        }
        waterFlowView.setOverScrollMode(View.OVER_SCROLL_ALWAYS)
        return waterFlowView
    }

    /**
     * Null until initComponentView has run, so callers below use safe calls.
     */
    override fun getRealView(): UniWaterFlowView? {
        return realView
    }

    override fun getRecyclerView(): UniRecyclerView2? {
        return realView
    }

    override fun scrollToTop() {
        getRealView()?.scrollToTop()
    }

    override fun setCustomNestedScroll(isNested: Boolean) {
        getRealView()?.setCustomNestedScroll(isNested)
    }

    override fun postNotifyDataSetChanged() {
        // Coalesces repeated requests into a single update after a short delay
        if (!isPostNotifyDataSetChanged) {
            isPostNotifyDataSetChanged = true
            // Calls arriving within the 16 ms delay see the flag set and are dropped; the flag
            // clears only after the delayed update runs.
            getRealView()?.postDelayed({
                notifyItemSetChanged()
                isPostNotifyDataSetChanged = false
            }, 16L)
        }
    }

    override fun onRenderFinish() {
        super.onRenderFinish()
        // Flushes pending position changes immediately once rendering finishes instead of waiting
        // for a posted update.
        notifyItemSetChanged()
    }

    private fun notifyItemSetChanged() {
        // The scroll range is refreshed before the view is told about changes, and the position
        // arrays are cleared afterwards so the next batch starts empty.
        updateWaterFlowVerticalScrollRange()
        getRecyclerView()?.notifyItemsChanged(
            getInsertedPositionArray(),
            getRemovePositionArray(),
            getRangeChangedPositionArray()
        )
        clearModifyPositionArray()
    }

    fun updateWaterFlowVerticalScrollRange() {
        getRealView()?.setWaterFlowVerticalScrollRange(waterFlowComponentData.getVerticalScrollRange())
    }


    override fun updateComponentAttrs(attrs: Map<String, Any>) {
        super.updateComponentAttrs(attrs)
        // Checked after the base update so every value recorded before this point is applied in
        // one resetLayout.
        if (waterFlowReset) {
            getRealView()?.resetLayout(
                orientation,
                gridViewType,
                crossAxisCount,
                mainAxisGap,
                crossAxisGap,
                padding
            )

            waterFlowReset = false
        }
    }

    override fun setAttrProperty(key: String?, value: Any?): Boolean {
        when (key) {
            "crossAxisCount" -> {
                // Example: with 2 columns, a value of 3 updates and flags a reset; 1 is ignored.
                // Either way true is returned so the base class does not handle the key.
                val count = UniUtil.getInt(value, crossAxisCount)
                if (count >= 2 && count != crossAxisCount) {
                    crossAxisCount = count
                    waterFlowReset = true
                }
                return true
            }

            "mainAxisGap" -> {
                val gap = UniUtil.getFloat(value, mainAxisGap)
                // Exact float comparison; any differing value, however small, triggers a relayout.
                if (gap != mainAxisGap) {
                    mainAxisGap = gap
                    waterFlowReset = true
                }
                return true
            }

            "crossAxisGap" -> {
                val gap = UniUtil.getFloat(value, crossAxisGap)
                if (gap != crossAxisGap) {
                    crossAxisGap = gap
                    waterFlowReset = true
                }
                return true
            }

            "padding" -> {
                // A value that is not a FloatArray is ignored without error.
                val padding = value as? FloatArray
                if (padding != null && !this.padding.contentEquals(padding)) {
                    this.padding = padding
                    waterFlowReset = true
                }
                return true
            }
        }

        // Keys not listed above fall through to the base class.
        return super.setAttrProperty(key, value)
    }
}
