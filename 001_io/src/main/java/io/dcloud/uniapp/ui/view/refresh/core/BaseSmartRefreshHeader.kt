/*
 * Turns SmartRefreshLayout header callbacks into refresher events on parentComponent, each sent
 * only if the component listens for it and carrying the pull offset in dip. A pull emits
 * refresherpulling on each move until onReleased sets dragReleased. onRefresh marks the component
 * as triggered and sends refresherrefresh, and a cancelled pull sends refresherabort. When
 * refreshing finishes, refresherrestore goes out at once if the header is already closed;
 * otherwise finishPending holds it until the layout passes from RefreshFinish to None.
 */
package io.dcloud.uniapp.ui.view.refresh.core

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshKernel
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smart.refresh.layout.constant.SpinnerStyle
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uniapp.runtime.UniRefresherEvent
import io.dcloud.uniapp.runtime.UniRefresherEventDetail
import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.utsMapOf

abstract class BaseSmartRefreshHeader(
    context: Context,
    val parentComponent: IComponent,
    private val spinnerStyle: SpinnerStyle
) : LinearLayout(context), RefreshHeader, OnRefreshListener {
    /**
     * Set by onRefresh and copied into the component's attributes without a re-render.
     */
    var refresherTriggered = false
    /**
     * True from a deferring onFinish until the RefreshFinish to None transition sends the restore
     * event.
     */
    private var finishPending = false
    private var attached = false
    /**
     * Stops refresherpulling after release; sendRestoreEvent clears it, so the next pull reports
     * again.
     */
    private var dragReleased = false
    var enableRefresh: Boolean = true
    /** How far the header is pulled out now (px), as onMoving last reported it. */
    private var spinner = 0

    fun isAttached(): Boolean = attached

    fun setAttach(attach: Boolean) {
        attached = attach
    }

    /** Puts the header's content in place once it exists; headers with their own content do it here. */
    open fun attachHostView() {}

    override fun onStateChanged(
        refreshLayout: RefreshLayout,
        oldState: RefreshState,
        newState: RefreshState
    ) {
        if (newState == RefreshState.PullDownCanceled) {
            if (this.parentComponent.containsEvent("refresherabort")) {
                val event: UniEvent = UniRefresherEvent("refresherabort",
                    UniRefresherEventDetail(UniUtil.px2dip(spinner)))
                this.parentComponent.sendEvent(event.type, event)
            }
        } else if (newState == RefreshState.None && oldState == RefreshState.RefreshFinish && finishPending) {
            this.sendRestoreEvent(refreshLayout)
            finishPending = false
        }

        // Refresh is switched off only once the layout is idle, so clearing enableRefresh
        // mid-refresh waits for the cycle to end.
        if (newState == RefreshState.None) {
            disableRefreshIfNeeded(refreshLayout, enableRefresh)
        }
    }

    override fun getView(): View = this

    override fun getSpinnerStyle(): SpinnerStyle = spinnerStyle

    override fun setPrimaryColors(vararg colors: Int) {}

    override fun onInitialized(
        kernel: RefreshKernel,
        height: Int,
        maxDragHeight: Int
    ) {
    }

    override fun onMoving(
        isDragging: Boolean,
        percent: Float,
        offset: Int,
        height: Int,
        maxDragHeight: Int
    ) {
        spinner = offset
        // Pull events stop once the finger is released, though spinner keeps taking offsets while
        // the header springs back.
        if (this.parentComponent.containsEvent("refresherpulling") && !dragReleased) {
            val event: UniEvent = UniRefresherEvent("refresherpulling",
                UniRefresherEventDetail(UniUtil.px2dip(offset)))
            this.parentComponent.sendEvent(event.type, event)
        }
    }

    override fun onReleased(
        refreshLayout: RefreshLayout,
        height: Int,
        maxDragHeight: Int
    ) {
        dragReleased = true
    }

    override fun onStartAnimator(
        refreshLayout: RefreshLayout,
        height: Int,
        maxDragHeight: Int
    ) {
    }

    override fun onFinish(refreshLayout: RefreshLayout, success: Boolean): Int {
        // An offset of 1 px or less counts as closed, with no retract to wait for; e.g. offset 120
        // defers the event to onStateChanged.
        if (spinner <= 1) {
            sendRestoreEvent(refreshLayout)
        } else {
            // 在 restore 阶段 sendEvent
            finishPending = true
        }

        // Returning 0 asks for no finish animation time before the layout closes the header.
        return 0
    }

    override fun onHorizontalDrag(percentX: Float, offsetX: Int, offsetMax: Int) {}

    override fun isSupportHorizontalDrag(): Boolean = false

    override fun autoOpen(duration: Int, dragRate: Float, animationOnly: Boolean): Boolean = false

    override fun onRefresh(refreshLayout: RefreshLayout) {
        refresherTriggered = true
        // update refresherTriggered
        parentComponent.componentData.updateAttrsWithoutRender(utsMapOf("refresherTriggered" to true))

        if (parentComponent.containsEvent("refresherrefresh")) {
            val event: UniEvent = UniRefresherEvent("refresherrefresh",
                UniRefresherEventDetail(UniUtil.px2dip(spinner)))
            parentComponent.sendEvent(event.type, event)
        }
    }

    fun sendRestoreEvent(refreshLayout: RefreshLayout) {
        dragReleased = false
        if (parentComponent.containsEvent("refresherrestore")) {
            val event: UniEvent = UniRefresherEvent("refresherrestore",
                UniRefresherEventDetail(UniUtil.px2dip(spinner)))
            parentComponent.sendEvent(event.type, event)
        }
    }

    private fun disableRefreshIfNeeded(refreshLayout: RefreshLayout, enableRefresh: Boolean) {
        if (!enableRefresh) {
            refreshLayout.setEnableRefresh(false)
        }
    }
}
