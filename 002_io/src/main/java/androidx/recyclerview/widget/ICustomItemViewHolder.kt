package androidx.recyclerview.widget

import io.dcloud.uniapp.runtime.UniElementImpl

/** A view holder that remembers the DOM node (list item) its view was built for. */
interface ICustomItemViewHolder {
    var node: UniElementImpl?

    /** Whether the node has been unmounted while the holder sat in a cache. */
    fun isRenderDeleted(): Boolean
}
