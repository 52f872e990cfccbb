/*
 * A RecyclerView adapter whose positions are the child indexes of a container component; each
 * child is expected to carry a UniListItemElementImpl node. onCreateViewHolder has no position
 * argument, so it uses the position stored by the latest getItemViewType call, and that call must
 * come first for the same item. Binding marks the outgoing node lazy and the incoming one active.
 * When the nodes differ, it diffs them and applies delete, replace and layout patches through
 * container.proxy, so the recycled view comes to show the new node. Sizes and margins come from
 * the node's layout size plus its flex margins and list-item offsets.
 */
package io.dcloud.uniapp.ui.view.list

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.CustomRecyclerViewBase
import androidx.recyclerview.widget.ICustomRecyclerAdapter
import androidx.recyclerview.widget.ItemLayoutParams
import androidx.recyclerview.widget.RecyclerView
import io.dcloud.transition.ListItemDiffUtils
import io.dcloud.transition.RecyclerScrollUtils
import io.dcloud.transition.StickyHeader
import io.dcloud.transition.StickyHeaderProvider
import io.dcloud.uniapp.dom.flexbox.FlexEdge
import io.dcloud.uniapp.runtime.UniElementImpl
import io.dcloud.uniapp.runtime.UniListItemElementImpl
import io.dcloud.uniapp.ui.component.BasicComponentData
import io.dcloud.uniapp.ui.component.BasicContainerComponent
import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uniapp.ui.view.sticky.UniStickyProxyView
import kotlin.math.roundToInt

