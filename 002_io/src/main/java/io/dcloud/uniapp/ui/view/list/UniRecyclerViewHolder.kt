/*
 * Holds an item view and the element currently bound to it. The adapter reassigns node on each
 * rebind, and node may be null.
 */
package io.dcloud.uniapp.ui.view.list

import android.view.View
import androidx.recyclerview.widget.ICustomItemViewHolder
import androidx.recyclerview.widget.RecyclerView
import io.dcloud.uniapp.runtime.UniElementImpl

open class UniRecyclerViewHolder(itemView: View, override var node: UniElementImpl?) : RecyclerView.ViewHolder(itemView), ICustomItemViewHolder {

    /**
     * 缓存中的 node 是否已被卸载
     */
    override fun isRenderDeleted(): Boolean {
        // A null node counts as not deleted. Otherwise the result is the element's isDestroy flag.
        return this.node?.isDestroy ?: false
    }
}
