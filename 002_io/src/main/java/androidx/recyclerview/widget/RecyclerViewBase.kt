package androidx.recyclerview.widget

/** A recycler view that can find a holder for a position in its caches as well as on screen. */
interface RecyclerViewBase {
    fun getViewHolderForPosition(position: Int): RecyclerView.ViewHolder?
}
