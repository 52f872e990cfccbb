/*
 * Closes dialog pages and reports the outcome through the options' success, fail and complete
 * callbacks. With no dialogPage given, it closes every dialog page of the current page. With one
 * given, it first checks that page against its parent and the page stack. Both paths pass the same
 * animation map to each `$close` call.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.`$vm`
import io.dcloud.uniapp.framework.getCurrentPages
import io.dcloud.uniapp.framework.runtime.ANIMATION_DURATION
import io.dcloud.uniapp.framework.runtime.ANIMATION_TYPE
import io.dcloud.uniapp.framework.runtime.getCurrentPage
import io.dcloud.uniapp.framework.runtime.isSystemDialogPage
import io.dcloud.uniapp.framework.runtime.isTabPage
import io.dcloud.uniapp.framework.vm
import io.dcloud.uniapp.runtime.UniPage
import io.dcloud.uts.Map
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.dec
import io.dcloud.uts.minus
import kotlin.Unit

internal object CloseDialogPageLambda : (CloseDialogPageOptions?) -> Unit {
	override fun invoke(options: CloseDialogPageOptions?) {
		// A "pop-out" animation type is rewritten to "none" on the caller's own options object,
		// before the defaults are filled in.
		if ("pop-out" == (options?.animationType)) {
			options?.animationType = "none";
		}
		val closeOptions = Map<String, Any>(
			_uA(
				_uA(
					ANIMATION_TYPE,
					options?.animationType ?: DEFAULT_ANIMATION_OUT__1
				),
				_uA(
					ANIMATION_DURATION,
					options?.animationDuration ?: DEFAULT_ANIMATION_DURATION__1
				)
			)
		)
		if (options?.dialogPage == null) {
			// 未指定 dialogPage 时关闭当前页面的全部 dialogPage
			val currentPage = getCurrentPage();
			if (currentPage == null) {
				// Callbacks fire only when options exist, so a call with null options fails with
				// no report.
				if (options != null) {
					val failRes = CloseDialogPageFailImpl("currentPage is null")
					options.fail?.invoke(failRes);
					options.complete?.invoke(failRes);
				}
				return;
			}
			val dialogPages = currentPage.getDialogPages();
			// Walks from the last dialog page down to index 0, so the topmost one closes first.
			var i = dialogPages.length - 1;
			while (i >= 0) {
				(dialogPages[i].`$vm` as Page).`$close`(closeOptions);
				i--;
			}
			if (options != null) {
				val successRes = CloseDialogPageSuccessImpl()
				options.success?.invoke(successRes);
				options.complete?.invoke(successRes);
			}
		} else {
			val dialogPage = options?.dialogPage!!;
			val currentPages = getCurrentPages();
			val parentPage = dialogPage.getParentPage?.invoke() as UniPage?;
			//系统Dialog页面
			if (isSystemDialogPage(dialogPage)) {
				(dialogPage.`$vm` as Page).`$close`(closeOptions);
				// System dialog pages skip validation, and no success or complete callback fires
				// for them.
				return;
			}
			// Rejects the page if it has no `$dialogOptions` or no parent, if its parent is
			// neither a tab page nor in the page stack, or if the parent's dialog list does not
			// contain it.
			if ((dialogPage.`$vm` as Page).`$dialogOptions` == null || parentPage == null || !(isTabPage(parentPage!!.vm!!) || currentPages.indexOf(parentPage) != -1) || parentPage.getDialogPages?.invoke()!!.indexOf(dialogPage) == -1) {
				if (options != null) {
					val errRes = CloseDialogPageFailImpl("dialogPage is not a valid page")
					options.fail?.invoke(errRes);
					options.complete?.invoke(errRes);
				}
				return;
			}
			(dialogPage.`$vm` as Page).`$close`(closeOptions);
			if (options != null) {
				val successRes = CloseDialogPageSuccessImpl()
				options.success?.invoke(successRes);
				options.complete?.invoke(successRes);
			}
		}
	}
}
