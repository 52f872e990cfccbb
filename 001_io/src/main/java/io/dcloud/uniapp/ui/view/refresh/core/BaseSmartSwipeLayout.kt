package io.dcloud.uniapp.ui.view.refresh.core

import android.content.Context
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshHeader
import io.dcloud.uniapp.ui.view.OverflowHost

/**
 * The pull-to-refresh and bounce wrapper of scroll-view, list-view and waterflow: a
 * SmartRefreshLayout whose content is the scrolling view (innerView), with a layer above it for
 * pinned sticky headers. The refresher threshold and maximum drag distance are given in px and
 * turned into the layout's rates against the header height.
 */
abstract class BaseSmartSwipeLayout<T : View>(context: Context, val orientation: Int) :
    SmartRefreshLayout(context), OverflowHost {

    protected var mInnerView: T? = null

    /** The wrapped scrolling view; it exists once initView has run. */
    val innerView: T
        get() = mInnerView!!

    /** The layer above the inner view that holds the pinned sticky headers. */
    var stickyHeaderLayout: FrameLayout? = null

    /** Vertical content bounces and refreshes; horizontal content doesn't pull down. */
    val isVertBounce: Boolean
        get() = orientation != 0

    private var refresherThreshold = -1f
    private var refresherMaxDragDistance = -1f

    override val implView: ViewGroup
        get() = this
    override val canOverflowVisible: Boolean = false
    override var overflow: String = "hidden"
    override var overflowPath: Path? = null
    override var overflowRect: RectF? = null
    override var overflowPathCachedWidth: Float = -1f
    override var overflowPathCachedHeight: Float = -1f
    override var isExplicitOverflowHidden: Boolean = false

    abstract fun createInnerView(context: Context): T

    /** Builds the content: the inner view with the sticky-header layer on top of it. */
    open fun initView(context: Context) {
        val inner = createInnerView(context)
        mInnerView = inner
        (inner.parent as? ViewGroup)?.removeView(inner)
        val content = FrameLayout(context)
        content.addView(inner, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        initStickyHeadersLayout(context, content)
        setRefreshContent(content)
        setEnableLoadMore(false)
        setEnableRefresh(false)
        if (!isVertBounce) {
            setEnableOverScrollDrag(false)
            setEnableOverScrollBounce(false)
        }
    }

    open fun initStickyHeadersLayout(context: Context, content: FrameLayout) {
        val layout = FrameLayout(context)
        content.addView(layout, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        stickyHeaderLayout = layout
    }


    /** Whether the sticky-header layer is in place. */
    fun isAttachSticky(): Boolean = stickyHeaderLayout != null

    val isEnableOverScrollDrag: Boolean
        get() = mEnableOverScrollDrag

    fun stopLoading() {
        finishLoadMore()
    }

    /** Sets the header and its size, and paints the header area with the refresher background. */
    fun setRefreshHeader(header: RefreshHeader, width: Int, height: Int, backgroundColor: Int) {
        setRefreshHeader(header, width, height)
        setHeaderBackgroundColor(backgroundColor)
        applyRates()
    }

    fun removeRefreshHeader(header: RefreshHeader?) {
        val current = mRefreshHeader ?: return
        if (header != null && current !== header) return
        removeView(current.view)
        mRefreshHeader = null
    }

    fun detachRefreshHeader(header: RefreshHeader?) {
        removeRefreshHeader(header)
    }

    fun setHeaderBackgroundColor(color: Int) {
        mRefreshHeader?.view?.setBackgroundColor(color)
    }

    /** The pull distance (px) that triggers a refresh. */
    fun setRefresherThreshold(threshold: Float) {
        refresherThreshold = threshold
        applyRates()
    }

    /** The farthest the header may be pulled (px). */
    fun setRefresherMaxDragDistance(distance: Float) {
        refresherMaxDragDistance = distance
        applyRates()
    }

    private fun applyRates() {
        val height = mHeaderHeight
        if (height <= 1) return
        if (refresherThreshold > 0) setHeaderTriggerRate(refresherThreshold / height)
        if (refresherMaxDragDistance > 0) setHeaderMaxDragRate(refresherMaxDragDistance / height)
    }
}
