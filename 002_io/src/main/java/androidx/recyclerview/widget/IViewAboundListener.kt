package androidx.recyclerview.widget

/** Told when the recycled-view pool is full for a view type, so the holder's node can be released. */
interface IViewAboundListener {
    fun onViewAbound(viewHolder: ICustomItemViewHolder)
}
