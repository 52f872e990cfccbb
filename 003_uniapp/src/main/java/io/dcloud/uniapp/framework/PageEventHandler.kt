/*
 * On a page event, restarts the route of the current page and hands over a ClosePageCallback that
 * closes and re-renders the stored page.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.framework.runtime.getCurrentPage
import io.dcloud.uniapp.runtime.UniNativePage
import io.dcloud.uniapp.runtime.UniPageEvent

internal class PageEventHandler: (UniPageEvent) -> Unit {
    val page: UniNativePage;
    constructor(page: UniNativePage) : super() {
        this.page = page;
    } 
    override fun invoke(pageEvent: UniPageEvent) {
        // The non-null assertion throws if there is no current page when the event fires.
        var currentPage = getCurrentPage()!!;
        reStartPage(true, currentPage.route, ClosePageCallback(page));
    }
}
