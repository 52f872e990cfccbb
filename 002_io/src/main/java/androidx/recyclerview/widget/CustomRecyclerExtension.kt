/*
 * Gives RecyclerView a view for a requested position before it falls back to its pool. It searches
 * attached scrap first, then the cached views. A holder is accepted only if all of these hold: its
 * adapter position and view type match, it is neither invalid nor removed, it implements
 * ICustomItemViewHolder, and its node is the same element as the child at that position under the
 * recycler node found by pageId and recyclerId. Each lookup stores the requested position in
 * currentPosition, which CustomRecyclerPool reads when it matches nodes.
 */
package androidx.recyclerview.widget

import android.view.View
import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.runtime.UniElementImpl

/**
 * recycler 复用优化
 */
class CustomRecyclerExtension(private val recyclerId: String, private val pageId: String) :
    RecyclerView.ViewCacheExtension() {
    /**
     * 当前viewHolder的位置
     */
    var currentPosition: Int = 0
        private set

    override fun getViewForPositionAndType(
        recycler: RecyclerView.Recycler,
        position: Int,
        type: Int
    ): View? {
        // This is set before either search, so it keeps the requested position even when no view
        // is found.
        currentPosition = position
        var itemView = findInAttachedScrap(recycler, position, type)
        if (itemView == null) {
            // Cached views are searched only when attached scrap gives no match.
            itemView = findInCachedScrap(recycler, position, type)
        }
        return itemView
    }

    /**
     * 二级缓存中获取视图
     */
    private fun findInCachedScrap(recycler: RecyclerView.Recycler, position: Int, type: Int): View? {
        val viewHolders = recycler.mCachedViews
        val holder = findBestHolder(viewHolders, position, type)
        if (holder != null) {
            // Removing the holder from the cache stops the same holder being handed out again.
            recycler.mCachedViews.remove(holder)
            return holder.itemView
        }
        return null
    }

    /**
     * 一级缓存中获取视图
     */
    fun findInAttachedScrap(
        recycler: RecyclerView.Recycler,
        position: Int,
        type: Int,
    ): View? {
        val viewHolders = recycler.mAttachedScrap
        val holder = findBestHolder(viewHolders, position, type)
        if (holder != null) {
            // Unscrapping takes the holder out of the attached scrap before its view is returned.
            holder.unScrap()
            return holder.itemView
        }
        return null
    }

    private fun findBestHolder(
        viewHolders: ArrayList<RecyclerView.ViewHolder>, position: Int,
        type: Int,
    ): RecyclerView.ViewHolder? {
        val scrapCount = viewHolders.size
        // Try first for an exact, non-invalid match from scrap.
        for (i in 0 until scrapCount) {
            val holder = viewHolders[i]
            // The first match in list order wins, and an empty list gives null.
            if (isTheBestHolder(position, type, holder)) {
                return holder
            }
        }
        return null
    }

    /**
     * 最佳缓存的ViewHolder
     */
    fun isTheBestHolder(
        position: Int,
        type: Int,
        scrapHolder: RecyclerView.ViewHolder
    ): Boolean {

        // The cheap holder checks run first, so the node tree is searched only for candidates that
        // pass them.
        if (scrapHolder.adapterPosition != position || scrapHolder.isInvalid || scrapHolder.isRemoved) {
            return false
        }
        if (scrapHolder.itemViewType != type) {
            return false
        }
        if (scrapHolder !is ICustomItemViewHolder) {
            return false
        }
        val currentRecycler =
            UniAppManager.getCurrentApp().findNodeAllById(pageId, recyclerId)!!
        // The child is looked up by the requested position, so the match needs the node tree and
        // the adapter to agree on positions.
        val currentRenderNode = currentRecycler.getChildNodeAt(position) as UniElementImpl?
        return isNodeEquals(scrapHolder.node, currentRenderNode)
    }

    companion object {
        /**
         * 比较两个RenderNode
         */
        fun isNodeEquals(node1: UniElementImpl?, node2: UniElementImpl?): Boolean {
            // Two nulls count as unequal, so a holder without a node never matches a missing
            // child.
            if (node1 == null || node2 == null) {
                return false
            }
            return node1 == node2
        }
    }
}
