/*
 * A sticky header view whose pin state, offsets and section links are fields read and written by
 * the transition package's header manager. While isAttachSticky is set, scroll and fling gestures
 * made on the header are passed on to originalScrollView, so the content underneath moves as if it
 * had been touched directly. dispatchTouchEvent gives every event both to normal dispatch and to
 * the gesture detector. destroy notifies the manager and then drops all of the header's links.
 */
package io.dcloud.uniapp.ui.view.sticky

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import io.dcloud.transition.HeaderManager
import io.dcloud.transition.StickyHeader
import io.dcloud.transition.StickySection
import io.dcloud.uniapp.ui.view.UniView
import io.dcloud.uniapp.ui.view.list.UniRecyclerView
import io.dcloud.uniapp.ui.view.scroller.UniScrollerView
import kotlin.math.roundToInt

class UniStickyHeaderView(context: Context) : UniView(context), StickyHeader {

    
    override var isAttachSticky: Boolean = false
    
    override var isTranslation: Boolean = false

    /**
     * Defaults to the instance's own toString, so each header starts with a distinct string.
     */
    var id: String = this.toString()

    var offsetTop: Int = 0

    override var stickyView: View = this
    
    override var parentContainer: UniStickyProxyView? = null
    var originalScrollView: ViewGroup? = null
    
    override var stickyTop: Int = 0
    
    override var stickyTranslationY: Float = 0f
    
    override var stickyTranslationX: Float = 0f
    
    override var expectPushUpStickyHeader: StickyHeader? = null
    
    override var pushUpStickyHeader: StickyHeader? = null
    
    override var headerManager: HeaderManager? = null
    
    override var stickySection: StickySection? = null

    var sectionFirstHeader: Boolean = false
    /**
     * A header counts as pinned only while it is the last sticky header of its section.
     */
    override val isPinned: Boolean
        get() = stickySection?.lastStickyHeader == this

    var sectionLastHeader: Boolean = false

    /**
     * Section index 3 gives -3; a header without a section gets 1.
     */
    val zIndex: Int
        get() = stickySection?.index?.unaryMinus() ?: 1

    inner class ScrollFlingListener : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(
            e1: MotionEvent?,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            // GestureDetector gives distances as previous minus current position, which matches
            // the direction scrollBy expects.
            if (isAttachSticky) {
                originalScrollView?.scrollBy(distanceX.roundToInt(), distanceY.roundToInt())
            }
            return super.onScroll(e1, e2, distanceX, distanceY)
        }

        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            if (isAttachSticky) {
                originalScrollView?.let { parent ->
                    if (parent is UniRecyclerView) {
                        parent.fling(-velocityX.roundToInt(), -velocityY.roundToInt())
                    } else if (parent is UniScrollerView) {
                        parent.flingVertically(-velocityY.roundToInt())
                    }
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY)
        }
    }

    private val gestureListener = ScrollFlingListener()


    private val gestureDetector = GestureDetector(context, gestureListener)


    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The non-short-circuit `or` makes sure the detector sees every event even when normal
        // dispatch has already handled it.
        return super.dispatchTouchEvent(ev) or gestureDetector.onTouchEvent(ev)
    }

    fun destroy() {
        // The manager is told about the change while the header's section and container links are
        // still set.
        headerManager?.onHeaderChanged(this)
        headerManager = null
        stickySection = null
        parentContainer = null
        originalScrollView = null
    }
}
