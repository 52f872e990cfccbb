/*
 * Hands touch control to the refresh layout when a press lands on content that can refresh and
 * sits inside a UniScrollerView. On action down it walks up from the SmartRefreshLayout to the
 * nearest scroller ancestor and asks it not to intercept the gesture.
 */
package io.dcloud.animation

import android.view.MotionEvent
import android.view.View
import android.view.ViewParent

import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.wrapper.RefreshContentWrapper

import io.dcloud.uniapp.ui.view.scroller.UniScrollerView

class ScrollerRefreshWrapper(view: View) : RefreshContentWrapper(view) {
    override fun onActionDown(event: MotionEvent?) {
        super.onActionDown(event)
        // Only content whose direct parent is a SmartRefreshLayout goes further; otherwise the
        // press gets just the inherited handling.
        val layout = mOriginalContentView.parent as? SmartRefreshLayout ?: return
        if (canRefresh()) {
            val scrollerParent = findScrollerParent(layout.parent)
            if (scrollerParent != null) {
                scrollerParent.requestDisallowInterceptTouchEvent(true)
            }
        }
    }

    // Checks the given parent, then continues with the parent of that parent.
    fun findScrollerParent(parent: ViewParent?): ViewParent? {
        // Returns null when parent is null or once the chain runs out.
        if (parent is UniScrollerView) return parent
        val next = parent?.parent
        if (next != null) {
            return findScrollerParent(next)
        }
        return null
    }

    fun onActionUpOrCancel(event: MotionEvent?, refreshLayout: SmartRefreshLayout) {

    }
}
