package io.dcloud.uniapp.interfaces

/**
 * Called by the page container on each frame it draws.
 */
interface OnFrameCallback {
    fun doFrame()
}
