/*
 * Handles navigate-back requests by passing them to the shared _navigateBack routine, tagged with
 * NAVIGATE_BACK.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.extapi.ApiExecutor
import io.dcloud.uniapp.framework.runtime.NAVIGATE_BACK

object NavigateBackAction : (NavigateBackOptions?, ApiExecutor) -> Unit {
	override fun invoke(options: NavigateBackOptions?, res: ApiExecutor) {
		_navigateBack(NAVIGATE_BACK, options, res)
	}
}
