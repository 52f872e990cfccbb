/*
 * Starts a navigate-to request. If entry-page routes are not yet handled, the request is queued.
 * Otherwise it takes a start timestamp, normalizes the URL, fires the current page's ON_HIDE hook
 * and schedules NavigateToCallback to perform the navigation.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.extapi.ApiExecutor
import io.dcloud.uniapp.framework.runtime.NAVIGATE_TO
import io.dcloud.uniapp.framework.runtime.NavigateToPage
import io.dcloud.uniapp.framework.runtime.NormalizeRouteOptionsResult
import io.dcloud.uniapp.framework.runtime.entryPageState
import io.dcloud.uniapp.framework.runtime.invokeCurrentPageHook
import io.dcloud.uniapp.framework.runtime.navigateToPagesBeforeEntryPages
import io.dcloud.uniapp.framework.runtime.normalizeRouteOptions
import io.dcloud.uts.Date
import io.dcloud.uts.setTimeout

object NavigateToAction : (NavigateToOptions, ApiExecutor) -> Unit {
	override fun invoke(options: NavigateToOptions, res: ApiExecutor) {
		// Routes requested before the entry page is handled are queued
		if (!entryPageState.handledBeforeEntryPageRoutes) {
			// A queued request returns without resolving or rejecting res.
			navigateToPagesBeforeEntryPages.push(NavigateToPage(options))
			return
		}
		val navigationStart = Date.now()
		// A non-empty errMsg from normalization rejects the request, and nothing is hidden or
		// navigated.
		val normalizeRouteOptionsResult: NormalizeRouteOptionsResult = normalizeRouteOptions(NAVIGATE_TO, options.url as String)
		if (normalizeRouteOptionsResult.errMsg.length > 0) {
			res.reject(NavigateToFailImpl(normalizeRouteOptionsResult.errMsg))
			return
		}
		options.url = normalizeRouteOptionsResult.url
		invokeCurrentPageHook(io.dcloud.uniapp.framework.runtime.ON_HIDE)
		// The zero-delay timeout runs the navigation after this call returns, so ON_HIDE has
		// already run.
		setTimeout(NavigateToCallback(options, navigationStart, res), 0)
	}
}
