/*
 * Tap handler that ignores its event and invokes the onTabBarMidButtonTap callback with an empty
 * argument list.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uts.utsArrayOf

internal object TabBarMidButtonTapHandler : (event: UniEvent) -> Unit {
    override fun invoke(event: UniEvent) {
        io.dcloud.uniapp.extapi.invokeOnCallback("onTabBarMidButtonTap", utsArrayOf())
    }
}
