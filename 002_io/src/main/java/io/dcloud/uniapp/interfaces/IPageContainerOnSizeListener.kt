package io.dcloud.uniapp.interfaces

/**
 * Told the page container's new size, in px.
 */
interface IPageContainerOnSizeListener {
    fun onSizeChanged(pageId: String, width: Float, height: Float)
}
