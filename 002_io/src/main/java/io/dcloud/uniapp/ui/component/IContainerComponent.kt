package io.dcloud.uniapp.ui.component

import android.view.View
import android.view.ViewGroup

/** A component holding child components, whose host views it adds to its own host view. */
interface IContainerComponent : IComponent {
    fun createChildViewAt(child: IComponent?)
    fun getChildLayoutParams(child: IComponent, childView: View, x: Int, y: Int, layoutWidth: Int, layoutHeight: Int): ViewGroup.LayoutParams?
    fun addSubView(child: View, index: Int)
    fun removeSubView(child: View)
    fun getChildren(): List<IComponent>
    fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean)
}
