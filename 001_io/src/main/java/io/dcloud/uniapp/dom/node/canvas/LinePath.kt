package io.dcloud.uniapp.dom.node.canvas

import android.graphics.Path

/**
 * One recorded path of a DrawableCanvas. A path started by beginPath() marks where a stroke or
 * fill collects its paths back to (DrawableResource.drawPaths).
 */
class LinePath : Path() {
    private var begin = false

    /**
     * Starts a new path: drops what this path held and marks it as a beginning.
     */
    fun beginPath() {
        reset()
        begin = true
    }

    fun isBeginPath(): Boolean {
        return begin
    }
}
