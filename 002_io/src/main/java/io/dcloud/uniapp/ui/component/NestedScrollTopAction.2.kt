/*
 * Holds a scroll-top request for one scroll container and applies it only if that container has
 * not been destroyed when invoked.
 */
package io.dcloud.uniapp.ui.component

class NestedScrollTopAction(
    private val component: BasicScrollContainerComponent<*>,
    private val top: Float,
    private val animated: Boolean
) : () -> Unit {

    fun runScrollTop() {
        if (!component.isDestroyed()) {
            component.setInnerViewScrollTop(top, animated)
        }
    }

    override fun invoke() {
        runScrollTop()
    }
}
