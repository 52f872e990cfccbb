/*
 * Performs a deferred navigate-to. It calls navigate with the normalized URL, the animation type
 * and duration (falling back to the default in-animation and duration when unset) and the recorded
 * start time, then resolves the executor with null.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.extapi.ApiExecutor
import io.dcloud.uniapp.framework.runtime.ANIMATION_DURATION
import io.dcloud.uniapp.framework.runtime.ANIMATION_TYPE
import io.dcloud.uniapp.framework.runtime.NAVIGATE_TO
import io.dcloud.uniapp.framework.runtime.navigate
import io.dcloud.uts.Map
import io.dcloud.uts._uA

class NavigateToCallback(private val options: NavigateToOptions, private val navigationStart: Number, private val res: ApiExecutor) : () -> Unit {
	override fun invoke() {
		val url = options.url as String
		navigate(url, Map(_uA(_uA(ANIMATION_TYPE, options.animationType ?: DEFAULT_ANIMATION_IN), _uA(ANIMATION_DURATION, options.animationDuration ?: DEFAULT_ANIMATION_DURATION))), NAVIGATE_TO, null, navigationStart)
		res.resolve(null)
		return
	}
}
