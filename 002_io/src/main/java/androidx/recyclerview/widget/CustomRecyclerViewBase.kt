package androidx.recyclerview.widget

/** A recycler view bound to a list element: the element's id. */
interface CustomRecyclerViewBase {
    fun getRecyclerId(): String
}
