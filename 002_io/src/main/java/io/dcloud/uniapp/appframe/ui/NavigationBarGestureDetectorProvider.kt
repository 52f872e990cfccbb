/*
 * Creates, on each invoke, a new GestureDetector whose listener reports double taps to the given
 * navigation bar.
 */
package io.dcloud.uniapp.appframe.ui

import android.content.Context
import android.view.GestureDetector

// 延迟初始化手势检测器
internal class NavigationBarGestureDetectorProvider(
    private val context: Context,
    private val navigationBarView: NavigationBarView
) : () -> GestureDetector {
    override fun invoke(): GestureDetector {
        return GestureDetector(context, NavigationBarGestureListener(navigationBarView))
    }
}
