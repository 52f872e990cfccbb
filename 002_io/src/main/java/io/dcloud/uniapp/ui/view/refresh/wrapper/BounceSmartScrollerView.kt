/*
 * Wraps a UniScrollerView that already exists in a bounce and swipe layout, and binds it to its
 * Scrollable component when constructed. Gesture registration and lookup are passed straight to
 * the scroller.
 */
package io.dcloud.uniapp.ui.view.refresh.wrapper

import android.content.Context
import android.view.ViewGroup
import io.dcloud.uniapp.ui.component.Scrollable
import io.dcloud.uniapp.ui.gesture.GestureDispatcher
import io.dcloud.uniapp.ui.gesture.GestureObservable
import io.dcloud.uniapp.ui.view.refresh.core.BaseSmartSwipeLayout
import io.dcloud.uniapp.ui.view.scroller.UniScrollerView
import java.lang.ref.WeakReference

class BounceSmartScrollerView(context: Context, val scrollerView: UniScrollerView, scrollable: Scrollable, orientation: Int) : BaseSmartSwipeLayout<UniScrollerView>(context, orientation), GestureObservable {

    override var weakOverflowChildren: List<WeakReference<ViewGroup>>? = null

    init {
        init(context)
        // innerView is read only after init(context) has run in this constructor, and the scroller
        // is bound to its Scrollable before any other use.
        innerView.setScrollableView(scrollable)
    }

    override fun createInnerView(context: Context): UniScrollerView {
        // Returns the scroller passed in to the constructor, so no new view is created.
        return scrollerView
    }

    override fun registerGesture(gestureDispatcher: GestureDispatcher?) {
        innerView.registerGesture(gestureDispatcher)
    }

    override fun getGestureDispatcher(): GestureDispatcher {
        return innerView.gestureDispatcher
    }
}
