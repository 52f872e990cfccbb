/*
 * Binds the swiper's attributes to a Swiper2View and turns the view's callbacks into component
 * events. The view's change listener keeps current in step with the page shown, and
 * current-item-id too when that is in use, and writes both back into the component data. Its
 * transition listener forwards drag offsets and the end of each move. Children become pager pages
 * rather than views placed by position. onRenderFinish reconciles the adapter, the dots and the
 * current page after each render, so an attribute set before its pages exist takes effect once
 * they are added.
 */
package io.dcloud.uniapp.ui.component.swiper

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.dcloud.transition.IntStringListener
import io.dcloud.transition.ScrollAndMessageListener
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.runtime.UniCustomEvent
import io.dcloud.uniapp.runtime.UniSwiperAnimationFinishEventDetail
import io.dcloud.uniapp.ui.component.BasicContainerComponent
import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uniapp.ui.component.IComponentData
import io.dcloud.uniapp.ui.view.swiper2.Swiper2View
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.UTSObject
import io.dcloud.uts.utsMapOf

/**
 * The swiper: a Swiper2View (ViewPager2) whose pages are the host views of its swiper-items. It
 * takes current/current-item-id, autoplay, interval, duration, circular, vertical, the dots and
 * disable-touch, and reports change, transition and animationfinish.
 */
