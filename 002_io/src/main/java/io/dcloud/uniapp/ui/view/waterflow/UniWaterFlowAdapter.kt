/*
 * Feeds the child components of a water-flow component to a RecyclerView as items, one per child.
 * The item count is the component's child count, and positions map to children through
 * getChildNodeByAdapterPosition. getItemViewType stores the position in currentPosition, and
 * onCreateViewHolder reads it back, so creation relies on RecyclerView asking for the view type of
 * a position just before creating its holder. Binding moves the holder to the new node, diffs the
 * old node tree against the new one, and sizes the inner item view from the component layout,
 * which SpacesItemDecoration later reads.
 */
package io.dcloud.uniapp.ui.view.waterflow

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ICustomRecyclerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import io.dcloud.transition.ListItemDiffUtils
import io.dcloud.uniapp.runtime.IUniNativeElement
import io.dcloud.uniapp.runtime.UniElementImpl
import io.dcloud.uniapp.runtime.UniFlowItemElementImpl
import io.dcloud.uniapp.runtime.UniListItemElementImpl
import io.dcloud.uniapp.ui.component.BasicComponent
import io.dcloud.uniapp.ui.component.BasicComponentData
import io.dcloud.uniapp.ui.component.BasicContainerComponent
import io.dcloud.uniapp.ui.component.BasicRecyclerViewComponent
import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uniapp.ui.component.waterflow.WaterFlowComponent
import io.dcloud.uniapp.ui.view.list.UniRecyclerViewHolder

