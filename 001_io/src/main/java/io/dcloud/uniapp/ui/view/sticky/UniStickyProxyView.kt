/*
 * Container that takes in a sticky header's content view, clears the offsets left by sticky
 * placement, and reports its own top position relative to its parent.
 */
package io.dcloud.uniapp.ui.view.sticky

import android.content.Context
import android.view.View
import android.view.ViewGroup
import io.dcloud.transition.StickyHeader
import android.widget.FrameLayout

class UniStickyProxyView(context: Context) : FrameLayout(context) {
  fun attachContent(view: View?, layoutParams: ViewGroup.LayoutParams) {
    if (view != null) {
      if (view is StickyHeader) {
        view.parentContainer = this
        // A header already attached as sticky stays where it is, and only its container link is
        // set.
        if (view.isAttachSticky) return
      }
      val oldParent = view.parent
      if (oldParent != null) {
        oldParent as ViewGroup
        oldParent.removeView(view)
      }
      // Leftover sticky offsets are reset so the view lays out at the container's origin.
      view.translationY = 0f
      view.translationX = 0f
      view.setTop(0)
      view.setLeft(0)
      val viewGroup = view as? ViewGroup
      // When the content does not clip its children, this container stops clipping too, so
      // overflow stays visible.
      if (viewGroup != null && !viewGroup.clipChildren) {
        this.clipChildren = false
        this.clipToPadding = false
      }
      this.addView(view, layoutParams)
    }
  }

  fun hasChildren(): Boolean {
    if (childCount > 0) {
      return true
    }
    return false
  }

  private val parentPaddingTop: Int
    get() {
      return (this.parent as? ViewGroup)?.paddingTop ?: 0
    }

  fun getTopForParent(): Float {
    // With no parent the result is minus the height, one full height above the top. With margin
    // layout params, the parent's top padding is subtracted from y.
    return if (this.parent == null) {
      -height.toFloat()
    } else if (layoutParams is ViewGroup.MarginLayoutParams) {
      y - parentPaddingTop
    } else {
      y
    }
  }
}
