/*
 * Acts as the page-level pull-to-refresh header of SmartRefreshLayout, showing a LoadingView
 * centred in a square of 30 units converted to pixels. While the user drags, onMoving passes the
 * offset to the page proxy and grows the indicator by one stroke per 12.5% of progress.
 * onStartAnimator spins the indicator, and onFinish resets and hides it until the next drag. Once
 * the layout is idle again with enableRefresh off, pull-to-refresh is switched off.
 */
package io.dcloud.uniapp.ui.view.refresh

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshKernel
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smart.refresh.layout.constant.SpinnerStyle
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.util.UniUtil
import kotlin.math.roundToInt

class PageLoadingHeader(
    context: Context,
    style: String,
    private val pageProxy: PageProxy
) : LinearLayout(context), RefreshHeader {
    private var loadingView: LoadingView? = null
    private val indicatorSizePx = UniUtil.value2px(30).roundToInt()
    val refreshHeight = UniUtil.value2px(80).roundToInt()
    var enableRefresh: Boolean = true

    init {
        this.gravity = Gravity.CENTER
        loadingView = LoadingView(context)
        // Runs after loadingView is created, since applyStyle sets the colour through it.
        applyStyle(style)
        val layoutParams = LayoutParams(indicatorSizePx, indicatorSizePx)
        this.addView(loadingView, layoutParams)
    }

    override fun onStateChanged(
        refreshLayout: RefreshLayout,
        oldState: RefreshState,
        newState: RefreshState
    ) {
        if (newState == RefreshState.None) {
            disableRefreshIfNeeded(refreshLayout, enableRefresh)
        }
    }

    override fun getView(): View = this

    override fun getSpinnerStyle(): SpinnerStyle = SpinnerStyle.Scale // laid out at the pulled height, centred

    override fun setPrimaryColors(vararg colors: Int) {}

    override fun onInitialized(kernel: RefreshKernel, height: Int, maxDragHeight: Int) {}

    override fun onMoving(isDragging: Boolean, percent: Float, offset: Int, height: Int, maxDragHeight: Int) {
        // Recorded on every move, dragging or not, before the early return below.
        pageProxy.refreshMovingOffset = offset

        val loadingView = this.loadingView
        if (!isDragging || loadingView == null) {
            return
        }
        // onFinish left the view GONE. E.g. percent 0.5 then shows 4 strokes, 1.0 shows all 8, and
        // 1.2 rounds to 10, which draws all 8 in one colour.
        if (loadingView.visibility != View.VISIBLE) {
            loadingView.visibility = View.VISIBLE
        }
        // 每 12.5% 的下拉进度多显示一条线
        loadingView.setMaxLineCount((percent / 0.125).roundToInt())
    }

    override fun onReleased(refreshLayout: RefreshLayout, height: Int, maxDragHeight: Int) {}

    override fun onStartAnimator(refreshLayout: RefreshLayout, height: Int, maxDragHeight: Int) {
        loadingView?.startAnimation(true)
    }

    /**
     * Stops the spin and puts eight strokes back at the top before hiding; the layout takes the
     * returned 20 as the finish animation time in milliseconds.
     */
    override fun onFinish(refreshLayout: RefreshLayout, success: Boolean): Int {
        loadingView?.reset()
        loadingView?.visibility = View.GONE
        return 20
    }

    override fun onHorizontalDrag(percentX: Float, offsetX: Int, offsetMax: Int) {}

    override fun isSupportHorizontalDrag(): Boolean = false

    override fun autoOpen(duration: Int, dragRate: Float, animationOnly: Boolean): Boolean = false

    fun applyStyle(style: String) {
        // Any other style string keeps the current colour, which is black from LoadingView's init.
        when {
            style == "dark" -> {
                loadingView?.setColor(Color.BLACK)
            }
            style == "light" -> {
                loadingView?.setColor(Color.WHITE)
            }
        }
    }

    /**
     * Runs only when the state reaches None, so clearing enableRefresh during a refresh takes
     * effect after that cycle ends.
     */
    private fun disableRefreshIfNeeded(refreshLayout: RefreshLayout, enableRefresh: Boolean) {
        if (!enableRefresh) {
            refreshLayout.setEnableRefresh(false)
        }
    }
}
