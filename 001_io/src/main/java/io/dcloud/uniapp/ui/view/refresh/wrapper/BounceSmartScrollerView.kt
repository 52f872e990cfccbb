/*
 * Uses a given UniScrollerView as the inner view of the smart swipe layout, gives it the
 * Scrollable it serves, and forwards gesture registration and lookup straight to it.
 */
package io.dcloud.uniapp.ui.view.refresh.wrapper

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import io.dcloud.uniapp.ui.component.Scrollable
import io.dcloud.uniapp.ui.gesture.GestureDispatcher
import io.dcloud.uniapp.ui.gesture.GestureObservable
import io.dcloud.uniapp.ui.view.refresh.core.BaseSmartSwipeLayout
import io.dcloud.uniapp.ui.view.scroller.UniScrollerView
import java.lang.ref.WeakReference

@SuppressLint("ViewConstructor")
class BounceSmartScrollerView(
    context: Context,
    val scrollerView: UniScrollerView,
    scrollable: Scrollable,
    orientation: Int,
) : BaseSmartSwipeLayout<UniScrollerView>(context, orientation),
    GestureObservable {


    override var weakOverflowChildren: MutableList<WeakReference<ViewGroup>>? = null

    init {
        // initView runs before setScrollableView because the latter is reached through innerView,
        // whose getter needs mInnerView to be set already.
        initView(context)
        innerView.setScrollableView(scrollable)
    }

    override fun createInnerView(context: Context): UniScrollerView {
        return scrollerView
    }

    override fun registerGesture(gesture: GestureDispatcher) {
        innerView.registerGesture(gesture)
    }

    override fun getGestureDispatcher(): GestureDispatcher? {
        return innerView.getGestureDispatcher()
    }

}
