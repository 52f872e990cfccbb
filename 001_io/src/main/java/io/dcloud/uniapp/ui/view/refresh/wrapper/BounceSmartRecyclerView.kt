/*
 * Uses a given RecyclerView as the inner view of the smart swipe layout and adds sticky-header
 * placement on top of it. Gesture registration and lookup are passed to the inner view, which must
 * also implement IRecyclerView. layoutView moves a header into the sticky header layout at given
 * offsets and then fires a global layout pass, so listeners added through addLayoutListener see
 * the new position.
 */
package io.dcloud.uniapp.ui.view.refresh.wrapper

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.RecyclerView
import io.dcloud.animation.LayoutObserver
import io.dcloud.transition.StickyHeader
import io.dcloud.uniapp.ui.gesture.GestureDispatcher
import io.dcloud.uniapp.ui.gesture.GestureObservable
import io.dcloud.uniapp.ui.view.list.IRecyclerView
import io.dcloud.uniapp.ui.view.refresh.core.BaseSmartSwipeLayout
import java.lang.ref.WeakReference

@SuppressLint("ViewConstructor")
class BounceSmartRecyclerView(
    context: Context,
    var id: String,
    val recyclerView: RecyclerView,
    orientation: Int,
) : BaseSmartSwipeLayout<RecyclerView>(context, orientation),
    GestureObservable, LayoutObserver {

    override var weakOverflowChildren: MutableList<WeakReference<ViewGroup>>? = null

    init {
        initView(context)
    }

    /**
     * Only true has an effect, which is to stop any running load; false leaves the state as it is.
     */
    fun setShouldSticky(shouldSticky: Boolean) {
        if (shouldSticky) {
            stopLoading()
        }
    }

    override fun createInnerView(context: Context): RecyclerView {
        return recyclerView
    }

    fun setScrollBarEnabled(enabled: Boolean) {
        if (isAttachSticky()) {
            innerView.isVerticalScrollBarEnabled = enabled
        } else {
            innerView.isHorizontalScrollBarEnabled = enabled
        }
    }

    /**
     * The cast throws ClassCastException unless the RecyclerView passed in implements
     * IRecyclerView.
     */
    override fun registerGesture(gesture: GestureDispatcher) {
        (innerView as IRecyclerView).registerGesture(gesture)
    }

    override fun getGestureDispatcher(): GestureDispatcher {
        return (innerView as IRecyclerView).getGestureDispatcher()
    }

    override fun layoutView(
        headerView: View?,
        stickyPosition: Int,
        width: Int,
        height: Int,
        x: Int,
        y: Int,
    ) {
        // A null header is ignored, and then no layout pass is fired. Width and height set the
        // size and translation alone sets the position. A StickyHeader is also marked attached and
        // gets the same offsets.
        headerView?.also {
            stickyHeaderLayout?.addView(it, ViewGroup.LayoutParams(width, height))
            it.translationY = y.toFloat()
            it.translationX = x.toFloat()
            if (it is StickyHeader) {
                (it as StickyHeader).also { header ->
                    header.setAttachSticky(true)
                    header.setStickyTranslationY(it.translationY)
                    header.setStickyTranslationX(it.translationX)
                }
            }
            // Runs the global layout listeners at once rather than waiting for the next real
            // layout pass.
            viewTreeObserver.dispatchOnGlobalLayout()
        }
    }

    override fun addLayoutListener(listener: ViewTreeObserver.OnGlobalLayoutListener) {
        viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    override fun removeLayoutListener(listener: ViewTreeObserver.OnGlobalLayoutListener) {
        viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }

    /**
     * Both views get the same padding so the sticky headers line up with the list content.
     */
    fun setContentPadding(left: Int, top: Int, right: Int, bottom: Int) {
        innerView.setPadding(left, top, right, bottom)
        stickyHeaderLayout?.setPadding(left, top, right, bottom)
    }

}
