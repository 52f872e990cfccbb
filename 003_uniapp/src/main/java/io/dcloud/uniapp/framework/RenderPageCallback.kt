/*
 * Re-renders a native page by calling render on the page's document.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.runtime.UniNativePage
import io.dcloud.uniapp.vue.render

internal class RenderPageCallback: () -> Unit {
    val page: UniNativePage;
    constructor(page: UniNativePage) : super() {
        this.page = page;
    } 
    override fun invoke() {
        val document = this.page.document;
        // The document goes in as both the first and third argument with null between them, and
        // the cast throws if the document is not a UniElement.
        render(document, null, document as UniElement);
    }
}
