/*
 * A frame layout that holds sticky header content. addContent moves the content out of its old
 * parent into this layout and resets its offsets. A header that is already attached as sticky only
 * records this container and is not moved. getTopForParent reports this layout's position below
 * the parent's top padding.
 */
package io.dcloud.uniapp.ui.view.sticky

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.dcloud.transition.StickyHeader

class UniStickyProxyView(context: Context) : FrameLayout(context) {

    private val parentPaddingTop: Int
        get() {
            val parentView = parent as? ViewGroup
            return parentView?.paddingTop ?: 0
        }

    fun addContent(contentView: View?, layoutParams: ViewGroup.LayoutParams) {
        if (contentView != null) {
            if (contentView is StickyHeader) {
                contentView.parentContainer = this
                if (contentView.isAttachSticky) {
                    return
                }
            }

            val parent = contentView.parent
            if (parent != null) {
                (parent as ViewGroup).removeView(contentView)
            }
            // Clears leftover translation and layout offsets so the content sits at the origin of
            // this layout.
            contentView.translationY = 0f
            contentView.translationX = 0f
            contentView.top = 0
            contentView.left = 0
            if (contentView is ViewGroup) {
                // If the content lets its children draw outside its bounds, this layout stops
                // clipping too.
                if (!contentView.clipChildren) {
                    setClipChildren(false)
                }
            }
            addView(contentView, layoutParams)
        }
    }

    fun hasChildViews(): Boolean {
        return childCount > 0
    }

    fun getTopForParent(): Float {
        if (parent != null) {
            // With y at 120 and parent top padding at 20, the result is 100.
            return if (layoutParams is MarginLayoutParams) {
                y - parentPaddingTop
            } else y
        } else {
            // When detached, a height of 80 gives -80.
            return (-height).toFloat()
        }
    }
}
