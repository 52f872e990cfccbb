/*
 * Supplies the water-flow RecyclerView with views built from the children of a WaterFlowComponent,
 * where adapter positions map directly to child indexes. Each child's native host view is created
 * through the component proxy and wrapped in a UniFlowHolderView. When a holder is rebound to
 * another element, the old and new element trees are diffed so the existing host views are patched
 * instead of rebuilt. Lazy flags mark which element currently owns a view. The inner view's width
 * and height are copied from the element's layout, which is what the item decoration measures
 * against.
 */
package io.dcloud.uniapp.ui.view.waterflow

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ICustomRecyclerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import io.dcloud.animation.ItemNodeDiffer
import io.dcloud.uniapp.runtime.IUniNativeElement
import io.dcloud.uniapp.runtime.UniElementImpl
import io.dcloud.uniapp.runtime.UniFlowItemElementImpl
import io.dcloud.uniapp.runtime.UniListItemElementImpl
import io.dcloud.uniapp.ui.component.BasicComponent
import io.dcloud.uniapp.ui.component.BasicComponentData
import io.dcloud.uniapp.ui.component.BasicContainerComponent
import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uniapp.ui.component.IComponentData
import io.dcloud.uniapp.ui.component.waterflow.WaterFlowComponent
import io.dcloud.uniapp.ui.view.list.UniRecyclerViewHolder

