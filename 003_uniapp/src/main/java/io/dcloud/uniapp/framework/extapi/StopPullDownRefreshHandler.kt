/*
 * Stops the pull-down refresh on the current page's native page; with no current page it silently
 * does nothing.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.framework.runtime.currentPage

internal object StopPullDownRefreshHandler : () -> Unit {
    override fun invoke() {
        val currentPage = currentPage
        if (currentPage == null) {
            return
        }
        currentPage.`$nativePage`!!.stopPullDownRefresh()
    }
}