class UniWaterFlowAdapter(component: WaterFlowComponent, type: String)
  : RecyclerView.Adapter<UniFlowViewHolder>(), ICustomRecyclerAdapter {
    val tag: String = "UniGridViewAdapter"

    /**
     * Returned as the view type for positions that have no flow-item node.
     */
    val unknownViewType: Int = -1
    /**
     * Written only by getItemViewType and read by onCreateViewHolder, which gets no position of
     * its own.
     */
    var currentPosition: Int = 0
    var layoutType: String
    val component: WaterFlowComponent

    /**
     * update itemview and item spans and add layoutParams
     *
     * @param baseView itemview
     * @param position adapter position of the item
     */
    private fun updateItemView(baseView: View, position: Int) {
        // Positions without a flow-item node leave the view untouched.
        val itemNode: UniFlowItemElementImpl? = getChildNodeByAdapterPosition(position)
        if (itemNode == null) {
            return
        }

        // Placeholder FrameLayout holders for pull header, pull footer or missing nodes are
        // skipped here.
        val itemView: UniFlowHolderView? = if (baseView is UniFlowHolderView) baseView else null
        if (itemView != null) {
            itemView.setFlowItemView(itemNode.getComponent()!!.getHostView() as UniFlowItemView)
            val lp: RecyclerView.LayoutParams? = createLayoutParams(baseView)
            itemView.setLayoutParams(lp)

            // Full span is applied only when the params are staggered-grid params.
            if (itemView.getLayoutParams() is StaggeredGridLayoutManager.LayoutParams) {
                (itemView.getLayoutParams() as StaggeredGridLayoutManager.LayoutParams?)!!.setFullSpan(
                    itemNode.isFullSpan
                )
            }

            // Copies the component's computed layout size onto the inner view's params;
            // SpacesItemDecoration subtracts this width from the column width.
            itemView.getFlowItemView().getLayoutParams().width = itemNode.getComponent()!!.getLayoutWidth()
            itemView.getFlowItemView().getLayoutParams().height = itemNode.getComponent()!!.getLayoutHeight()
        }
    }

    /**
     * Existing RecyclerView params are kept as they are; new params match the parent's width and
     * wrap their content, with their class chosen by layoutType: "masonry" gives staggered-grid
     * params, "aligned" gives grid params, and anything else gives plain ones.
     */
    private fun createLayoutParams(itemView: View): RecyclerView.LayoutParams? {
        var lp: RecyclerView.LayoutParams? = null
        if (itemView.getLayoutParams() is RecyclerView.LayoutParams) {
            lp = itemView.getLayoutParams() as RecyclerView.LayoutParams?
        }
        if (lp == null) {
            if ("masonry" == this.layoutType) {
                lp = StaggeredGridLayoutManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            } else if ("aligned" == this.layoutType) {
                lp = GridLayoutManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            } else {
                lp = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
        }
        return lp
    }

    init {
        this.component = component
        this.layoutType = type
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UniFlowViewHolder {
        val node: UniFlowItemElementImpl? = getChildNodeByAdapterPosition(currentPosition)
        if (node != null) {
            // createItemView runs before the header and footer checks, so host views are created
            // for every existing node, even when the holder ends up as an empty FrameLayout.
            val itemView: UniFlowItemView? = createItemView(node)
            // A pull header gets a placeholder only at position 0, while a pull footer gets one at
            // any position.
            if (currentPosition == 0 && (node as UniListItemElementImpl).isPullHeader) {
                return UniFlowViewHolder(FrameLayout(parent.getContext()), node)
            } else if ((node as UniListItemElementImpl).isPullFooter) {
                return UniFlowViewHolder(FrameLayout(parent.getContext()), node)
            }
            if (itemView == null) {
                // A node whose host view is not a UniFlowItemView fails here, with its destroy
                // state, view type, id and the inner view in the message.
                throw IllegalArgumentException(
                    ("GridView onCreateViewHolder error!,isDestroy:"
                            + (node as UniElementImpl).isDestroy + ",viewType:" + viewType
                            + ",id:" + node.get__id() + ",view:" + (component as BasicRecyclerViewComponent).getInnerView())
                )
            }
            return UniFlowViewHolder(UniFlowHolderView(parent.getContext(), itemView), node)
        }

        return UniFlowViewHolder(FrameLayout(parent.getContext()), null)
    }

    /**
     * Marks the node lazy and deletes its host view tree, looked up by the node's id, through the
     * component proxy.
     */
    fun detachItemNode(itemNode: UniElementImpl) {
        itemNode.setLazy(true)
        (component as BasicComponent<*>).proxy.deleteHostViewRecursive(itemNode.get__id())
    }

    override fun getItemCount(): Int {
        return (this.component as BasicContainerComponent<*>?)!!.getChildCount()
    }

    override fun getItemViewType(position: Int): Int {
        this.currentPosition = position
        val node: UniFlowItemElementImpl? = getChildNodeByAdapterPosition(position)
        if (node == null) {
            return unknownViewType
        }
        return (node as UniListItemElementImpl).getItemViewType()
    }

    override fun onBindViewHolder(holder: UniFlowViewHolder, position: Int) {
        // The node that was bound before is marked lazy and the incoming one non-lazy; when both
        // are the same node it ends non-lazy, because the second write wins.
        val lastViewNode: IUniNativeElement? = (holder as UniRecyclerViewHolder).node
        val viewNode: UniElementImpl? = getChildNodeByAdapterPosition(position)
        if (lastViewNode != null) {
            lastViewNode.setLazy(true)
        }
        if (viewNode != null) {
            viewNode.setLazy(false)
        }
        if (lastViewNode != null && viewNode != null) {
            // A holder moved to a different node is patched from the old tree to the new one in
            // three passes through the proxy: deletes, replacements under the component id, then
            // layout and extra patches.
            if (lastViewNode !== viewNode) {
                val patches = ListItemDiffUtils.diffNodes(lastViewNode, viewNode)
                ListItemDiffUtils.applyDeletePatches(
                    (component as BasicComponent<*>).proxy, patches
                )
                ListItemDiffUtils.applyReplacePatches(
                    (component as BasicComponent<*>).proxy, (component as BasicComponent<*>).id,
                    viewNode, patches
                )
                ListItemDiffUtils.applyLayoutAndExtraPatches(
                    (component as BasicComponent<*>).proxy, patches
                )
            }
        }
        (holder as UniRecyclerViewHolder).node = viewNode
        val baseView: View = holder.itemView
        updateItemView(baseView, position)
    }

    override fun getChildNodeByAdapterPosition(position: Int): UniFlowItemElementImpl? {
        // Positions below 0 or at or past the child count yield null rather than an index error.
        val component: IComponent? =
            if ((position >= (this.component as BasicContainerComponent<*>?)!!
                    .getChildCount()
                        || position < 0)
            ) null
            else (this.component as BasicContainerComponent<*>?)!!.getChildAt(position)
        if (component != null) {
            // Children whose data isn't BasicComponentData, or whose node isn't a flow item, also
            // yield null.
            val node: IUniNativeElement? = (component.componentData as? BasicComponentData)?.node
            if (node is UniFlowItemElementImpl) {
                return node
            }
        }
        return null
    }

    /**
     * Only later createLayoutParams calls see the new type, and only for views that don't yet
     * carry RecyclerView params.
     */
    fun updateLayoutType(layoutType: String) {
        if (this.layoutType != layoutType) {
            this.layoutType = layoutType
        }
    }

    fun createItemView(itemNode: UniFlowItemElementImpl?): UniFlowItemView? {
        // Nodes flagged to drop an existing host view are detached first unless they are sticky,
        // so the host view tree is created again from scratch.
        if ((itemNode as UniListItemElementImpl).needDeleteExistHostView() && !itemNode.shouldSticky()) {
            this.detachItemNode(itemNode)
        }
        (itemNode as UniElementImpl).setLazy(false)
        (this.component as BasicComponent<*>).proxy.createHostViewRecursive(
            (this.component as BasicComponent<*>).id, itemNode.get__id(), true
        )
        val hostView: View? = itemNode.getComponent()!!.getHostView()
        // A host view of any other type gives null, which onCreateViewHolder turns into an
        // exception.
        return if (hostView is UniFlowItemView) hostView else null
    }
}
