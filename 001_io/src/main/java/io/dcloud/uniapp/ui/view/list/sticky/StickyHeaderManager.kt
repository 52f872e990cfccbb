/*
 * Pins list item headers while a vertical list scrolls. onScrolled walks adapter positions, and
 * handleStickyItem computes the offset at which each header should stack. attachStickyAt pins a
 * header by moving its view out of the in-list container into headerHost at that offset.
 * onHeaderChanged unpins a header by putting the view back into its container. The ordered
 * stickyHeaders list is the pinned stack, with the last entry lowest. When a new section's header
 * reaches a pinned header of a section marked pushPinnedHeader, updatePushUpHeader and
 * translateSection shift that section's pinned views up, and resetSectionTranslation restores
 * them. The layout listener stays registered while anything is pinned.
 */
package io.dcloud.uniapp.ui.view.list.sticky

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import androidx.recyclerview.widget.RecyclerView

import io.dcloud.transition.HeaderManager
import io.dcloud.animation.LayoutObserver
import io.dcloud.transition.StickyHeader
import io.dcloud.transition.StickyHeaderProvider
import io.dcloud.animation.ViewHolderFinder
import io.dcloud.uniapp.ui.view.list.UniRecyclerView
import io.dcloud.uniapp.ui.view.sticky.UniStickyProxyView

import kotlin.math.roundToInt