class RecyclerListAdapter<URV : UniRecyclerView>(val recyclerView: UniRecyclerView, private val container: BasicContainerComponent<*>) :
RecyclerView.Adapter<UniRecyclerViewHolder> (), ItemLayoutParams, StickyHeaderProvider, ICustomRecyclerAdapter {

    /**
     * Written only by getItemViewType and read only by onCreateViewHolder.
     */
    private var adapterPosition:Int = 0
    val tag = "RecyclerListAdapter"

    override fun getItemCount(): Int {
        return getComponentCount()
    }

    /**
     * The host view is created for every node before the holder type is chosen. The checks run in
     * order: a pull header at position 0 or a pull footer gets an empty FrameLayout; a sticky item
     * gets a proxy wrapping the host view; anything else uses the host view directly, and a null
     * host view throws. Without a node, the holder gets an empty FrameLayout and a null node.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UniRecyclerViewHolder {
        val node = getChildNodeByAdapterPosition(adapterPosition)
        if (node != null) {
            val hostView = node.createHostView()
            return if(adapterPosition == 0 && node.isPullHeader) {
                UniRecyclerViewHolder(FrameLayout(parent.context), node)
            }else if(node.isPullFooter) {
                UniRecyclerViewHolder(FrameLayout(parent.context), node)
            }else if(this.hasStickyHeader(adapterPosition)) {
                UniRecyclerViewHolder(recyclerView.createStickyProxy(parent.context, hostView), node)
            }else if(hostView != null) {
                UniRecyclerViewHolder(hostView, node)
            }else {
                throw IllegalArgumentException("onCreateViewHolder error!,isDestroy:"+node.isDestroy+",viewType:"+viewType+",id:"+node.__id+",view:"+recyclerView)
            }
        }else{
            return UniRecyclerViewHolder(FrameLayout(parent.context), null)
        }
    }

    override fun hasStickyHeader(position: Int): Boolean {
        // Out-of-range positions are answered before the node lookup, so callers may probe any
        // index.
        if(position < 0 || position >= itemCount) {
            return false
        }
        return getChildNodeByAdapterPosition(position)?.shouldSticky() ?: false
    }

    override fun getStickyHeader(position: Int): StickyHeader? {
        // Yields null unless the host view itself implements StickyHeader.
        return getComponentAt(position)?.hostView as? StickyHeader
    }

    override fun toString(): String {
        return "RecyclerListAdapter: itemCount:$itemCount"
    }

    override fun onBindViewHolder(recyclerViewHolder: UniRecyclerViewHolder, position: Int) {
        val itemView = recyclerViewHolder.itemView
        applyLayoutParams(itemView,position)
        val oldNode = recyclerViewHolder.node
        val newNode = getChildNodeByAdapterPosition(position)
        oldNode?.setLazy(true)
        newNode?.setLazy(false)
        // Patches run only between two distinct nodes. destroyIds from the diff feeds all three
        // steps in the order delete, replace, then layout and extras.
        if (oldNode != null && newNode != null && oldNode !== newNode) {
            ListItemDiffUtils.run {
                val destroyIds = diffNodes(oldNode, newNode)
                applyDeletePatches(container.proxy, destroyIds)
                applyReplacePatches(container.proxy, container.id, newNode, destroyIds)
                applyLayoutAndExtraPatches(container.proxy, destroyIds)
            }
        }
        if (newNode != null) recyclerViewHolder.node = newNode else recyclerViewHolder.node = null
    }

    override fun getItemViewType(position: Int): Int {
        // Records the position for the onCreateViewHolder that follows; items with no list-item
        // node report type -1.
        setCurrentPosition(position)
        val node = getChildNodeByAdapterPosition(position)
        if(node == null){
            return -1
        }
        return node.getItemViewType()
    }

    private fun setCurrentPosition(position: Int) {
        adapterPosition = position
    }

    /**
     * Returns null when the component data is not BasicComponentData or its node is not a list
     * item element.
     */
    private fun getListItemElement(component: IComponent): UniListItemElementImpl? {
        val basicComponentData = component.componentData
        val node = if (basicComponentData is BasicComponentData) {
            basicComponentData.node
        } else null
        return if (node is UniListItemElementImpl) {
            node
        } else null
    }

    override fun getChildNodeByAdapterPosition(position:Int) : UniListItemElementImpl?{
        val component = getComponentAt(position)
        return if (component != null) getListItemElement(component) else null
    }

    fun getComponentAt(position: Int): IComponent? {
        // Any index outside 0 until childCount returns null rather than throwing.
        return if (position < getComponent2().getChildCount() && position >= 0) getComponent2().getChildAt(
            position
        ) else null
    }

    fun getComponentCount(): Int {
        return container.getChildCount()
    }

    fun getItemHeight(position: Int): Int {
        return computeItemHeight(position)
    }

    /**
     * Example: top margin 4, top offset 6, bottom margin 4, bottom offset 0 and layout height
     * 100.4 give 114.4, which rounds to 114. Without a node the component's layoutHeight is used;
     * with no component, 0.
     */
    protected fun computeItemHeight(position: Int): Int {
        val component = getComponentAt(position)
        return if (component != null) {
            val node = getListItemElement(component)
            if (node != null) {
                (node.getMargin(FlexEdge.TOP) + node.listItemOffsetTop + node.getMargin(FlexEdge.BOTTOM) + node.listItemOffsetBottom + node.getLayoutHeight()).roundToInt()
            } else component.layoutHeight
        } else 0
    }

    fun getItemWidth(position: Int): Int {
        return computeItemWidth(position)
    }

    /**
     * Same rule as computeItemHeight along the horizontal axis.
     */
    protected fun computeItemWidth(position: Int): Int {
        val component = getComponentAt(position)
        return if (component != null) {
            val node = getListItemElement(component)
            if (node != null) {
                (node.getMargin(FlexEdge.LEFT) + node.listItemOffsetLeft + node.getMargin(FlexEdge.RIGHT) + node.listItemOffsetRight + node.getLayoutWidth()).roundToInt()
            } else component.layoutWidth
        } else 0
    }

    protected fun getComponent2(): IComponent {
        return container
    }

    override fun getItemId(position: Int): Long {
        val node = getChildNodeByAdapterPosition(position)
        if(node == null) {
            // Items without a list-item node all share id -1900; the others use the element's
            // __id.
            return -1900
        }
        return node.__id.toLong()
    }

    override fun getItemLayoutParams(position: Int, lp: RecyclerView.LayoutParams) {
        val component = getComponentAt(position)
        val node = if (component != null) getListItemElement(component) else null
        // When either the component or the node is missing, lp is left untouched.
        if (node != null && component != null) {
            lp.height = component.layoutHeight
            lp.width = component.layoutWidth
            lp.leftMargin =
                (node.getMargin(FlexEdge.LEFT) + node.listItemOffsetLeft).roundToInt()
            lp.topMargin = (node.getMargin(FlexEdge.TOP) + node.listItemOffsetTop).roundToInt()
            lp.rightMargin =
                (node.getMargin(FlexEdge.RIGHT) + node.listItemOffsetRight).roundToInt()
            lp.bottomMargin =
                (node.getMargin(FlexEdge.BOTTOM) + node.listItemOffsetBottom).roundToInt()
        }
    }

    fun UniListItemElementImpl.createHostView(): View? {
        // A stale host view is deleted first, unless the node is sticky. The node is then made
        // active and its view tree rebuilt under this recycler's id; `!!` throws if the node has
        // no component afterwards.
        if (this.needDeleteExistHostView() && !this.shouldSticky()) {
            releaseItemNode(this)
        }
        this.setLazy(false)
        container.proxy.createHostViewRecursive((recyclerView as CustomRecyclerViewBase).getRecyclerId(), this.__id, true)
        return this.getComponent()!!.hostView
    }

    /**
     * Marks the node lazy before its host views are removed recursively, so it is treated as
     * inactive from then on.
     */
    fun releaseItemNode(itemNode: UniElementImpl) {
        itemNode.setLazy(true)
        container.proxy.deleteHostViewRecursive(itemNode.__id)
    }

    /**
     * 应用 margin 与尺寸
     */
    private fun applyLayoutParams(itemView: View, position: Int) {
        val layoutParams = ensureLayoutParams(itemView)
        val itemNode = getChildNodeByAdapterPosition(position)
        // Pull header and footer items, and positions without a node, keep whatever layout params
        // the view already has.
        if (itemNode != null && !itemNode.isPullFooter && !itemNode.isPullHeader) {

            if(RecyclerScrollUtils.isLinearLayout(recyclerView)) {
                layoutParams.height = itemNode.getComponent()!!.layoutHeight
                layoutParams.width = itemNode.getComponent()!!.layoutWidth
            } else {
                layoutParams.height = itemNode.getComponent()!!.layoutHeight
                layoutParams.width = itemNode.getComponent()!!.layoutWidth
            }

            // A sticky proxy fills the cross axis of the list and takes only the list-item offsets
            // as margins; the node's own flex margins are not added here.
            if(itemView is UniStickyProxyView){
                layoutParams.run {
                    if (recyclerView.orientation == RecyclerView.VERTICAL) {
                        width = ViewGroup.LayoutParams.MATCH_PARENT
                    } else {
                        height = ViewGroup.LayoutParams.MATCH_PARENT
                    }
                    leftMargin = itemNode.listItemOffsetLeft.roundToInt()
                    topMargin = itemNode.listItemOffsetTop.roundToInt()
                    rightMargin = itemNode.listItemOffsetRight.roundToInt()
                    bottomMargin = itemNode.listItemOffsetBottom.roundToInt()
                }
            }else{
                layoutParams.run {
                    leftMargin = (itemNode.getMargin(FlexEdge.LEFT) + itemNode.listItemOffsetLeft).roundToInt()
                    topMargin = (itemNode.getMargin(FlexEdge.TOP) + itemNode.listItemOffsetTop).roundToInt()
                    rightMargin = (itemNode.getMargin(FlexEdge.RIGHT) + itemNode.listItemOffsetRight).roundToInt()
                    bottomMargin = (itemNode.getMargin(FlexEdge.BOTTOM) + itemNode.listItemOffsetBottom).roundToInt()
                }
            }

            itemView.layoutParams = layoutParams
        }
    }

    /**
     * Existing RecyclerView params are reused and changed in place. Otherwise new ones start as
     * MATCH_PARENT by 0, and applyLayoutParams overwrites them for normal items.
     */
    private fun ensureLayoutParams(itemView: View): RecyclerView.LayoutParams {
        return (itemView.layoutParams as? RecyclerView.LayoutParams)
            ?: RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0
            )
    }

}
