/*
 * Turns a double tap on the navigation bar into a call to every callback in its
 * mDoubleClickCallbacks list.
 */
package io.dcloud.uniapp.appframe.ui

import android.view.GestureDetector
import android.view.MotionEvent

// 手势监听器（双击检测）
internal class NavigationBarGestureListener(
    private val navigationBarView: NavigationBarView
) : GestureDetector.SimpleOnGestureListener() {

    override fun onDoubleTap(e: MotionEvent): Boolean {
        // A null list is skipped, but the tap is still reported as consumed.
        navigationBarView.mDoubleClickCallbacks?.forEach { it.invoke() }
        return true
    }
}