class StickyHeaderManager(
  private val recyclerView: UniRecyclerView,
  private val stickyItemsProvider: StickyHeaderProvider, private val headerHost: LayoutObserver
) : RecyclerView.OnScrollListener(), ViewTreeObserver.OnGlobalLayoutListener, HeaderManager {

  private val tag: String = "StickyHeaderManager"
  private val viewHolderFinder: ViewHolderFinder = ViewHolderFinder(recyclerView)
  /**
   * Pinned headers in attach order; the last entry is the lowest and sets where the next header
   * stacks.
   */
  private val stickyHeaders = mutableListOf<StickyHeader>()
  /**
   * View most recently pinned or unpinned; attachStickyAt hides it and onGlobalLayout shows it
   * again after the host lays it out.
   */
  private var currentStickyView: View? = null
  /**
   * Last visible position from the previous scroll callback, used to see how many positions the
   * end of the list moved back.
   */
  private var lastChildPosition = 0

  override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
    val firstChildPosition = this.recyclerView.getFirstChildPosition()
    val lastChildPosition = this.recyclerView.getLashChildPosition()
    // Positive when the last visible position dropped, i.e. the list moved backward past item
    // boundaries.
    val move = this.lastChildPosition - lastChildPosition
    this.lastChildPosition = lastChildPosition

    val orientation: Int = this.recyclerView.getOrientation()
    if (orientation == RecyclerView.VERTICAL) {
      if (dy > 0) {
        // On forward scroll, every position before the last visible one is checked so headers
        // above the viewport still get pinned.
        for (i in 0..<lastChildPosition) {
          handleStickyItem(i, firstChildPosition, dx, dy)
        }
      } else {//向上滚动时如果刚进入一个新的区域，需要检测上一区域是否需要下沉
        if (move > 0 && lastChildPosition <= (lastChildPosition + move)) {
          // Walks from the old last position down to the new one; for example, 12 to 10 visits 12,
          // 11 and 10. Each pinned header there is unpinned, with any push-up it caused undone
          // first.
          var i = lastChildPosition + move
          while (true) {
            val stickyItem =
              if (stickyItemsProvider.hasStickyHeader(i)) stickyItemsProvider.getStickyHeader(
                i
              ) else null
            if (stickyItem != null && stickyItem.isAttachSticky) {
              val pushUpHeader = stickyItem.pushUpStickyHeader
              if (pushUpHeader != null) {
                resetSectionTranslation(pushUpHeader)
                stickyItem.pushUpStickyHeader = null
              }
              onHeaderChanged(stickyItem)
            }
            if (i != lastChildPosition) {
              i--
              continue
            }
            break
          }
        }
        // Reverse order on backward scroll lets lower headers unpin before the ones above them are
        // checked.
        for (i in lastChildPosition downTo 0) {
          handleStickyItem(i, firstChildPosition, dx, dy)
        }
      }
    }
  }


  /**
   * Does nothing for a header that is not pinned. Otherwise it clears the pinned state and zeroes
   * the view's translation, then moves the view back into its in-list container; the layout
   * listener is dropped once the stack is empty.
   */
  override fun onHeaderChanged(stickyHeader: StickyHeader) {
    if (!stickyHeaders.isEmpty() && stickyHeaders.contains(stickyHeader)) {
      stickyHeaders.remove(stickyHeader)
      stickyHeader.setHeaderManager(null)
      currentStickyView = stickyHeader.stickyView
      stickyHeader.stickyTop = 0
      stickyHeader.setTranslation(false)
      stickyHeader.setAttachSticky(false)
      detachView(currentStickyView)
      currentStickyView?.translationY = 0.0f

      currentStickyView?.translationX = 0.0f
      attachToContainer(stickyHeader)
      if (stickyHeaders.isEmpty()) {
        headerHost.removeLayoutListener(this)
      }
    }
  }


  /**
   * Shows the last handled view only after layout, so it is not seen at a stale position between
   * detach and layoutView.
   */
  override fun onGlobalLayout() {
    currentStickyView?.let { stickyView ->
      stickyView.visibility = View.VISIBLE
      return
    }
  }

  /**
   * Unpins everything at once; the views are detached from the host but, unlike onHeaderChanged,
   * not put back into their containers.
   */
  fun clearStickyHeaders() {
    for (stickyHeader in stickyHeaders) {
      stickyHeader.setAttachSticky(false)
      stickyHeader.setHeaderManager(null)
      detachView(stickyHeader.stickyView)
    }
    stickyHeaders.clear()
    headerHost.removeLayoutListener(this)
  }

  /**
   * Only positions with a header that has a parent container are handled.
   * containerView.hasChildren() tells whether the header view is still inside the list (not
   * pinned).
   */
  fun handleStickyItem(i: Int, firstChildPosition: Int, dx: Int, dy: Int) {
    val parentContainerTop: Float
    val willAttachStickyHeader: Int
    val containerView: UniStickyProxyView?
    val nowAttachStickyHeader: StickyHeader?
    if (stickyItemsProvider.hasStickyHeader(i)) {
      nowAttachStickyHeader = stickyItemsProvider.getStickyHeader(i)
      containerView = nowAttachStickyHeader?.getParentContainer()
      if (nowAttachStickyHeader != null && containerView != null) {
        parentContainerTop = containerView.getTopForParent()
        // The stacking offset: normally the bottom of the lowest pinned header, e.g. translationY
        // 0 plus height 40 gives 40. If that header belongs to a push-up section, this header is
        // marked to push it and stacks under its own section instead.
        willAttachStickyHeader =
          if (containerView.hasChildren() && dy >= 0) { //滑动中 && 容器内已经有吸附item
            var lastAttachHeader: StickyHeader? = getLastStickyHeader()
            if (lastAttachHeader != null && nowAttachStickyHeader != lastAttachHeader) {
              if (nowAttachStickyHeader.stickySection != lastAttachHeader.stickySection && lastAttachHeader.stickySection != null && lastAttachHeader.stickySection!!
                  .pushPinnedHeader && lastAttachHeader.isPinned
              ) {
                nowAttachStickyHeader.expectPushUpStickyHeader = lastAttachHeader
                lastAttachHeader = findOtherHeaderInSection(nowAttachStickyHeader)
                if (lastAttachHeader != null) {
                  lastAttachHeader.stickyView.translationY.roundToInt() + lastAttachHeader.stickyView.height
                } else {
                  0
                }
              } else {
                lastAttachHeader.stickyView.translationY.roundToInt() + lastAttachHeader.stickyView.height
              }
            } else {
              0
            }
          } else if (!containerView.hasChildren() && dy < 0) { //滑动中 && 容器内已经不包含任何吸顶item 需要检测高度控制item移除
            // A pinned header scrolling back uses its own pinned offset, so it unpins once its
            // container moves below that line.
            nowAttachStickyHeader.stickyView.translationY.roundToInt()
          } else {
            0
          }
        //处理下推的section
        updatePushUpHeader(nowAttachStickyHeader, parentContainerTop.roundToInt(), dx, dy)

        //处理吸顶逻辑
        if (i < firstChildPosition && containerView.hasChildren()) {
          // A header above the first visible item is pinned right away if it is still in the list.
          attachStickyAt(i, willAttachStickyHeader)
        } else if (dy >= 0 && parentContainerTop <= willAttachStickyHeader && containerView.hasChildren()) { //向上滑动
          attachStickyAt(i, willAttachStickyHeader)
        } else if (dy < 0 && !nowAttachStickyHeader.isTranslation && parentContainerTop > willAttachStickyHeader && !containerView.hasChildren() && containerView.parent != null) { //向下滑动
          onHeaderChanged(nowAttachStickyHeader)
        }
      }
    }
  }

  /**
   * Takes the item's first child as the header view and pins it. The main-axis offset is the
   * stacking offset, and the cross-axis offset is the item's margin. A view that is not a
   * StickyHeader is laid out at index 0 but not added to the stack.
   */
  fun attachStickyAt(newStickyPosition: Int, lastStickyOffsetTop: Int) {
    val itemView: RecyclerView.ViewHolder?
    itemView = if (newStickyPosition >= 0) {
      viewHolderFinder.findViewHolder(newStickyPosition)
    } else null
    if (itemView != null) {
      val originStickyView: View? = (itemView.itemView as ViewGroup).getChildAt(0)
      currentStickyView = originStickyView
      detachView(originStickyView)
      currentStickyView?.visibility = View.INVISIBLE
      val layoutParams: ViewGroup.LayoutParams? = itemView.itemView.layoutParams
      val layoutParams1: ViewGroup.LayoutParams? = layoutParams
      val width = layoutParams!!.width
      val height = layoutParams.height
      var offsetX = 0
      var offsetY = 0
      if (recyclerView.getOrientation() == RecyclerView.VERTICAL) {
        offsetY = lastStickyOffsetTop
        offsetX = if (layoutParams1 is ViewGroup.MarginLayoutParams) {
          layoutParams1.leftMargin
        } else {
          0
        }
      } else {
        offsetX = lastStickyOffsetTop
        offsetY = if (layoutParams1 is ViewGroup.MarginLayoutParams) {
          layoutParams1.topMargin
        } else {
          0
        }
      }

      var stickyIndex = 0
      headerHost.addLayoutListener(this)
      if (currentStickyView is StickyHeader) {
        val stickyHeader = currentStickyView as StickyHeader
        stickyHeader.setHeaderManager(this)
        stickyHeaders.add(stickyHeader)
        stickyIndex = stickyHeaders.size - 1
        stickyHeader.stickyTop = offsetY
      }

      headerHost.layoutView(
        currentStickyView,
        stickyIndex,
        width, height, offsetX, offsetY
      )
    }
  }

  /**
   * No-op for a null view or one without a ViewGroup parent.
   */
  fun detachView(view: View?) {
    val parent = view?.parent
    if (parent is ViewGroup) {
      parent.removeView(view)
    }
  }

  /**
   * Reattaches with the list's overflow layout params; nothing happens if the header has no
   * container.
   */
  fun attachToContainer(item: StickyHeader) {
    val parentContainer: UniStickyProxyView? = item.getParentContainer()
    parentContainer?.attachContent(
      item.stickyView, recyclerView.createOverflowLayoutParams()
    )
  }

  /**
   * Searches from the lowest pinned header upward; two null sections count as the same section.
   */
  fun findOtherHeaderInSection(header: StickyHeader): StickyHeader? {
    for (i in stickyHeaders.indices.reversed()) {
      val stickyHeader = stickyHeaders[i]
      if ((header != stickyHeader) && (header.stickySection == stickyHeader.stickySection)) {
        return stickyHeader
      }
    }
    return null
  }

  fun getLastStickyHeader(): StickyHeader? {
    if (!stickyHeaders.isEmpty()) {
      return stickyHeaders[stickyHeaders.size - 1]
    }
    return null
  }

  /**
   * targetTop is the bottom edge of the header being pushed, and the translation equals top minus
   * that header's height. For example, stickyTop 0, height 40 and top 30 give a target of 40 and
   * -10, so it moves up 10. Only the header that set pushUpStickyHeader may later move or reset
   * it.
   */
  fun updatePushUpHeader(
    stickyHeaderView: StickyHeader, top: Int, dx: Int, dy: Int
  ) {
    val expectHeader = stickyHeaderView.getExpectPushUpStickyHeader()
    if (expectHeader != null) {
      val targetTop: Int = expectHeader.stickyTop + expectHeader.stickyView.height
      val translationY: Float = (expectHeader.stickyTop + top - targetTop).toFloat()
      if (dy > 0 && top < targetTop) { //下推
        if (!stickyHeaderView.isAttachSticky) {//header暂时未锁定
          stickyHeaderView.pushUpStickyHeader = expectHeader
          translateSection(expectHeader, dx, translationY, true)
        } else if (stickyHeaderView.pushUpStickyHeader == expectHeader) {
          translateSection(expectHeader, dx, translationY, true)
        }
      } else if (top < targetTop && top >= stickyHeaderView.stickyTop) {
        stickyHeaderView.pushUpStickyHeader = expectHeader
        translateSection(expectHeader, dx, translationY, false)
      } else if (dy < 0 && top > targetTop) { //重置所有滑动位置
        // Already at its resting translation, so there is nothing to reset.
        if (expectHeader.stickyView.translationY == expectHeader.stickyTranslationY) {
          return
        }
        if (!expectHeader.isTranslation || stickyHeaderView.pushUpStickyHeader != expectHeader) {
          return
        }
        resetSectionTranslation(expectHeader)
        stickyHeaderView.pushUpStickyHeader = null
      }
    }
  }

  /**
   * Walks from the header up the stack to index 0, restoring every header of the same section to
   * its stored translation. A header not in the stack gives index -1 and nothing changes.
   */
  fun resetSectionTranslation(stickyHeader: StickyHeader) {
    var i: Int = stickyHeaders.indexOf(stickyHeader)
    while (i > -1) {
      val header = stickyHeaders[i]
      if (header == stickyHeader || header.stickySection == stickyHeader.stickySection) {
        header.setTranslation(false)
        header.stickyView.translationY = header.stickyTranslationY
        header.stickyView.translationX = header.stickyTranslationX
        if (header.stickyView.visibility != View.VISIBLE) {
          header.stickyView.visibility = View.VISIBLE
        }
      }
      i--
    }
  }

  /**
   * Computes one delta from the header's current and target translationY. It applies that delta to
   * the header and to every same-section header above it in the stack, so the section moves as a
   * block. This applies only to vertical lists and only while the header is pinned.
   */
  fun translateSection(
    header: StickyHeader, translationX: Int, translationY: Float, isPushUp: Boolean
  ) {
    if (header.isAttachSticky) {
      var start = stickyHeaders.indexOf(header)
      val offsetY = header.stickyView.translationY - translationY
      while (start > -1) {
        val currentHeader: StickyHeader = stickyHeaders.get(start)
        if (recyclerView.getOrientation() == RecyclerView.VERTICAL && (currentHeader == header || currentHeader.stickySection == header.stickySection)) {
          currentHeader.setTranslation(true)
          currentHeader.stickyView.translationY -= offsetY
        }
        start--
      }
    }
  }
}
