package io.dcloud.uniapp.appframe

import io.dcloud.uniapp.runtime.UniNativePage
import io.dcloud.uniapp.runtime.UniPageManager
import io.dcloud.uts.Map

/**
 * The pages of one app by id: creates them (UniPageManager), shows, hides and closes them in route order, and
 * reports closed pages.
 */
interface IUniNativePageManager : UniPageManager {
    fun findPageById(pageId: String): UniNativePage?
    fun showPage(page: UniNativePage, options: Map<String, Any?>?, function: (() -> Unit)?)
    fun hidePage(page: UniNativePage, options: Map<String, Any?>?)
    fun closePage(page: UniNativePage, options: Map<String, Any?>?, function: (() -> Unit)?)
    fun getTopPage(typeAll: Boolean): UniNativePage?
    fun getAllPages(): List<UniNativePage>
    fun destroy()
    fun setPageCloseCallback(function: (pageUrl: String, pageId: String) -> Unit)
    fun onPageClose(pageId: String, pageUrl: String)
    fun pauseRoute()
    fun resumeRoute()

    /** The topmost page that is not a dialog. */
    fun currentPage(): UniNativePage? {
        return getTopPage(false)
    }
}
