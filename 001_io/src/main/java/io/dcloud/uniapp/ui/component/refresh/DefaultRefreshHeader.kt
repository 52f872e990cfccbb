/*
 * Default pull-to-refresh header, showing a centred 30-unit LoadingView whose look is set by a
 * style string: "black", "white", or "none" to hide it. While the user drags, onMoving reports the
 * offset to the page proxy and adds spinner lines as the pull grows. onStartAnimator starts the
 * spin, and onFinish resets and hides the spinner, sends the restore event and sets the close
 * delay. onRefresh marks the refresher as triggered before passing on.
 */
package io.dcloud.uniapp.ui.component.refresh

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout

import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.constant.SpinnerStyle

import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uniapp.ui.view.refresh.LoadingView
import io.dcloud.uniapp.ui.view.refresh.core.BaseSmartRefreshHeader
import io.dcloud.uniapp.util.UniUtil

import kotlin.math.roundToInt

/**
 * 自定义下拉刷新Header
 *
 * 支持输出需要刷新的下拉距离
 */
class DefaultRefreshHeader(
    context: Context,
    val style: String,
    parent: IComponent
) : BaseSmartRefreshHeader(context, parent, SpinnerStyle.Scale) { // Scale lays the header out at the pulled height, centred

    private val loadingSize = UniUtil.value2px(30).roundToInt()

    private var loadingView: LoadingView? = null
    val refreshHeight = UniUtil.value2px(80).roundToInt()

    init {
        initViews()
    }

    private fun initViews() {
        gravity = Gravity.CENTER
        loadingView = LoadingView(context)

        // Any other style string keeps the LoadingView's own default colour and visibility.
        if (style == "black") {
            loadingView?.setColor(Color.BLACK)
        } else if (style == "white") {
            loadingView?.setColor(Color.WHITE)
        } else if (style == "none") {
            loadingView?.setDisplay(false)
        }

        val lp = LinearLayout.LayoutParams(loadingSize, loadingSize)
        addView(loadingView, lp)
    }

    /**
     * Unlike initViews, "white" and "black" also make the spinner displayed again, so this can
     * undo an earlier "none"; unknown strings change nothing.
     */
    fun applyStyle(style: String) {
        when (style) {
            "white" -> {
                loadingView?.setColor(Color.WHITE)
                loadingView?.setDisplay(true)
            }
            "black" -> {
                loadingView?.setColor(Color.BLACK)
                loadingView?.setDisplay(true)
            }
            "none" -> {
                loadingView?.setDisplay(false)
            }
        }
    }

    override fun onMoving(
        isDragging: Boolean, percent: Float, offset: Int, height: Int, maxDragHeight: Int
    ) {
        parentComponent.pageProxy.refreshMovingOffset = offset
        // Once the finger lifts, the offset is still recorded, but the spinner and the base class
        // are not updated during rebound.
        if (!isDragging) {
            return
        }
        loadingView?.run {
            // Makes the spinner visible again after onFinish hid it with GONE.
            if (visibility != VISIBLE) {
                visibility = VISIBLE
            }
            // One line per eighth of the pull, for example percent 0.5 gives 4 lines and 1.0 gives
            // 8; an overpull above 1.0 gives more.
            setMaxLineCount((percent / 0.125).roundToInt())
        }
        super.onMoving(isDragging, percent, offset, height, maxDragHeight)
    }

    override fun onStartAnimator(refreshLayout: RefreshLayout, height: Int, maxDragHeight: Int) {
        loadingView?.startAnimation(true)
    }

    override fun onFinish(refreshLayout: RefreshLayout, success: Boolean): Int {
        loadingView?.reset()
        loadingView?.visibility = GONE
        sendRestoreEvent(refreshLayout)
        // SmartRefreshLayout reads this return value as the milliseconds to wait before it closes
        // the header.
        return 20
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // Skip when the header has no parent component
        if (parentComponent?.isDestroyed == null) {
            return
        }
        refresherTriggered = true
        super.onRefresh(refreshLayout)
    }
}
