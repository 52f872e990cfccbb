/*
 * Lays out a masonry-style waterfall grid of flow items. setAttrProp stores the padding, column
 * count and gaps, sets gridUpdate and marks the element updated. layoutBefore first picks a
 * trailing "load-more" flow item as a full-width footer and, only when gridUpdate is set, pushes
 * the grid settings through setGridLayout. After the base layout, layoutAfter puts each flow item
 * into the shortest column, or below every column for full-span items. It then hands the resulting
 * scroll height to WaterFlowComponent.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uniapp.dom.flexbox.FlexNode
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.dom.node.PropsNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.ui.component.waterflow.WaterFlowComponent
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.UTSArray
import kotlin.math.roundToInt

class UniWaterFlowElementImpl(data: INodeData, pageNode: PageNode) :
    UniListViewElementImpl(data, pageNode), UniWaterFlowElement {
    val TAG = "UniWaterFlowElement"
    /**
     * Values are in px, in the order top, right, bottom, left; index 0 sits above the first row
     * and index 2 below the tallest column.
     */
    var padding = FloatArray(4) { 0f } // top right bottom left
    var crossAxisCount: Int = 2
    var mainAxisGap: Float = 0f
    var crossAxisGap: Float = 0f
    var footerItem: UniFlowItemElementImpl? = null
    /**
     * mainAxisGapPx and crossAxisGapPx are the values fed to layout; mainAxisGap and crossAxisGap
     * hold the raw values only to detect a change.
     */
    var mainAxisGapPx: Float = 0f
    var crossAxisGapPx: Float = 0f
    /**
     * Equals the tallest column's endLine plus the bottom padding.
     */
    var waterFlowVerticalScrollRange: Int = 0
    var gridViewType = "masonry"

    /**
     * One column of the grid; endLine is the bottom pixel of the last item placed in it.
     */
    class Span(var index: Int) {
        var endLine: Int = 0
    }

    /**
     * Starts as true so the first layoutBefore applies the grid; attribute changes set it again.
     */
    private var gridUpdate: Boolean = true
    private val spans: MutableList<Span> = ArrayList()

    // 检测是否为加载更多的占位slot
    private fun checkLoadMore() {
        // Only the last UniFlowItemElementImpl is checked, because the loop breaks at the first
        // one found from the end; if it is already the footer, nothing changes.
        for (i in children.lastIndex downTo 0) {
            val elementImpl = this.children[i]
            if (elementImpl is UniFlowItemElementImpl) {
                val isSlotLoadMore = elementImpl.getAttribute("slot") == "load-more"
                if (this.footerItem == elementImpl) {
                    return
                }
                // 若footerItem存在，恢复为普通网格子项
                this.footerItem?.let {
                    it.fullSpan = false
                    if (!it.isGridItemLayout) {
                        it.isGridItemLayout = true
                    }
                }
                this.footerItem = null
                if (isSlotLoadMore) {
                    this.footerItem = elementImpl
                    elementImpl.fullSpan = true
                    if (footerItem!!.isGridItemLayout) {
                        elementImpl.isGridItemLayout = false
                    }
                }
                break
            }
        }
    }

    private fun layoutSpanAssignments() {
        // setAttrProp accepts "type" without storing it, so gridViewType keeps its initial value.
        if (hasUpdates() && gridViewType == "masonry") {
            reSetSpans(crossAxisCount)
            var position: Int
            var endLine: Int
            var span: Span?
            val size = this.getChildCount()
            var child: UniFlowItemElementImpl
            position = 0
            var main = mainAxisGapPx.toInt()
            for (i in 0 until size) {
                child = getChildAt(i) as? UniFlowItemElementImpl ?: continue
                // 获取短的列
                span = if (child.isFullSpan) getMaxHeightSpan() else getNextSpan()
                endLine = span.endLine
                // The first crossAxisCount items start after the top padding, and later ones after
                // the main-axis gap. With 2 columns, padding top 8 and gap 10: item0 (height 100)
                // fills column 0 from 8 to 108, item1 (height 50) fills column 1 from 8 to 58, and
                // item2 goes to column 1 starting at 68.
                var start = if (position >= crossAxisCount) main else padding[0].toInt()

                child.cachedStart = endLine + start
                // An item whose layoutHeight is NaN takes no height, so its column does not grow.
                if (!child.layoutHeight.isNaN()) {
                    span.endLine = child.cachedStart + child.layoutHeight.roundToInt()
                } else {
                    span.endLine = child.cachedStart
                }
                child.cachedEnd = span.endLine
                // After a full-span item, every column restarts at its bottom edge.
                if (child.isFullSpan) for (s in spans) s.endLine = span.endLine
                child.position = position
                child.spanIndex = span.index
                child.offset = if (position >= crossAxisCount) main else padding[0].toInt()
                position++
            }
            waterFlowVerticalScrollRange = getMaxHeightSpan().endLine + padding[2].toInt()
            (component as? WaterFlowComponent)?.updateWaterFlowVerticalScrollRange()
        }
    }

    /**
     * Returns the column with the greatest endLine, keeping the earlier column on a tie; if every
     * column is at 0 it returns spans[0].
     */
    private fun getMaxHeightSpan(): Span {
        var span = this.spans[0]
        var endLine = 0
        var k = 0
        while (k < this.crossAxisCount) {
            val rowOrColumn = this.spans[k]
            if (rowOrColumn.endLine > endLine) {
                endLine = rowOrColumn.endLine
                span = rowOrColumn
            }
            ++k
        }
        return span
    }

    /**
     * The strict less-than sends ties to the lowest index, so columns of equal height fill from
     * left to right.
     */
    private fun getNextSpan(): Span {
        var column = this.spans[0]
        var height = Int.MAX_VALUE
        for (i in 0 until this.crossAxisCount) {
            val column2 = this.spans[i]
            if (column2.endLine < height) {
                height = column2.endLine
                column = column2
            }
        }
        return column
    }

    /**
     * The column list is rebuilt from zero on every pass, so all endLines restart at 0.
     */
    private fun reSetSpans(crossAxisCount: Int) {
        this.spans.clear()
        for (index in 0 until crossAxisCount) {
            this.spans.add(Span(index))
        }
    }

    override fun checkChildrenTag(name: String): Boolean {
        return name == "flow-item" || name == "list-item" || name == "comment"
    }

    /**
     * A refresher slot is taken out of the grid: its absolute position is locked into its style
     * and it is marked lazy.
     */
    override fun checkChildrenSlot(aChild: UniElement) {
        if (aChild.getAttribute("slot") == "refresher" && aChild is UniElementImpl) {
            (aChild as PropsNode).position = "absolute"
            (aChild as FlexNode).isGridItemLayout = false
            aChild.getLockStyle()["position"] = "absolute"
            aChild.lazy = true
        }
    }

    /**
     * The footer is chosen before setGridLayout and the base layout, so its fullSpan and grid
     * flags are already set when layout runs.
     */
    override fun layoutBefore() {
        // 检测是否为加载更多的占位slot
        checkLoadMore()
        if (gridUpdate) {
            gridUpdate = false
            this.setGridLayout(padding, crossAxisCount, mainAxisGapPx, crossAxisGapPx)
        }
        super.layoutBefore()
    }

    /**
     * Columns are assigned after the base layout step, because the loop reads each child's
     * layoutHeight.
     */
    override fun layoutAfter() {
        super.layoutAfter()
        layoutSpanAssignments()
    }

    override fun destroy() {
        footerItem = null
        this.spans.clear()
        super.destroy()
    }

    override fun setAttrProp(key: String, value: Any?, componentProps: MutableMap<String, Any?>?): Boolean {
        return when (key) {
            // grid
            "padding" -> {
                val paddings = value as? UTSArray<*>
                if (paddings != null) {
                    // Expects an array of four Numbers, each converted to px.
                    padding[0] = UniUtil.value2px(paddings[0] as Number)
                    padding[1] = UniUtil.value2px(paddings[1] as Number)
                    padding[2] = UniUtil.value2px(paddings[2] as Number)
                    padding[3] = UniUtil.value2px(paddings[3] as Number)
                    gridUpdate = true
                    componentProps?.put(key, padding)
                    markUpdated()
                }
                true
            }
            "type" -> {
                true
            }
            "direction" -> true
            "crossAxisCount" -> {
                val tempCrossAxisCount = UniUtil.getInt(value, crossAxisCount)
                // Counts below 2 and unchanged counts are ignored, but the key is still consumed
                // by returning true.
                if (tempCrossAxisCount >= 2 && tempCrossAxisCount != crossAxisCount) {
                    crossAxisCount = tempCrossAxisCount
                    gridUpdate = true
                    componentProps?.put(key, value)
                    markUpdated()
                }
                true
            }
            "mainAxisGap" -> {
                val tempMainAxisGap = UniUtil.getFloat(value, mainAxisGap)
                // The raw value is compared to detect a change, while the px value goes into
                // componentProps.
                if (tempMainAxisGap != mainAxisGap) {
                    mainAxisGap = tempMainAxisGap
                    gridUpdate = true
                    val main = UniUtil.value2px(value)
                    this.mainAxisGapPx = main
                    componentProps?.put(key, main)
                    markUpdated()
                }
                true
            }
            "crossAxisGap" -> {
                val tempCrossAxisGap = UniUtil.getFloat(value, crossAxisGap)
                if (tempCrossAxisGap != crossAxisGap) {
                    crossAxisGap = tempCrossAxisGap
                    gridUpdate = true
                    val cross = UniUtil.value2px(value)
                    this.crossAxisGapPx = cross
                    componentProps?.put(key, cross)
                    markUpdated()
                }
                return true
            }
            else -> super.setAttrProp(key, value, componentProps)
        }
    }
}
