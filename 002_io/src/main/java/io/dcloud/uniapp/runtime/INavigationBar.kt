package io.dcloud.uniapp.runtime

/**
 * A page's navigation bar as the page drives it.
 */
interface INavigationBar {
    fun updateMultiWindowMode(isMultiWindow: Boolean)

    /**
     * Adjusts the bar to the page's scroll offset (transparent bars fade in).
     */
    fun updateByScroll(scrollY: Float)
    fun addNavigationBarDoubleClickListener(callback: () -> Unit)
    fun removeNavigationBarDoubleClickListener(callback: () -> Unit)
    fun removeAllNavigationBarDoubleClickListener()
}
