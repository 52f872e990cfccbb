package io.dcloud.uniapp.runtime

import io.dcloud.uts.Map

/**
 * Creates the native side of pages for the framework.
 */
interface UniPageManager {
    fun createPage(
        pageUrl: String,
        pageId: String,
        pageStyle: Map<String, Any>,
        pageOptions: Map<String, Any>? = null
    ): UniNativePage

    /**
     * A dialog page shown over parentPage (or the current page when null).
     */
    fun createDialogPage(
        pageUrl: String,
        pageId: String,
        pageStyle: Map<String, Any>,
        parentPage: UniNativePage?,
        dialogOptions: Map<String, Any>?,
        pageOptions: Map<String, Any>? = null
    ): UniNativePage
}
