/*
 * Adapts the children of a container component to RecyclerView items. Each adapter position maps
 * to the container's child at that index. The list item element behind that child supplies the
 * view type, item id, size, margins and sticky flag. Item views are made by creating host views
 * for an element on demand. When a holder is rebound to a different element, the old and new
 * element trees are diffed and the patches are applied to the holder's existing views. Creation
 * needs getItemViewType to run first for the same position, because onCreateViewHolder reads the
 * position it stores.
 */
package io.dcloud.uniapp.ui.view.list

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.CustomRecyclerViewBase
import androidx.recyclerview.widget.ICustomRecyclerAdapter
import androidx.recyclerview.widget.ItemLayoutParams
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.dcloud.transition.ListItemDiffUtils
import io.dcloud.transition.RecyclerScrollUtils
import io.dcloud.transition.StickyHeader
import io.dcloud.transition.StickyHeaderProvider
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle.Edge
import io.dcloud.uniapp.runtime.UniElementImpl
import io.dcloud.uniapp.runtime.UniListItemElementImpl
import io.dcloud.uniapp.ui.component.BasicComponentData
import io.dcloud.uniapp.ui.component.BasicContainerComponent
import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uniapp.ui.view.sticky.UniStickyProxyView
import kotlin.math.roundToInt

class RecyclerListAdapter<URV : UniRecyclerView>(
    private val uniRecyclerView: URV,
    private val component: BasicContainerComponent
) : RecyclerView.Adapter<UniRecyclerViewHolder>(),
    ItemLayoutParams, StickyHeaderProvider, ICustomRecyclerAdapter {

    val tag = "RecyclerListAdapter"

    /**
     * Last position passed to getItemViewType. It is the only way onCreateViewHolder learns which
     * element to build, since RecyclerView hands it just the view type.
     */
    private var currentPosition = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UniRecyclerViewHolder {
        val adapterPosition = currentPosition
        val itemNode = getChildNodeByAdapterPosition(adapterPosition)
        if (itemNode != null) {
            val itemView = createItemView(itemNode)

            // A pull header at position 0 and any pull footer get an empty FrameLayout. Sticky
            // items are wrapped in a proxy from the recycler view. All other items use the host
            // view directly, which must be non-null or creation fails with the diagnostic message.
            // createItemView runs in every case above.
            val viewHolder = if (adapterPosition == 0 && itemNode.isPullHeader) {
                UniRecyclerViewHolder(FrameLayout(parent.context), itemNode)
            } else if (itemNode.isPullFooter) {
                UniRecyclerViewHolder(FrameLayout(parent.context), itemNode)
            } else if (hasStickyHeader(adapterPosition)) {
                UniRecyclerViewHolder(
                    uniRecyclerView.createStickyProxy(parent.context, itemView),
                    itemNode
                )
            } else {
                requireNotNull(itemView) {
                    buildString {
                        append("onCreateViewHolder error!")
                        append(",isDestroy:${itemNode.isDestroy}")
                        append(",viewType:$viewType")
                        append(",id:${itemNode.__id}")
                        append(",view:${this@RecyclerListAdapter.uniRecyclerView}")
                    }
                }
                UniRecyclerViewHolder(itemView, itemNode)
            }
            return viewHolder
        } else {
            // Positions without a list item element get an empty holder with a null node.
            // getItemViewType reports these positions as type -1.
            val vh = UniRecyclerViewHolder(FrameLayout(parent.context), null)
            return vh
        }
    }

    /**
     * Marks the element lazy, then deletes its host views and those of its subtree through the
     * container's proxy.
     */
    fun recycleItemNode(itemNode: UniElementImpl) {
        itemNode.isLazy = true
        component.proxy.deleteHostViewRecursive(itemNode.__id)
    }

    // 是否是吸顶View
    override fun hasStickyHeader(position: Int): Boolean {
        // Positions outside 0 until itemCount, and positions without a list item element, are
        // never sticky.
        if (position >= 0 && position < itemCount) {
            val node = getChildNodeByAdapterPosition(position)
            if (node != null) {
                return node.shouldSticky()
            }
        }
        return false
    }

    override fun getStickyHeader(position: Int): StickyHeader? {
        // Returns null unless the child's host view implements StickyHeader.
        return getChildComponent(position)?.getHostView() as? StickyHeader
    }

    override fun toString(): String {
        return "RecyclerListAdapter: itemCount:$itemCount"
    }

    /**
     * Layout params are refreshed first. Then laziness moves from the holder's old element to the
     * element now at this position. When both are the same object, the second assignment wins and
     * the element stays non-lazy.
     */
    override fun onBindViewHolder(recyclerViewHolder: UniRecyclerViewHolder, position: Int) {
        val itemView = recyclerViewHolder.itemView
        applyItemLayoutParams(itemView, position)
        val node = recyclerViewHolder.node
        val child = getChildNodeByAdapterPosition(position)
        if (node != null) {
            node.isLazy = true
        }
        if (child != null) {
            child.isLazy = false
        }
        // The holder still shows the old element's views. Those views are patched toward the new
        // element in this order: deletes, then replacements, then layout and extra patches.
        if (node != null && child != null && node !== child) {
            val diffRet = ListItemDiffUtils.diffNodes(node, child)
            ListItemDiffUtils.applyDeletePatches(component.proxy, diffRet)
            ListItemDiffUtils.applyReplacePatches(
                component.proxy,
                component.id, child, diffRet
            )
            ListItemDiffUtils.applyLayoutAndExtraPatches(component.proxy, diffRet)
        }
        // The holder always ends up pointing at the current element, or at null when the position
        // has none.
        if (child != null) {
            recyclerViewHolder.node = child
        } else {
            recyclerViewHolder.node = null
        }
    }
    override fun getItemViewType(position: Int): Int {
        // Records the position for the onCreateViewHolder call that may follow.
        setCurrentPosition(position)
        val child = getChildNodeByAdapterPosition(position)
        return if (child == null) {
            -1
        } else {
            child.itemViewType
        }
    }

    override fun getChildNodeByAdapterPosition(position: Int): UniListItemElementImpl? {
        return getChildComponent(position)?.let { getListItemNode(it) }
    }

    override fun getItemCount(): Int {
        // Equals the container's child count, which includes children that are not list item
        // elements.
        return childItemCount
    }

    val childItemCount: Int
        get() = component.childCount

    fun getItemHeight(position: Int): Int {
        return computeItemHeight(position)
    }

    /**
     * Sums both vertical margins, both list-item offsets and the layout height, then rounds.
     * Example: margins 8 and 8, offsets 4.6 and 0, and height 100 give 120.6, which rounds to 121.
     * Without a list item element it falls back to the component's layout height. An out-of-range
     * position returns 0.
     */
    fun computeItemHeight(position: Int): Int {
        val component = getChildComponent(position)
        if (component != null) {
            val node = getListItemNode(component)
            if (node != null) {
                return (
                    node.getMargin(Edge.EDGE_TOP) + node.listItemOffsetTop
                            + node.getMargin(Edge.EDGE_BOTTOM) + node.listItemOffsetBottom
                            + node.getLayoutHeight().toFloat()
                ).roundToInt()
            }
            return component.getLayoutHeight()
        }
        return 0
    }

    fun getItemWidth(position: Int): Int {
        return computeItemWidth(position)
    }

    /**
     * Horizontal counterpart of computeItemHeight, using the left and right margins, offsets and
     * layout width.
     */
    fun computeItemWidth(position: Int): Int {
        val component = getChildComponent(position)
        if (component != null) {
            val node = getListItemNode(component)
            if (node != null) {
                return (
                    node.getMargin(Edge.EDGE_LEFT) + node.listItemOffsetLeft
                            + node.getMargin(Edge.EDGE_RIGHT) + node.listItemOffsetRight
                            + node.getLayoutWidth().toFloat()
                ).roundToInt()
            }
            return component.getLayoutWidth()
        }
        return 0
    }

    val container: IComponent
        get() {
            return component
        }

    override fun getItemId(position: Int): Long {
        val item = getChildNodeByAdapterPosition(position)
        // Uses the element id as the item id, or -1900 when the position has no list item element.
        return item?.__id?.toLong() ?: -1900
    }

    /**
     * Leaves lp unchanged when the position has no component or no list item element. Otherwise
     * each margin is the CSS margin plus the list-item offset, rounded per edge.
     */
    override fun getItemLayoutParams(position: Int, lp: RecyclerView.LayoutParams) {
        val component = getChildComponent(position)
        val node = if(component != null) getListItemNode(component) else null
        if (component != null && node != null) {
            lp.height = component.getLayoutHeight()
            lp.width = component.getLayoutWidth()
            lp.leftMargin =
                (node.getMargin(Edge.EDGE_LEFT) + node.listItemOffsetLeft).roundToInt()//每个item的margin-left
            lp.topMargin = (node.getMargin(Edge.EDGE_TOP) + node.listItemOffsetTop).roundToInt()
            lp.rightMargin = (node.getMargin(Edge.EDGE_RIGHT)
                    + node.listItemOffsetRight).roundToInt()
            lp.bottomMargin = (node.getMargin(Edge.EDGE_BOTTOM)
                    + node.listItemOffsetBottom).roundToInt()
        }
    }

    fun createItemView(itemNode: UniListItemElementImpl): View? {
        // An element whose existing host view must be deleted is recycled first. Sticky elements
        // skip this step.
        if (itemNode.needDeleteExistHostView() && !itemNode.shouldSticky()) {
            recycleItemNode(itemNode)
        }
        itemNode.isLazy = false
        // Builds host views for the element and its subtree under this recycler's id. The cast
        // needs the recycler view to be a CustomRecyclerViewBase, and the !! below throws if the
        // element has no component.
        component.proxy.createHostViewRecursive(
            (uniRecyclerView as CustomRecyclerViewBase).recyclerId, itemNode.__id, true
        )
        return itemNode.getComponent()!!.getHostView()
    }

    fun applyItemLayoutParams(itemView: View, position: Int) {
        // Existing RecyclerView.LayoutParams are reused, so the values set below overwrite earlier
        // ones.
        val lp = getOrCreateLayoutParams(itemView)
        val itemNodeAt = getChildNodeByAdapterPosition(position)
        // Pull header and footer items and empty positions return early, so the new lp is never
        // assigned to the view.
        if (itemNodeAt == null || itemNodeAt.isPullFooter || itemNodeAt.isPullHeader) {
            return
        }
        if (RecyclerScrollUtils.isLinearLayout(uniRecyclerView)) {
            lp.height = itemNodeAt.getComponent()!!.getLayoutHeight()
            lp.width = itemNodeAt.getComponent()!!.getLayoutWidth()
        } else {
            lp.height = itemNodeAt.getComponent()!!.getLayoutHeight()
            lp.width = itemNodeAt.getComponent()!!.getLayoutWidth()
        }
        // Sticky proxies fill the cross axis and take only the list-item offsets as margins,
        // without CSS margins.
        if (itemView is UniStickyProxyView) {
            // 只需铺满即可
            if (uniRecyclerView.orientation == LinearLayoutManager.VERTICAL) {
                lp.width = RecyclerView.LayoutParams.MATCH_PARENT
            } else {
                lp.height = RecyclerView.LayoutParams.MATCH_PARENT
            }
            // 吸顶节点使用绝对 offset 作为 margin
            lp.leftMargin = itemNodeAt.listItemOffsetLeft.roundToInt()
            lp.topMargin = itemNodeAt.listItemOffsetTop.roundToInt()
            lp.rightMargin = itemNodeAt.listItemOffsetRight.roundToInt()
            lp.bottomMargin = itemNodeAt.listItemOffsetBottom.roundToInt()
        } else {
            // Regular items use margin plus offset on every edge, the same as getItemLayoutParams.
            lp.leftMargin = (itemNodeAt.getMargin(Edge.EDGE_LEFT)
                    + itemNodeAt.listItemOffsetLeft).roundToInt()
            lp.topMargin = (itemNodeAt.getMargin(Edge.EDGE_TOP)
                    + itemNodeAt.listItemOffsetTop).roundToInt()
            lp.rightMargin = (itemNodeAt.getMargin(Edge.EDGE_RIGHT)
                    + itemNodeAt.listItemOffsetRight).roundToInt()
            lp.bottomMargin = (itemNodeAt.getMargin(Edge.EDGE_BOTTOM)
                    + itemNodeAt.listItemOffsetBottom).roundToInt()
        }
        itemView.layoutParams = lp
    }

    fun getOrCreateLayoutParams(itemView: View): RecyclerView.LayoutParams {
        val lp = itemView.layoutParams as? RecyclerView.LayoutParams
        // New params start at full width and zero height until sizes are applied.
        return lp ?: RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0
        )
    }

    fun setCurrentPosition(position: Int) {
        this.currentPosition = position
    }

    fun getListItemNode(component: IComponent): UniListItemElementImpl? {
        val data = component.getComponentData()
        // Only BasicComponentData whose node is a UniListItemElementImpl yields an element.
        // Anything else gives null.
        return if (data is BasicComponentData) {
            data.node as? UniListItemElementImpl
        } else {
            null
        }
    }

    fun getChildComponent(position: Int): IComponent? {
        val container = this.container
        // Bounds-checked, so negative or too-large positions return null rather than reaching
        // getChildAt.
        return if (position < container.childCount && position >= 0) container.getChildAt(position) else null
    }

}
