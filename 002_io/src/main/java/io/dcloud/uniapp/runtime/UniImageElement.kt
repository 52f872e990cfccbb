/*
 * Image element with a source, width and height getters, and load and error handlers.
 */
package io.dcloud.uniapp.runtime

interface UniImageElement : UniElement {
    /**
     * Null clears a handler.
     */
    var onload: (() -> Unit)?
    var onerror: (() -> Unit)?

    fun getWidth(): Number
    fun getHeight(): Number

    var src: String
}
