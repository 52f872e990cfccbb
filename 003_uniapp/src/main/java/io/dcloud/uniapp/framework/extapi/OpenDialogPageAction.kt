/*
 * Opens a dialog page and returns it, or returns null on failure. The URL is normalized with
 * NAVIGATE_TO rules, and an optional parent page must be among the current pages. Failures call
 * fail, then complete, synchronously. On success, navigateDialogPage receives the animation
 * settings, the dialog flags and an OpenDialogPageCallback that reports success later.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.framework.getCurrentPages
import io.dcloud.uniapp.framework.runtime.ANIMATION_DURATION
import io.dcloud.uniapp.framework.runtime.ANIMATION_TYPE
import io.dcloud.uniapp.framework.runtime.NAVIGATE_TO
import io.dcloud.uniapp.framework.runtime.NormalizeRouteOptionsResult
import io.dcloud.uniapp.framework.runtime.navigateDialogPage
import io.dcloud.uniapp.framework.runtime.normalizeRouteOptions
import io.dcloud.uniapp.runtime.UniPage
import io.dcloud.uts.Date
import io.dcloud.uts.Map
import io.dcloud.uts._uA

object OpenDialogPageAction : (OpenDialogPageOptions) -> UniPage? {
	override fun invoke(options: OpenDialogPageOptions): UniPage? {
		val navigationStart = Date.now()
		val normalizeRouteOptionsResult: NormalizeRouteOptionsResult = normalizeRouteOptions(NAVIGATE_TO, options.url as String)
		if (normalizeRouteOptionsResult.errMsg.length > 0) {
			val res = OpenDialogPageFailImpl(normalizeRouteOptionsResult.errMsg)
			if (options.fail != null) {
				options.fail?.invoke(res)
			}
			if (options.complete != null) {
				options.complete?.invoke(res)
			}
			return null
		}
		if (options.parentPage != null) {
			// A parentPage that is not in the current page list is rejected. A null parentPage
			// skips this check entirely.
			if (getCurrentPages().indexOf(options.parentPage) == -1) {
				val res = OpenDialogPageFailImpl("parentPage is not a valid page")
				if (options.fail != null) {
					options.fail?.invoke(res)
				}
				if (options.complete != null) {
					options.complete?.invoke(res)
				}
				return null
			}
		}
		options.url = normalizeRouteOptionsResult.url
		// A "pop-in" animation becomes "none". Other types pass through unchanged, and a null type
		// falls back to the default in-animation below.
		if (options.animationType == "pop-in") {
			options.animationType = "none"
		}
		// The three dialog flags are forwarded as given, including nulls.
		val dialogPage: UniPage? = navigateDialogPage(options.url as String, Map(_uA(_uA(ANIMATION_TYPE, options.animationType ?: DEFAULT_ANIMATION_IN__1), _uA(ANIMATION_DURATION, options.animationDuration ?: DEFAULT_ANIMATION_DURATION__1))), NAVIGATE_TO, navigationStart, Map(_uA(_uA("disableEscBack", options.disableEscBack), _uA("parentPage", options.parentPage), _uA("triggerParentHide", options.triggerParentHide))), OpenDialogPageCallback(options))
		return dialogPage
	}
}
