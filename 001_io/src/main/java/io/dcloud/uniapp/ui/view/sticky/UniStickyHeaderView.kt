/*
 * View that acts as a sticky header and holds the state a header manager reads and writes through
 * StickyHeader. That state covers pin and attach flags, top and translation offsets, push-up
 * header links, the section and the proxy container. While the header is attached as sticky, drags
 * and flings on it are replayed on originalScrollView so the content beneath keeps scrolling.
 * destroy tells the manager first and then drops every reference the header holds.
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

class UniStickyHeaderView(context: Context) :
  UniView(context), StickyHeader {


  /**
   * Defaults to the object's toString value until a caller assigns one.
   */
  var id = toString()

  var offsetTop = 0

  private var mAttachSticky: Boolean = false
  override fun isAttachSticky(): Boolean = mAttachSticky
  override fun setAttachSticky(attachSticky: Boolean) { mAttachSticky = attachSticky }

  private var mTranslation: Boolean = false
  override fun isTranslation(): Boolean = mTranslation
  override fun setTranslation(translation: Boolean) { mTranslation = translation }

  override fun getStickyView(): View = this

  private var mParentContainer: UniStickyProxyView? = null
  override fun getParentContainer(): UniStickyProxyView? = mParentContainer
  override fun setParentContainer(uniStickyProxyView: UniStickyProxyView?) { mParentContainer = uniStickyProxyView }

  var originalScrollView: ViewGroup? = null

  private var mStickyTop = 0
  override fun getStickyTop(): Int = mStickyTop
  override fun setStickyTop(top: Int) { mStickyTop = top }

  private var mStickyTranslationY = 0f
  override fun getStickyTranslationY(): Float = mStickyTranslationY
  override fun setStickyTranslationY(translationY: Float) { mStickyTranslationY = translationY }

  private var mStickyTranslationX = 0f
  override fun getStickyTranslationX(): Float = mStickyTranslationX
  override fun setStickyTranslationX(translationX: Float) { mStickyTranslationX = translationX }

  private var mExpectPushUpStickyHeader: StickyHeader? = null
  override fun getExpectPushUpStickyHeader(): StickyHeader? = mExpectPushUpStickyHeader
  override fun setExpectPushUpStickyHeader(stickyHeader: StickyHeader?) { mExpectPushUpStickyHeader = stickyHeader }
  private var mPushUpStickyHeader: StickyHeader? = null
  override fun getPushUpStickyHeader(): StickyHeader? = mPushUpStickyHeader
  override fun setPushUpStickyHeader(stickyHeader: StickyHeader?) { mPushUpStickyHeader = stickyHeader }

  private var headerManager: HeaderManager? = null
  override fun setHeaderManager(headerManager: HeaderManager?) { this.headerManager = headerManager }

  private var mStickySection: StickySection? = null
  override fun getStickySection(): StickySection? = mStickySection
  override fun setStickySection(stickySection: StickySection?) { mStickySection = stickySection }

  var sectionFirstHeader = false

  var sectionLastHeader = false

  /**
   * The header is pinned only when it is its section's lastStickyHeader, so a header with no
   * section is never pinned.
   */
  override fun isPinned(): Boolean {
      return this.stickySection?.lastStickyHeader == this
    }

  /**
   * A header in section index 3 gives -3 and one in index 0 gives 0, while a header with no
   * section gives 1.
   */
  val zIndex: Int
    get() {
      if (stickySection != null) {
        return -stickySection!!.index
      }
      return 1
    }

  private val gestureListener = GestureListener()
  private val gestureDetector = GestureDetector(context, gestureListener)


  /**
   * The detector sees every event whatever the children return, because or evaluates both sides,
   * and a detected gesture marks the event as handled.
   */
  override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
    return super.dispatchTouchEvent(ev).or(gestureDetector.onTouchEvent(ev))
  }

  private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

    override fun onScroll(
      e1: MotionEvent?,
      e2: MotionEvent,
      distanceX: Float,
      distanceY: Float
    ): Boolean {
      originalScrollView.let {
        // Scroll distances are passed unchanged to scrollBy, so dragging up by 20px scrolls the
        // content down its length by 20px.
        if (isAttachSticky && it != null) {
          it.scrollBy(distanceX.roundToInt(), distanceY.roundToInt())
        }
      }
      return super.onScroll(e1, e2, distanceX, distanceY)
    }

    override fun onFling(
      e1: MotionEvent?,
      e2: MotionEvent,
      velocityX: Float,
      velocityY: Float
    ): Boolean {
      originalScrollView.let {
        if (isAttachSticky && it != null) {
          // Velocities are negated before being passed on. A downward swipe of 1000 px/s becomes
          // -1000, which moves the recycler toward its start.
          if (it is UniRecyclerView) {
            it.fling(-velocityX.roundToInt(), -velocityY.roundToInt())
          } else if (it is UniScrollerView) {
            // The scroller gets only the vertical velocity, and other scroll view types get no
            // fling at all.
            it.flingVertically(-velocityY.roundToInt())
          }
        }
      }
      return super.onFling(e1, e2, velocityX, velocityY)
    }
  }

  fun destroy() {
    // The manager is notified while this reference still exists, because it is cleared on the next
    // line.
    headerManager?.onHeaderChanged(this)
    headerManager = null
    stickySection = null
    parentContainer = null
    originalScrollView = null
  }
}
