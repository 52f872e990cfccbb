/*
 * Closes the stored native page with empty options, passing a RenderPageCallback for that same
 * page as the close callback.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.runtime.UniNativePage
import io.dcloud.uts.Map

internal class ClosePageCallback: () -> Unit {
    val page: UniNativePage;
    constructor(page: UniNativePage) : super() {
        this.page = page;
    } 
    override fun invoke() {
        this.page.close(Map<String, Any>(), RenderPageCallback(page));
    }
}
