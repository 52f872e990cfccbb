/*
 * Scrolls the current page's root scroll-view to a target offset. The offset comes from scrollTop
 * or from a selector's element position, plus an optional offsetTop.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.extapi.ApiExecutor
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.runtime.currentPage
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uts.compareTo
import io.dcloud.uts.plus

object PageScrollToAction : (PageScrollToOptions, ApiExecutor) -> Unit {
	override fun invoke(options: PageScrollToOptions, res: ApiExecutor) {
		val currentPage: Page? = currentPage
		val scrollViewNode: UniElement? = currentPage?.`$el`
		if (scrollViewNode == null || scrollViewNode.tagName != "SCROLL-VIEW") {
			res.reject(PageScrollToFailImpl("selector invalid"))
			return
		}
		var top = options.scrollTop
		if (options.selector != null) {
			// The queried top is made absolute by adding the current scrollTop. For example, a
			// queried top of 100 with a scrollTop of 300 gives 400.
			top = queryElementTop(currentPage!!, options.selector as String)
			if (top != null) {
				top = top!! + scrollViewNode.getAnyAttribute("scrollTop") as Number
			}
		}
		// offsetTop is applied only after this check, so only the base position has to be
		// non-negative.
		if (top == null || top < 0) {
			res.reject(PageScrollToFailImpl("top or selector invalid"))
			return
		}
		if (options.offsetTop != null) {
			top = top!! + options.offsetTop as Number
		}
		scrollViewNode.setAnyAttribute("scrollTop", top)
		res.resolve(null)
		return
	}
}
