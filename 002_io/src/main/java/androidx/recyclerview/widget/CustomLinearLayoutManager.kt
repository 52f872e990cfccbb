package androidx.recyclerview.widget

import android.content.Context

/**
 * A LinearLayoutManager whose scrolling can be switched off (scroll-enabled of list-view): while
 * disabled it reports that it can't scroll on either axis.
 */
open class CustomLinearLayoutManager(context: Context, private var scrollEnabled: Boolean = true) :
    LinearLayoutManager(context) {

    fun setScrollEnabled(enabled: Boolean) {
        scrollEnabled = enabled
    }

    override fun canScrollVertically(): Boolean {
        return scrollEnabled && super.canScrollVertically()
    }

    override fun canScrollHorizontally(): Boolean {
        return scrollEnabled && super.canScrollHorizontally()
    }
}
