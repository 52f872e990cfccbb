/*
 * Sets the contract for mapping a resource name, a type category and a Uri to the Uri to use. The
 * category strings are kept as companion constants, and the default category is the image one.
 */
package io.dcloud.animation

import android.net.Uri

abstract class ResourceUriResolver() {

    companion object{
        val requestType = "request"

        val fontType = "font"

        fun getDefaultType(): String {
            return imageType
        }

        val imageType = "image"

        val videoType = "video"

        val bundleType = "bundle"

        val linkType = "link"

        val webType = "web"

        val fileType = "file"

        val othersType = "others"
    }

    abstract fun resolveUri(name: String, type: String, uri: Uri): Uri
}
