/*
 * Deferred callback run after the outer nested container scrolls past its headers; it then applies
 * the stored top offset to the list, unless that container is destroyed.
 */
package io.dcloud.uniapp.ui.component

class NestedScrollTopAction(
    private val nestedScrollParent: ScrollViewComponent,
    private val component: BasicRecyclerViewComponent,
    private val top: Float,
    private val animated: Boolean
) : () -> Unit {
    override fun invoke() {
        scrollToOffset()
    }

    fun scrollToOffset() {
        if (nestedScrollParent.isDestroyed) {
            return
        }
        val recyclerView = component.recyclerView ?: return

        recyclerView.setScrollTop(top, animated, null)
    }
}
