package io.dcloud.uniapp.runtime

interface UniImageElement : UniElement {
    /**
     * These handlers are non-null, so clear one by assigning an empty lambda.
     */
    var onload: () -> Unit
    var onerror: () -> Unit

    fun getWidth(): Number
    fun getHeight(): Number

    fun getSrc(): String
    fun setSrc(value: String)
}
