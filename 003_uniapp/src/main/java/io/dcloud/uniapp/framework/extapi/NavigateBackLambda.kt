/*
 * Handles a back navigation and settles the optional ApiExecutor. The current page, or else its
 * topmost dialog page, can block the back through the back-press hook. Otherwise the before-route
 * hooks run, and the code relaunches the entry page, quits, or closes pages. Only the page-closing
 * path runs ON_SHOW and the after-route hooks.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.extapi.ApiExecutor
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.`$vm`
import io.dcloud.uniapp.framework.getCurrentPages
import io.dcloud.uniapp.framework.runtime.ANIMATION_DURATION
import io.dcloud.uniapp.framework.runtime.ANIMATION_TYPE
import io.dcloud.uniapp.framework.runtime.NAVIGATE_BACK
import io.dcloud.uniapp.framework.runtime.ON_SHOW
import io.dcloud.uniapp.framework.runtime.REDIRECT_TO
import io.dcloud.uniapp.framework.runtime.invokeAfterRouteHooks
import io.dcloud.uniapp.framework.runtime.invokeBeforeRouteHooks
import io.dcloud.uniapp.framework.runtime.invokeCurrentPageHook
import io.dcloud.uniapp.framework.runtime.invokePageOnBackPress
import io.dcloud.uniapp.framework.runtime.isTabPage
import io.dcloud.uniapp.framework.vm
import io.dcloud.uniapp.runtime.UniDialogPage
import io.dcloud.uniapp.runtime.UniNormalPage
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.minus
import kotlin.Unit

internal object NavigateBackLambda : (String, NavigateBackOptions?, ApiExecutor?) -> Unit {
	override fun invoke(from: String, options: NavigateBackOptions?, res: ApiExecutor?) {
		val pages = getCurrentPages();
		if (pages.length == 0) {
			res?.reject?.invoke(NavigateBackFailImpl("getCurrentPage is empty"));
			return;
		}
		val currentPage = pages[pages.length - 1] as UniNormalPage
		// 判断页面是否阻止后退
		var onBackPressRes = invokePageOnBackPress(currentPage.vm!!, from);
		// The topmost dialog page is asked only when the page itself did not return true, and its
		// answer replaces the page's answer.
		if (onBackPressRes !== true) {
			val dialogPages = currentPage.getDialogPages?.invoke() as UTSArray<UniDialogPage>
			// 有 dialogPage 时，由最上层的 dialogPage 判断是否阻止后退
			if (dialogPages.length > 0) {
				val dialogPage = dialogPages[dialogPages.length - 1];
				onBackPressRes = invokePageOnBackPress(dialogPage.`$vm` as Page, from)
			}
		}
		// A blocked back still resolves the executor rather than rejecting it.
		if (onBackPressRes == true) {
			res?.resolve?.invoke(null);
			return
		}
		invokeBeforeRouteHooks(NAVIGATE_BACK);
		if (isDirectPage(currentPage.vm!!)) {
			// 直接进入的页面
			reLaunchEntryPage();
		} else if (isTabPage(currentPage.vm!!) || pages.length == 1) {
			// Tab pages, and a page that is alone in the stack, quit instead of closing.
			quit();
		} else {
			// 关闭指定层级的页面
			if (options != null) {
				// Example: with 5 pages and delta 3, min(3, 4) = 3 and splice(2, 2) removes
				// indices 2 and 3. Those two close without animation, then the current page at
				// index 4 closes, so 3 pages close in all. With 3 pages, a delta of 10 is clamped
				// to 2.
				if (options.delta != null && options.delta!! > 1) {
					val len = pages.length;
					options.delta = Math.min(options.delta!!, len - 1);
					// 需要关闭井把页面出栈的
					val umOpendedPages = pages.splice(len - options.delta!!, options.delta!! - 1);
					// 注意要反过来，从上一层到下一层关闭
					umOpendedPages.reverse();
					umOpendedPages.forEach(fun(opendPage) {
						(opendPage as UniNormalPage).vm!!.`$close`(
							Map(
								_uA(
									_uA(ANIMATION_TYPE, "none")
								)
							)
						);
					});
				}
			}
			// 当前页面关闭
			var animationType = options?.animationType ?: DEFAULT_ANIMATION_NAVIGATE_BACK;
			var animationDuration = options?.animationDuration ?: DEFAULT_ANIMATION_DURATION;
			// A page opened by redirect always uses the out animation and the default duration,
			// whatever the caller passed.
			if (currentPage.vm!!.openType == REDIRECT_TO) {
				animationType = DEFAULT_ANIMATION_OUT;
				animationDuration = DEFAULT_ANIMATION_DURATION;
			}
			currentPage.vm!!.`$close`(
				Map(
					_uA(
						_uA(ANIMATION_TYPE, animationType),
						_uA(ANIMATION_DURATION, animationDuration)
					)
				)
			);
			// Runs after `$close`, so the hook reaches whichever page is current at that point.
			invokeCurrentPageHook(ON_SHOW);
			invokeAfterRouteHooks(NAVIGATE_BACK);
		}
		// Every path that was not blocked resolves with null, including relaunch and quit.
		res?.resolve?.invoke(null)
	}
}
