/*
 * Hosts another component's view as a pull-to-refresh header. attachHostView moves the child's
 * host view into this header, sized to the child's layout width and height and aligned to the
 * bottom. onMoving records each pull offset on the page proxy before the base header handles the
 * move.
 */
package io.dcloud.uniapp.ui.component.refresh

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout

import com.scwang.smart.refresh.layout.constant.SpinnerStyle

import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uniapp.ui.view.refresh.core.BaseSmartRefreshHeader

class CustomRefreshHeader(
    context: Context,
    val childComponent: IComponent,
    parent: IComponent,
    spinnerStyle: SpinnerStyle = SpinnerStyle.Translate
) : BaseSmartRefreshHeader(context, parent, spinnerStyle) {
    override fun attachHostView() {
        childComponent.hostView?.let { child ->
            child.parent?.also {
                if (it != this) {
                    (it as ViewGroup).removeView(child)
                }
            }
            val lp =
                LinearLayout.LayoutParams(childComponent.layoutWidth, childComponent.layoutHeight)
            // Bottom gravity keeps the child against the header's lower edge whenever the header
            // is taller than the child.
            lp.gravity = Gravity.BOTTOM
            addView(child, lp)
        }
    }

    override fun onMoving(
        isDragging: Boolean,
        percent: Float,
        offset: Int,
        height: Int,
        maxDragHeight: Int
    ) {
        parentComponent.pageProxy.refreshMovingOffset = offset
        super.onMoving(isDragging, percent, offset, height, maxDragHeight)
    }
}
