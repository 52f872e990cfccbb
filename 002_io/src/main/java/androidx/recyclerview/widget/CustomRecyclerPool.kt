/*
 * A recycled view pool that prefers a holder whose node equals the node the adapter reports at the
 * extension's currentPosition. If none matches, it falls back to the default pick for that view
 * type. Each put first sets that type's limit to maxScrap and notifies the listener when the heap
 * is already full. A holder whose render is deleted is never returned.
 */
package androidx.recyclerview.widget

class CustomRecyclerPool(
    private val recyclerView: RecyclerView,
    private val viewCacheExtension: CustomRecyclerExtension,
    private val maxScrap: Int = 5
) :
    RecyclerView.RecycledViewPool() {

    private var viewAboundListener: IViewAboundListener? = null

    private fun notifyAboundIfNeed(scrap: RecyclerView.ViewHolder) {
        val viewType = scrap.itemViewType
        val scrapData = mScrap[viewType]
        // For example, with maxScrap 5 and five holders of this type already stored, the incoming
        // holder is reported to the listener.
        scrapData.mMaxScrap = maxScrap
        if (scrapData.mScrapHeap.size >= scrapData.mMaxScrap) {
            // 缓存数量达到上限时通知监听者
            viewAboundListener?.onViewAbound(scrap as ICustomItemViewHolder)
        }
    }

    /**
     * 是否还是相同的原生组件
     */
    private fun isTheSameRenderNode(scrapHolder: ICustomItemViewHolder): Boolean {
        if (scrapHolder.node == null) {
            return false
        }
        val node =
            (recyclerView.adapter as? ICustomRecyclerAdapter)?.getChildNodeByAdapterPosition(
                viewCacheExtension.currentPosition
            )
        return scrapHolder.node == node
    }

    fun setViewAboundListener(viewAboundListener: IViewAboundListener?) {
        this.viewAboundListener = viewAboundListener
    }

    override fun getRecycledView(viewType: Int): RecyclerView.ViewHolder? {
        val scrapData: ScrapData? =
            mScrap[viewType]
        if (scrapData == null) {
            return null
        }
        var holder: RecyclerView.ViewHolder? = null
        for (scrap in scrapData.mScrapHeap) {
            if (isTheSameRenderNode(scrap as ICustomItemViewHolder)) {
                // Breaking right after the removal keeps the loop from going on over the changed
                // heap.
                scrapData.mScrapHeap.remove(scrap)
                holder = scrap as RecyclerView.ViewHolder
                break
            }
        }
        if (holder == null) {
            holder = super.getRecycledView(viewType)
        }
        val scrap = holder as? ICustomItemViewHolder
        // The deleted holder is already out of the heap, so returning null makes RecyclerView
        // create a new holder.
        if (scrap != null && scrap.isRenderDeleted()) {
            // ViewHolder已经被删除
            return null
        }
        return holder
    }

    override fun putRecycledView(scrap: RecyclerView.ViewHolder) {
        // The check runs before the holder is stored, so it counts only holders already in the
        // heap.
        notifyAboundIfNeed(scrap)
        super.putRecycledView(scrap)
    }
}
