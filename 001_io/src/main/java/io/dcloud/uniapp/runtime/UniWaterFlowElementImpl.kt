/*
 * Lays out flow-item children as a masonry waterfall. Attribute changes store the padding, column
 * count and gaps, and raise gridUpdate. Before each layout, the last flow item becomes a
 * full-width footer if its slot is load-more, and the grid settings are pushed once per change.
 * After layout, each flow item is placed in the shortest column (span), with its start, end,
 * column and offset recorded. The resulting scroll height is reported to the WaterFlowComponent.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.ui.component.waterflow.WaterFlowComponent
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.UTSArray
import kotlin.math.roundToInt

/**
 * WaterFlowElement
 * 基于 FlexNode 的网格布局实现瀑布流
 */
class UniWaterFlowElementImpl(data: INodeData, pageNode: PageNode) : UniListViewElementImpl(data, pageNode), UniWaterFlowElement {
  val TAG: String = "UniWaterFlowElement"

  // 初始化边界
  var padding: FloatArray = floatArrayOf(0f, 0f, 0f, 0f) //top right bottom left

  /**
   * Stays positive because setAttrProp ignores values of zero or less; the span lookups read
   * indices 0 until this count.
   */
  var crossAxisCount: Int = 2
  var mainAxisGap: Float = 0.0f
  var crossAxisGap: Float = 0.0f
  var footerItem: UniFlowItemElementImpl? = null

  /**
   * Pixel forms of the gaps, used for grid setup and span placement.
   */
  var mainAxisGapPx: Float = 0.0f
  var crossAxisGapPx: Float = 0.0f

  /**
   * Content height: the end of the tallest column plus the bottom padding.
   */
  var waterFlowVerticalScrollRange: Int = 0

  /**
   * 是否是 瀑布流布局 默认 初始化（瀑布流布局）
   */
  var gridViewType: String = "masonry"

  /**
   * Starts true, so the first layoutBefore configures the grid; each relevant attribute change
   * sets it again.
   */
  private var gridUpdate = true

  /**
   * 查找最后一个 FlowItem 节点，若其 slot 为 load-more 则作为通栏的 footer
   */
  private fun checkLoadMore() {
    // Walks backward, but breaks at the first flow item found, so only the last flow item can
    // become the footer.
    for (i in this.children.lastIndex downTo 0) {
      val item = this.children[i]

      /**
       * 只处理 FlowItem 节点
       */
      if (item is UniFlowItemElementImpl) {
        val isLoadMore = item.getAttribute("slot") == "load-more"
        // If the last flow item is already the footer, nothing changes.
        if (this.footerItem != item) {
          // 还原之前的 footer
          if (this.footerItem != null) {
            // The previous footer returns to normal single-column grid layout.
            this.footerItem!!.isFullSpan = false
            if (!this.footerItem!!.isGridItemLayout()) {
              this.footerItem!!.setGridItemLayout(true)
            }
            this.footerItem = null
          }
          if (isLoadMore) {
            this.footerItem = item
            item.isFullSpan = isLoadMore
            if (this.footerItem!!.isGridItemLayout()) {
              item.setGridItemLayout(false)
              return
            }
          }
        }
        break
      }
    }
  }

  /**
   * One column; endLine is the pixel position where its lowest item ends.
   */
  class Span(var index: Int) {
    var endLine = 0
  }


  // Span 就是一个存储 元素位置坐标的 数据源
  private val spans = mutableListOf<Span>()

  // 只处理 MaSonry 布局
  private fun layoutSpanAssignments() {
    if (!this.hasUpdates() || this.gridViewType != "masonry") {
      return
    }
    reSetSpans(this.crossAxisCount)
    var children = this.getChildCount()
    // 仅统计 FlowItem 节点的序号
    var itemPosition = 0

    // 每个元素放入当前最短的列
    for (index in 0 until children) {
      val itemElement = this.getChildAt(index)
      if (itemElement is UniFlowItemElementImpl) {
        var spanHeight = 0
        // Full-span items go below the tallest column, and others go into the shortest. Ties pick
        // the lower column index because the comparisons are strict.
        val nextSpan = if (itemElement.isFullSpan) getMaxHeightSpan() else getNextSpan()
        val preLayoutAt = nextSpan.endLine
        // The first crossAxisCount flow items start after the top padding, and later ones after
        // the main-axis gap. With 2 columns, top padding 10 and gap 8: item0 spans 10–110 in
        // column 0, item1 spans 10–60 in column 1, and item2 goes to column 1 starting at 68.
        val extend = if (itemPosition >= this.crossAxisCount) {
          this.mainAxisGapPx.toInt()
        } else {
          this.padding[0].toInt()
        }
        val start = preLayoutAt + extend
        itemElement.cachedStart = start
        // An unmeasured item (NaN height) occupies zero height.
        if (!itemElement.getLayoutHeight().isNaN()) {
          spanHeight = itemElement.getLayoutHeight().roundToInt()
          nextSpan.endLine = itemElement.cachedStart + spanHeight
        } else {
          nextSpan.endLine = itemElement.cachedStart
        }
        itemElement.cachedEnd = nextSpan.endLine
        // After a full-span item, every column ends at its bottom, so the next items start below
        // it.
        if (itemElement.isFullSpan) for (s in spans) s.endLine = nextSpan.endLine
        itemElement.position = itemPosition
        itemElement.spanIndex = nextSpan.index
        itemElement.offset = if (itemPosition >= this.crossAxisCount) {
          this.mainAxisGapPx.toInt()
        } else {
          this.padding[0].toInt()
        }
        itemPosition++
      }
    }
    // Columns ending at 110 and 120 with bottom padding 10 give 130.
    this.waterFlowVerticalScrollRange = getMaxHeightSpan().endLine + this.padding[2].toInt()
    (this.component as? WaterFlowComponent)?.updateWaterFlowVerticalScrollRange()
  }

