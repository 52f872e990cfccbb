package androidx.recyclerview.widget

/** Fills the layout params of the item at an adapter position (size and margins). */
interface ItemLayoutParams {
    fun getItemLayoutParams(position: Int, lp: RecyclerView.LayoutParams)
}
