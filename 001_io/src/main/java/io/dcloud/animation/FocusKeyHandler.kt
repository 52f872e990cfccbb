package io.dcloud.animation

import android.graphics.Rect
import android.view.FocusFinder
import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Key focus in a list (TV remote, keyboard): the focused item is drawn last and scrolled into the
 * middle, directional keys move to the next item in that direction (scrolling when it is not laid
 * out yet), and the focused position survives data changes.
 */
class FocusKeyHandler(private val recyclerView: RecyclerView) {
    private var focusedPosition = RecyclerView.NO_POSITION
    private var lastDirection = View.FOCUS_DOWN

    /** Remembers the direction of the last arrow key. */
    fun onKeyDown(keyCode: Int) {
        lastDirection = when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
            KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
            else -> lastDirection
        }
    }

    fun onRequestChildFocus(child: View, focused: View) {
        focusedPosition = recyclerView.getChildAdapterPosition(child)
        // The focused child moves to the end of the drawing order.
        recyclerView.invalidate()
    }

    /** Scrolls the focused child to the middle of the list. */
    fun requestChildRectangleOnScreen(child: View, rect: Rect, immediate: Boolean): Boolean {
        val dx = if (recyclerView.layoutManager?.canScrollHorizontally() == true)
            child.left + rect.left + rect.width() / 2 - recyclerView.width / 2 else 0
        val dy = if (recyclerView.layoutManager?.canScrollVertically() == true)
            child.top + rect.top + rect.height() / 2 - recyclerView.height / 2 else 0
        if (dx == 0 && dy == 0) return false
        if (immediate) recyclerView.scrollBy(dx, dy) else recyclerView.smoothScrollBy(dx, dy)
        return true
    }

    /** Draws the focused child after all the others, so its focus effect is on top. */
    fun getChildDrawingOrder(childCount: Int, i: Int): Int {
        val focused = recyclerView.focusedChild ?: return i
        val index = recyclerView.indexOfChild(focused)
        if (index < 0) return i
        return when {
            i == childCount - 1 -> index
            i >= index -> i + 1
            else -> i
        }
    }

    /**
     * The next focusable view in [direction] inside the list; when none is laid out yet, the list
     * scrolls one step that way and the current view keeps the focus. Null leaves the search to
     * the parent (the list's edge).
     */
    fun focusSearch(focused: View, direction: Int): View? {
        val next = FocusFinder.getInstance().findNextFocus(recyclerView, focused, direction)
        if (next != null) return next
        val lm = recyclerView.layoutManager ?: return null
        val step = when (direction) {
            View.FOCUS_DOWN, View.FOCUS_RIGHT -> 1
            View.FOCUS_UP, View.FOCUS_LEFT -> -1
            else -> return null
        }
        val vertical = direction == View.FOCUS_DOWN || direction == View.FOCUS_UP
        val canScroll = if (vertical) lm.canScrollVertically() && recyclerView.canScrollVertically(step)
        else lm.canScrollHorizontally() && recyclerView.canScrollHorizontally(step)
        if (!canScroll) return null
        val amount = step * (if (vertical) focused.height else focused.width)
        if (vertical) recyclerView.scrollBy(0, amount) else recyclerView.scrollBy(amount, 0)
        return focused
    }

    /** Gives the focus back to the remembered position once the new data is laid out. */
    fun onDataChanged() {
        val position = focusedPosition
        if (position == RecyclerView.NO_POSITION) return
        recyclerView.post {
            val count = recyclerView.adapter?.itemCount ?: 0
            if (count == 0) return@post
            val target = position.coerceAtMost(count - 1)
            recyclerView.findViewHolderForAdapterPosition(target)?.itemView?.requestFocus(lastDirection)
                ?: recyclerView.scrollToPosition(target)
        }
    }
}
