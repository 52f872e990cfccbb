/*
 * Decides whether a shared-element view is really showing: it must be visible, not fully
 * transparent, at least partly on screen, and in the current page of every pager above it up to
 * the page's render container. The share key is also used as the Android transitionName.
 */
package io.dcloud.uniapp.ui.view

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import io.dcloud.uniapp.appframe.PageProxy

class ShareElementView(context: Context, val proxy: PageProxy) : UniView(context) {

    var easingFunction: String = "ease-out"
    var duration: Int = 300
    var lockAlpha: Boolean = false

    var shareKey: String? = ""
        set(value) {
            field = value
            // Copying the key into transitionName lets framework shared-element transitions match
            // this view by that key.
            transitionName = value
        }

    override fun setAlpha(alpha: Float) {
        // While lockAlpha is set, every alpha change, including those from animations, is dropped.
        if (lockAlpha) return
        super.setAlpha(alpha)
    }

    fun isShareVisible(): Boolean {
        // 1. 布局和透明度校验
        if (visibility != View.VISIBLE || alpha == 0f) {
            return false
        }

        // 2. 物理窗口可见性校验：检查 View 是否有部分进入了屏幕
        val rect = Rect()
        val isVisibleOnScreen = getGlobalVisibleRect(rect) && rect.width() > 0 && rect.height() > 0
        if (!isVisibleOnScreen) return false

        // 3. 层级激活性校验：检查父容器是否处于活跃状态（特别是针对 ViewPager）
        return isInActivePage(this)
    }

    fun isInActivePage(view: View): Boolean {
        // A detached view yields false, and so does a walk that runs out of parents before
        // reaching the render container.
        val parent = view.parent ?: return false
        return when (parent) {
            // 如果父容器直接就是 PageProxy 的渲染容器，说明已到顶层，认为未被隐藏
            proxy.getRenderContainerView() -> true

            // 处理 ViewPager2：只有当前 View 是子项当前位置的元素时才可见
            is ViewPager2 -> {
                val currentChild = parent.getChildAt(parent.currentItem)
                view == currentChild
            }

            // 处理 ViewPager1
            is ViewPager -> {
                // 子 View 顺序与页序号无关，按当前滚动位置判断所在页
                view.left - parent.paddingLeft == parent.scrollX
            }

            // ViewPager2 的页面挂在其内部 RecyclerView 下，按适配器位置比对当前页
            is RecyclerView -> {
                // Example: a page at adapter position 2 under a ViewPager2 whose currentItem is 2
                // is active. Any other RecyclerView is only one step in the upward walk.
                val pager = parent.parent
                if (pager is ViewPager2) parent.getChildAdapterPosition(view) == pager.currentItem
                else isInActivePage(parent)
            }

            // 递归向上查找：只要中间层级有任何一层被判定为“非活跃页”，直接返回 false
            else -> isInActivePage(parent as View)
        }
    }
}
