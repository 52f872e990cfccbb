/*
 * Implements switchTab. It resolves the URL to a tab index, then, after a zero-delay timer,
 * selects that tab and closes every page stacked above the nearest tab page. Calls arriving before
 * the entry page routes are handled are queued in switchTabPagesBeforeEntryPages instead of being
 * run. Paths that are not tab pages are rejected.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.extapi.ApiExecutor
import io.dcloud.uniapp.framework.getCurrentPages
import io.dcloud.uniapp.framework.runtime.ANIMATION_TYPE
import io.dcloud.uniapp.framework.runtime.SwitchTabPage
import io.dcloud.uniapp.framework.runtime.changeTabBarIndex
import io.dcloud.uniapp.framework.runtime.entryPageState
import io.dcloud.uniapp.framework.runtime.getTabBarIndex
import io.dcloud.uniapp.framework.runtime.isTabPage
import io.dcloud.uniapp.framework.runtime.parseUrl
import io.dcloud.uniapp.framework.runtime.switchTabPagesBeforeEntryPages
import io.dcloud.uniapp.framework.vm
import io.dcloud.uniapp.runtime.UniNormalPage
import io.dcloud.uts.Map
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.dec
import io.dcloud.uts.minus
import io.dcloud.uts.setTimeout

internal object SwitchTabHandler : (SwitchTabOptions, ApiExecutor) -> Unit {
    override fun invoke(options: SwitchTabOptions, res: ApiExecutor) {
        // queue the call until the entry page routes have been handled
        if (!entryPageState.handledBeforeEntryPageRoutes) {
            switchTabPagesBeforeEntryPages.push(SwitchTabPage(options));
            return;
        }

        val info = parseUrl(options.url)
        val path = info.path
        val query = info.query
        // getTabBarIndex yields -1 for a path that is not a tab page.
        val selected = getTabBarIndex(path)
        // 检查是否为 tab 页面
        if (selected == -1) {
            res.reject(SwitchTabFailImpl("page $path is not tab page"))
            return
        }
        // The page stack is captured now, before the timer runs, so the loop below works on this
        // snapshot.
        val _pages = getCurrentPages()
        setTimeout({
            // change tabBar index
            changeTabBarIndex(selected, path, query)
            // close the pages above the nearest tab page
            var index: Number = _pages.length - 1
            while (index >= 0) {
                val pageInstance = _pages[index]
                if (isTabPage((pageInstance as UniNormalPage).vm!!)) {
                    break;
                }
                val currentPage = pageInstance.vm!!
                currentPage.`$close`(Map<String, Any>(_uA(
                    _uA(ANIMATION_TYPE, "none")
                )))
                index--
            }
            res.resolve(null)
        }, 0)
    }
}