class SwiperComponent2(proxy: PageProxy, componentData: IComponentData) :
    BasicContainerComponent<Swiper2View>(proxy, componentData) {

    /** detail of "change": the new index, its item id and what moved it ("touch" or "autoplay"). */
    class ChangeDetail(var current: Number, var currentItemId: String, var source: String) : UTSObject()

    /** detail of "transition": the offset of the pages since the move started. */
    class TransitionDetail(var dx: Number, var dy: Number) : UTSObject()

    /**
     * The index last set by the attribute or reported by the pager; onRenderFinish moves the view
     * to it when the two differ.
     */
    private var current = 0
    /**
     * Empty unless current-item-id was set; while it is empty, page changes leave it empty and
     * applyCurrentItemId does nothing.
     */
    private var currentItemId = ""
    /**
     * Kept so that a new interval restarts autoplay only when autoplay is on.
     */
    private var autoplay = false
    /**
     * Kept so that onRenderFinish refreshes the dots only while they are shown.
     */
    private var indicatorDots = false

    override fun initComponentView(context: Context): Swiper2View {
        // circular is read from the attrs here because the view takes it at construction; later
        // changes go through setCircle.
        val circular = UniUtil.getBoolean(attrs["circular"], false)
        val view = Swiper2View(context, circular)
        view.setSwiperChangeListener(object : IntStringListener {
            override fun onMessage(code: Int, message: String) {
                current = code
                val itemId = itemIdAt(code)
                // Only a swiper driven by item ids tracks the id, so one that uses plain current
                // never starts matching by id.
                if (currentItemId.isNotEmpty()) currentItemId = itemId
                // Stores the new index and id in the component data without a new render, so the
                // data agrees with the page the user moved to.
                componentData.updateAttrsWithoutRender(utsMapOf("current" to code, "currentItemId" to itemId))
                if (containsEvent("change")) {
                    // message is the source the view reports, passed on as detail.source.
                    sendEvent("change", UniCustomEvent("change", ChangeDetail(code, itemId, message)))
                }
            }
        })
        view.setSwiperTransitionListener(object : ScrollAndMessageListener {
            override fun onScroll(x: Float, y: Float) {
                if (containsEvent("transition")) {
                    // The pager reports pixels, and the event carries dip.
                    sendEvent("transition", UniCustomEvent("transition", TransitionDetail(UniUtil.value2dip(x), UniUtil.value2dip(y))))
                }
            }

            override fun onMessage(code: Int, message: String) {
                if (containsEvent("animationfinish")) {
                    sendEvent("animationfinish", UniCustomEvent("animationfinish", UniSwiperAnimationFinishEventDetail(code, message)))
                }
            }
        })
        return view
    }

    private fun itemIdAt(index: Int): String {
        // An index without a child, or a child without item-id, gives an empty id.
        val item = getChildAt(index) ?: return ""
        return UniUtil.getString(item.attrs?.get("itemId")) ?: ""
    }

    /** The swiper-item shown now, or null before any is added. */
    fun getCurrentSwiperItem(): IComponent? {
        // Before the view exists the stored index is used; after that, the index the adapter
        // reports as current.
        val view = hostView ?: return getChildAt(current)
        return getChildAt(view.mainAdapter.getCurrentRealIndex())
    }

    /**
     * A view can have only one parent, so the child is detached from any former one before it
     * becomes a page; with no host view it is not added.
     */
    override fun addSubView(child: View, index: Int) {
        (child.parent as? ViewGroup)?.removeView(child)
        hostView?.addPageView(child, index)
    }

    override fun removeSubView(child: View) {
        hostView?.removePageView(child)
    }

    override fun getChildLayoutParams(
        child: IComponent, childView: View, x: Int, y: Int, layoutWidth: Int, layoutHeight: Int
    ): ViewGroup.LayoutParams? {
        // The pager places the page, so only the size is set; existing FrameLayout params are
        // reused and any other kind is replaced.
        val lp = childView.layoutParams as? FrameLayout.LayoutParams
            ?: FrameLayout.LayoutParams(layoutWidth, layoutHeight)
        lp.width = layoutWidth
        lp.height = layoutHeight
        return lp
    }

    override fun setAttrProperty(key: String?, value: Any?): Boolean {
        val view = hostView
        when (key) {
            "current" -> {
                // A missing or non-numeric value gives page 0.
                current = UniUtil.getInt(value, 0)
                view?.setCurrent(current)
                return true
            }
            "currentItemId" -> {
                currentItemId = UniUtil.getString(value) ?: ""
                // A matching item-id overrides current; with no match, current stays as it was.
                applyCurrentItemId()
                return true
            }
            "autoplay" -> {
                autoplay = UniUtil.getBoolean(value, false)
                if (autoplay) view?.startAutoplay() else view?.stopAutoplay()
                return true
            }
            "interval" -> {
                // Defaults to 5000 ms; autoplay is started again when it is on, so the new
                // interval is used.
                view?.intervalTime = UniUtil.getInt(value, 5000).toLong()
                if (autoplay) view?.startAutoplay()
                return true
            }
            "duration" -> {
                // Defaults to 500 ms for a page move.
                view?.setDuration(UniUtil.getInt(value, 500))
                return true
            }
            "circular" -> {
                view?.setCircle(UniUtil.getBoolean(value, false))
                return true
            }
            "vertical" -> {
                view?.setVertical(UniUtil.getBoolean(value, false))
                // The dots are redrawn for the new orientation.
                view?.updateIndicator()
                return true
            }
            "indicatorDots" -> {
                indicatorDots = UniUtil.getBoolean(value, false)
                if (indicatorDots) view?.configureIndicator() else view?.hideIndicator()
                return true
            }
            "indicatorColor" -> {
                // A missing value gives translucent black for the dots and black for the active
                // dot.
                view?.setIndicatorColor(ResourceUtils.getColor(UniUtil.getString(value) ?: "rgba(0, 0, 0, .3)"))
                return true
            }
            "indicatorActiveColor" -> {
                view?.setIndicatorActiveColor(ResourceUtils.getColor(UniUtil.getString(value) ?: "#000000"))
                return true
            }
            "disableTouch" -> {
                view?.setInputLocked(UniUtil.getBoolean(value, false))
                return true
            }
            "rebound" -> {
                // Unlike the other flags, rebound defaults to true.
                view?.setRebound(UniUtil.getBoolean(value, true))
                return true
            }
        }
        return super.setAttrProperty(key, value)
    }

    /** An item whose item-id matches current-item-id becomes the current page. */
    private fun applyCurrentItemId() {
        if (currentItemId.isEmpty()) return
        // Children are searched in order and the first matching item-id wins; for items with ids
        // a, b, b and current-item-id b, current becomes 1.
        for (i in 0 until getChildCount()) {
            if (itemIdAt(i) == currentItemId) {
                current = i
                hostView?.setCurrent(i)
                return
            }
        }
    }

    override fun onRenderFinish() {
        super.onRenderFinish()
        // Pages added in this render are in place now, so the dots and the current page follow them.
        hostView?.let {
            // The adapter learns of the pages first, then the dots follow, then the item id may
            // change current, and only then is the pager moved, so the move targets the pages as
            // they now stand.
            it.mainAdapter.notifyDataSetChanged()
            if (indicatorDots) it.updateIndicator()
            applyCurrentItemId()
            // Skipped when the pager already shows current, so an unchanged index causes no move.
            if (it.mainAdapter.getCurrentRealIndex() != current) it.setCurrent(current)
        }
    }

    override fun destroy() {
        // Autoplay is stopped first, so the view is not left moving pages after the component is
        // gone.
        hostView?.stopAutoplay()
        super.destroy()
    }
}
