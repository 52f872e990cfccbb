package androidx.recyclerview.widget

import io.dcloud.uniapp.runtime.UniElementImpl

/** An adapter whose items are DOM nodes: the node shown at an adapter position. */
interface ICustomRecyclerAdapter {
    fun getChildNodeByAdapterPosition(position: Int): UniElementImpl?
}
