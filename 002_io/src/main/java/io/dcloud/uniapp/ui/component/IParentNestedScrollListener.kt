package io.dcloud.uniapp.ui.component

import android.view.View

/**
 * The nested-scroll callbacks a scrolling view hands to the component that owns it, so that the
 * component's element can take part of the scroll (nested-scroll-header/body).
 */
interface IParentNestedScrollListener {
    fun onStartNestedScroll(child: View, target: View, type: Int, nestedScrollAxes: Int): Boolean
    fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray, type: Int): Boolean
    fun onNestedFling(velocityY: Int): Boolean
    fun onStopNestedScroll(target: View, type: Int)
    fun dispatchNestedPreScroll(dx: Int, dy: Int, consumed: IntArray?, offsetInWindow: IntArray?, type: Int): Boolean
}
