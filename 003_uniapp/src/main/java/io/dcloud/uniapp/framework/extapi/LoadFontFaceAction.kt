/*
 * Loads a font face either app-wide or for the current page. After removeUrlWrap cleans the
 * source, global requests go straight to appLoadFontFace. Page-scoped requests need a current page
 * and skip any family already in that page's font family set.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.extapi.ApiExecutor
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.runtime.appLoadFontFace
import io.dcloud.uniapp.framework.runtime.currentPage

object LoadFontFaceAction : (LoadFontFaceOptions, ApiExecutor) -> Unit {
	override fun invoke(options: LoadFontFaceOptions, res: ApiExecutor) {
		options.source = removeUrlWrap(options.source)
		if (options.global == true) {
			appLoadFontFace(getLoadFontFaceOptions(options = options, res = res))
		} else {
			val page: Page? = currentPage
			if (page == null) {
				res.reject(LoadFontFaceFailImpl("page is not ready", 99))
				return
			}
			// A family already registered on this page is not loaded a second time; the call succeeds at once.
			if (page.`$fontFamilySet`.has(options.family)) {
				res.resolve(null)
				return
			}
			// The family is recorded before loading starts, so a repeat call resolves at once even
			// while this load is still pending.
			page.`$fontFamilySet`.add(options.family)
			appLoadFontFace(getLoadFontFaceOptions(options = options, res = res))
		}
	}
}
