/*
 * Wraps a RecyclerView that the list component has already built in a bounce and swipe layout,
 * instead of creating a new inner view. Gesture registration and lookup are passed on to the
 * RecyclerView, which must implement IRecyclerView. Sticky headers work through a separate header
 * layout: onViewLayout places views in it using translation, and setInnerPadding keeps its padding
 * the same as the list's. Global layout listeners are added on this view's tree observer, and each
 * placed header triggers them at once.
 */
package io.dcloud.uniapp.ui.view.refresh.wrapper

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.RecyclerView
import io.dcloud.transition.LayoutListener
import io.dcloud.transition.StickyHeader
import io.dcloud.uniapp.ui.gesture.GestureDispatcher
import io.dcloud.uniapp.ui.gesture.GestureObservable
import io.dcloud.uniapp.ui.view.list.IRecyclerView
import io.dcloud.uniapp.ui.view.refresh.core.BaseSmartSwipeLayout
import java.lang.ref.WeakReference

class BounceSmartRecyclerView(context: Context, id: String, val recyclerView: RecyclerView, orientation: Int)
    : BaseSmartSwipeLayout<RecyclerView>(context, orientation), GestureObservable, LayoutListener {

    /**
     * Java callers see the setter as setId(String), an overload next to View.setId(int).
     */
    @set:JvmName("setId")
    var componentId: String = id

    override var weakOverflowChildren: List<WeakReference<ViewGroup>>? = null

    init {
        // Runs in this class's init block, after recyclerView and componentId are already
        // assigned.
        init(context)
    }

    fun setShouldSticky(isOpen: Boolean) {
        // Passing false does nothing, so an existing sticky header layout is not removed.
        if (isOpen) {
            initStickyHeadersLayout()
        }
    }

    override fun createInnerView(context: Context): RecyclerView {
        // recycler view 是由列表组件构建的，不需要再重复创建
        return recyclerView
    }

    fun setScrollBarEnabled(enable: Boolean) {
        // Only the scroll bar on the bounce axis is changed; the other axis keeps its setting.
        if (isVertBounce) {
            innerView.isVerticalScrollBarEnabled = enable
        } else {
            innerView.isHorizontalScrollBarEnabled = enable
        }
    }

    override fun registerGesture(gestureDispatcher: GestureDispatcher?) {
        (innerView as IRecyclerView).registerGesture(gestureDispatcher)
    }

    override fun getGestureDispatcher(): GestureDispatcher {
        // The cast throws ClassCastException if the RecyclerView does not implement IRecyclerView.
        return (innerView as IRecyclerView).gestureDispatcher
    }

    /**
     * The view is sized to width by height and then positioned with translation instead of layout
     * offsets. For example, top=120 and left=0 give translationY 120 and translationX 0. If no
     * sticky header layout exists, the view is only translated and not added.
     */
    override fun onViewLayout(view: View?, position: Int, width: Int, height: Int, left: Int, top: Int) {
        if (view != null) {
            val headerLayout = getStickyHeaderLayout()
            headerLayout?.addView(view, ViewGroup.LayoutParams(width, height))
            view.translationY = top.toFloat()
            view.translationX = left.toFloat()
            if (view is StickyHeader) {
                view.setAttachSticky(true)
                // A StickyHeader stores its placed offsets as sticky offsets, so later sticky
                // positioning starts from them.
                view.setStickyTranslationY(view.getTranslationY())
                view.setStickyTranslationX(view.getTranslationX())
            }
            // Runs the global layout listeners right away, including those added through
            // addLayoutListener, without waiting for the next layout pass.
            viewTreeObserver.dispatchOnGlobalLayout()
        }
    }

    override fun addLayoutListener(listener: ViewTreeObserver.OnGlobalLayoutListener) {
        viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    override fun removeLayoutListener(listener: ViewTreeObserver.OnGlobalLayoutListener) {
        viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }

    fun setInnerPadding(left: Int, top: Int, right: Int, bottom: Int) {
        innerView.setPadding(left, top, right, bottom)
        val headerLayout = getStickyHeaderLayout()
        // Sticky headers get the same insets as the list, so they line up with its content.
        headerLayout?.setPadding(left, top, right, bottom)
    }
}