class UniWaterFlowAdapter(
    private val component: WaterFlowComponent,
    layoutType: String,
) :
    RecyclerView.Adapter<UniFlowViewHolder>(),
    ICustomRecyclerAdapter {
    val logTag: String = "UniGridViewAdapter"
    var layoutType: String
    /**
     * getItemViewType returns this for positions that have no flow-item element, and such
     * positions get an empty FrameLayout holder.
     */
    val emptyViewType: Int = -1//空视图
    /**
     * Set by getItemViewType and read by onCreateViewHolder, which has no position argument.
     * RecyclerView asks for a position's view type just before creating a holder for it, so this
     * order of calls must hold.
     */
    private var currentPosition = 0

    init {
        this.layoutType = layoutType
    }

    override fun getItemViewType(position: Int): Int {
        currentPosition = position
        var node: UniFlowItemElementImpl = getChildNodeByAdapterPosition(position) ?: return emptyViewType
        return node.getItemViewType()
    }

    /**
     * The host view is built first, even for pull header or footer elements, which still get only
     * an empty FrameLayout. A null element gives a holder with no node. An element whose host view
     * is not a UniFlowItemView throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UniFlowViewHolder {
        var node: UniFlowItemElementImpl? = getChildNodeByAdapterPosition(currentPosition)
        if (node != null) {
            var flowItemView: UniFlowItemView? = createItemView(node)
            if (currentPosition == 0 && (node as UniListItemElementImpl).isPullHeader) {
                return UniFlowViewHolder(FrameLayout(parent.getContext()), node)
            } else if ((node as UniListItemElementImpl).isPullFooter) {
                return UniFlowViewHolder(FrameLayout(parent.getContext()), node)
            } else if (flowItemView != null) {
                return UniFlowViewHolder(UniFlowHolderView(parent.getContext(), flowItemView), node)
            } else {
                throw IllegalArgumentException("GridView onCreateViewHolder error!,isDestroy:" + node.isDestroy() + ",viewType:" + viewType + ",id:" + node.get__id() + ",view:" + component.getInnerView())
            }
        }
        return UniFlowViewHolder(FrameLayout(parent.getContext()), null)
    }

    /**
     * createItemView calls this when an element asks for its existing host views to be discarded
     * before new ones are created.
     */
    fun releaseItemHostView(itemNode: UniElementImpl) {
        //设置为懒更新，新建cell的时候才重新填充
        itemNode.setLazy(true)
        (component as BasicComponent).getProxy().deleteHostViewRecursive(itemNode.get__id())
    }

    override fun getItemCount(): Int {
        return (component as BasicContainerComponent).childCount
    }


    /**
     * 创建节点对应的view
     */
    fun createItemView(itemNode: UniFlowItemElementImpl): UniFlowItemView? {
        // Sticky elements keep their existing host views even when deletion is requested.
        if ((itemNode as UniListItemElementImpl).needDeleteExistHostView() && !itemNode.shouldSticky()) {
            releaseItemHostView(itemNode as UniElementImpl)
        }
        (itemNode as UniElementImpl).setLazy(false)

        (component as BasicComponent).getProxy()
            .createHostViewRecursive(component.getId(), itemNode.get__id(), true)
        val cellComponent = itemNode.getComponent()
        val iNativeView = cellComponent!!.hostView
        // This is null when the created host view is not a UniFlowItemView, and onCreateViewHolder
        // turns that case into an exception.
        return iNativeView as? UniFlowItemView?
    }

    override fun onBindViewHolder(holder: UniFlowViewHolder, position: Int) {
        // The holder still carries the element it showed last. After the lazy flags are swapped,
        // the new element takes over the holder's host views.
        var preNode: IUniNativeElement? = (holder as UniRecyclerViewHolder).node
        var node: UniFlowItemElementImpl? = getChildNodeByAdapterPosition(position)
        preNode?.setLazy(true)
        node?.setLazy(false)
        if (preNode != null && node != null) {
            if (preNode !== node) {
                // For different elements, the diff lists what to remove, update and flush, so the
                // recycled host view tree is reshaped to fit the new element instead of being
                // recreated.
                var diffNodes = ItemNodeDiffer.diff(preNode, node)
                ItemNodeDiffer.removeNodes((component as BasicComponent).getProxy(), diffNodes)
                ItemNodeDiffer.updateNodes(component.getProxy(), component.getId(), node, diffNodes)
                ItemNodeDiffer.flushNodes(component.getProxy(), diffNodes)
            }
        }
        holder.setNode(node)
        var flowItemView: View = holder.itemView
        bindFlowItemView(flowItemView, position)
    }

    private fun bindFlowItemView(flowItemView: View, position: Int) {
        var node: UniFlowItemElementImpl? = getChildNodeByAdapterPosition(position)
            ?: return
        if (flowItemView is UniFlowHolderView) {
            // Attaches the element's current host view to the holder. The element must already
            // have a component and host view here.
            flowItemView.setFlowItemView(node!!.getComponent()!!.getHostView() as UniFlowItemView)
            flowItemView.setLayoutParams(createLayoutParams(flowItemView))
            if (flowItemView.getLayoutParams() is StaggeredGridLayoutManager.LayoutParams) {
                val lp = flowItemView.getLayoutParams() as StaggeredGridLayoutManager.LayoutParams
                lp.setFullSpan(node.isFullSpan())
            }
            // SpacesItemDecoration subtracts these sizes from the column width to compute each
            // item's side offsets.
            flowItemView.getFlowItemView().getLayoutParams().width =
                node!!.getComponent()!!.getLayoutWidth()
            flowItemView.getFlowItemView().getLayoutParams().height =
                node.getComponent()!!.getLayoutHeight()
        }
    }

    private fun createLayoutParams(flowItemView: View): RecyclerView.LayoutParams {
        val oldLp: ViewGroup.LayoutParams? = flowItemView.getLayoutParams()
        // Existing RecyclerView params are returned unchanged, so layoutType only matters when a
        // view has none yet. "masonry" pairs with the staggered manager and "aligned" with a grid
        // manager.
        if (oldLp !is RecyclerView.LayoutParams) {
            if ("masonry" == layoutType) {
                return StaggeredGridLayoutManager.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                )
            } else if ("aligned" == layoutType) {
                return GridLayoutManager.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                )
            } else {
                return RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                )
            }
        }
        return oldLp
    }

    /**
     * Only later calls to createLayoutParams see the new type. Nothing is re-laid out here.
     */
    fun updateLayoutType(layoutType: String) {
        if (this.layoutType != layoutType) {
            this.layoutType = layoutType
        }
    }

    /**
     * 根据index获取目标子节点
     *
     * @param index index
     * @return UniFlowItemElementImpl
     */
    override fun getChildNodeByAdapterPosition(index: Int): UniFlowItemElementImpl? {
        var component: IComponent<*>? = null
        // Positions outside 0 until childCount, children without BasicComponentData and nodes that
        // are not flow items all yield null.
        if (index < (this.component as BasicContainerComponent).childCount && index >= 0) {
            component = this.component.getChildAt(index)
        }
        if (component != null) {
            var componentData: IComponentData<*>? = component.componentData
            if (componentData is BasicComponentData) {
                var node: IUniNativeElement? = (componentData as BasicComponentData?)!!.node
                return if (node is UniFlowItemElementImpl) {
                    node
                } else {
                    null
                }
            }
        }
        return null
    }
}