  private fun getMaxHeightSpan(): Span {
    // When every column ends at 0, column 0 is returned.
    var returnSpan = spans[0]
    var max = 0
    for (i in 0 until this.crossAxisCount) {
      val span = spans[i]
      if (span.endLine > max) {
        max = span.endLine
        returnSpan = span
      }
    }
    return returnSpan
  }

  private fun getNextSpan(): Span {
    var returnSpan = spans[0]
    var min = Int.MAX_VALUE
    for (i in 0 until this.crossAxisCount) {
      val span = spans[i]
      if (span.endLine < min) {
        min = span.endLine
        returnSpan = span
      }
    }
    return returnSpan
  }

  /**
   * 重设 spans
   */
  private fun reSetSpans(count: Int) {
    // The spans are rebuilt on each pass, so a changed column count takes effect.
    this.spans.clear()
    for (i in 0 until count) {
      spans.add(Span(i))
    }
  }

  override fun checkChildrenTag(name: String): Boolean {
    return when (name) {
      "flow-item", "list-item", "comment" -> true
      else -> false
    }
  }

  override fun checkChildrenSlot(aChild: UniElement) {
    var slotName = aChild.getAttribute("slot")
    // A refresher child is taken out of the grid, pinned as absolute with its position locked, and
    // made lazy.
    if (slotName == "refresher") {
      if (aChild is UniElementImpl) {
        aChild.setPosition("absolute")
        aChild.setGridItemLayout(false)
        aChild.lockStyle["position"] = "absolute"
        aChild.setLazy(true)
      }
    }
  }

  /**
   * 属性变化
   * @params tag["padding"]=[10,10,10,10]
   * @params tag["crossAxisCount"]==2 设置多列布局
   * @params tag["mainAxisGap"] 行间隙
   * @params tag["crossAxisGap"] 列间隙
   */
  override fun setAttrProp(
    key: String, value: Any?, componentProps: MutableMap<String, Any?>?
  ): Boolean {
    when (key) {
      "direction" -> {
        return true
      }

      "type" -> {
        return true
      }

      "padding" -> {
        // Expects four numbers in top, right, bottom, left order and converts each to px. A
        // non-array value is ignored but still reported as handled.
        val paddings = (value as? UTSArray<Any?>)
        if (paddings != null) {
          this.padding[0] = UniUtil.value2px(paddings[0] as Number)
          this.padding[1] = UniUtil.value2px(paddings[1] as Number)
          this.padding[2] = UniUtil.value2px(paddings[2] as Number)
          this.padding[3] = UniUtil.value2px(paddings[3] as Number)
          this.gridUpdate = true
          componentProps?.set(key, this.padding)
          this.markUpdated()
        }
        return true
      }

      "crossAxisCount" -> {
        val crossAxisCount = UniUtil.getInt(value, this.crossAxisCount)
        // Non-positive counts keep the previous count.
        if (crossAxisCount <= 0) {
          return true
        }
        if (crossAxisCount != this.crossAxisCount) {
          this.crossAxisCount = crossAxisCount
          this.gridUpdate = true
          componentProps?.set(key, value)
          this.markUpdated()
        }
        return true
      }

      "mainAxisGap" -> {
        val mainAxisGap = UniUtil.getFloat(value, this.mainAxisGap)
        // A change is detected on the raw value, while the stored and reported value is its px
        // conversion.
        if (mainAxisGap != this.mainAxisGap) {
          this.mainAxisGap = mainAxisGap
          this.gridUpdate = true

          this.mainAxisGapPx = UniUtil.value2px(value)
          componentProps?.set(key, this.mainAxisGapPx)
          this.markUpdated()
        }
        return true
      }

      "crossAxisGap" -> {
        val crossAxisGap = UniUtil.getFloat(value, this.crossAxisGap)
        if (crossAxisGap != this.crossAxisGap) {
          this.crossAxisGap = crossAxisGap
          this.gridUpdate = true

          this.crossAxisGapPx = UniUtil.value2px(value)
          componentProps?.set(key, this.crossAxisGapPx)
          this.markUpdated()
        }
        return true
      }
    }
    return super.setAttrProp(key, value, componentProps)
  }

  override fun layoutBefore() {
    // Footer detection runs before the grid is configured and before the superclass layout.
    this.checkLoadMore()
    if (this.gridUpdate) {
      this.gridUpdate = false
      setGridLayout(
        this.padding, this.crossAxisCount, this.mainAxisGapPx, this.crossAxisGapPx
      )
    }
    super.layoutBefore()
  }

  override fun layoutAfter() {
    super.layoutAfter()
    // Placement runs after the superclass layout, because it reads each item's layout height.
    layoutSpanAssignments()
  }

  override fun destroy() {
    // Drops the footer reference and the column data before the superclass teardown.
    this.footerItem = null
    this.spans.clear()
    super.destroy()
  }

  override fun clone(): Any {
    // Names UniListViewElementImpl explicitly to select its clone among the supertypes.
    return super<UniListViewElementImpl>.clone()
  }

}
