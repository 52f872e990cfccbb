/*
 * Starts the pull-down refresh on the current page's native page and resolves with null. If no
 * page is current yet, it rejects with "page is not ready" and code 4.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.extapi.ApiExecutor
import io.dcloud.uniapp.framework.runtime.currentPage

internal object StartPullDownRefreshHandler :
    (StartPullDownRefreshOptions?, ApiExecutor) -> Unit {
    override fun invoke(options: StartPullDownRefreshOptions?, res: ApiExecutor) {
        val currentPage = currentPage
        if (currentPage == null) {
            res.reject(StartPullDownRefreshFailImpl("page is not ready", 4))
            return
        }
        currentPage.`$nativePage`!!.startPullDownRefresh()
        res.resolve(null)
    }
}
