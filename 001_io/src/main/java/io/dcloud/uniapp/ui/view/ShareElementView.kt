/*
 * Decides whether a shared-element view is really showing. It must be marked visible and have
 * non-zero alpha. It must also have a non-empty on-screen rectangle. Inside a pager, it must also
 * belong to the page currently shown. Setting shareKey also sets the Android transition name, and
 * lockAlpha freezes alpha by making setAlpha a no-op.
 */
package io.dcloud.uniapp.ui.view

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.ui.view.swiper2.MainPagerAdapter

class ShareElementView(context: Context, val proxy: PageProxy) : UniView(context) {
    var easingFunction = "ease-out"

    var duration: Int = 300

    var lockAlpha = false

    override fun setAlpha(alpha: Float) {
        // While locked, alpha keeps whatever value it had when locked, so isVisibleOnScreen's
        // zero-alpha test sees that value.
        if (lockAlpha) return
        super.setAlpha(alpha)
    }

    var shareKey: String? = ""
        set(value) {
            field = value
            // A null shareKey also clears the transition name.
            transitionName = value
        }

    fun isVisibleOnScreen(): Boolean {
        if (visibility != View.VISIBLE || this.alpha == 0f)
            return false
        val rect = Rect()
        val globalVisible = getGlobalVisibleRect(rect)
        val validSize = rect.width() > 0 && rect.height() > 0
        val result = globalVisible && validSize
        // Pagers keep neighbouring pages attached, so a view can pass the rectangle test while its
        // page is not the one shown.
        if (result && !isInPagerCurrentChild(this)) return false
        return result
    }

    // Walks up the parents; inside a pager only the page currently shown counts
    fun isInPagerCurrentChild(view: View): Boolean {
        // A detached ancestor chain ends here and counts as not visible.
        val parent = view.parent ?: return false
        // Reaching the page's render container without meeting a pager means no pager can hide the
        // view.
        if (parent == proxy.renderContainerView) return true
        if (parent is RecyclerView && parent.parent is ViewPager2) {
            // adapter positions and currentItem both count the loop index of a circular swiper
            return parent.getChildAdapterPosition(view) == (parent.parent as ViewPager2).currentItem
        }
        if (parent is ViewPager2) {
            if (parent.tag == "uni-x-swiperComponent") {
                // For the tagged swiper, the child index comes from the adapter's
                // currentRealPosition instead of currentItem.
                val adapter = parent.adapter as MainPagerAdapter
                return view == parent.getChildAt(adapter.currentRealPosition)
            }
            return view == parent.getChildAt(parent.currentItem)
        }
        if (parent is ViewPager) {
            // child order is not page order: the current page is the one scrolled to
            return view.left - parent.paddingLeft == parent.scrollX
        }
        // Recursion moves up one level, so the pager tests apply to whichever ancestor is the
        // pager's direct child.
        return isInPagerCurrentChild(parent as View)
    }
}
