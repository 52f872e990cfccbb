/*
 * Handles a tap on the tab bar's middle button by invoking the onTabBarMidButtonTap callbacks with
 * an empty argument array.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.extapi.invokeOnCallback
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uts.UTSArray

internal object TabBarMidButtonTapHandler: (UniEvent) -> Unit {
    override operator fun invoke(event: UniEvent) {
        invokeOnCallback("onTabBarMidButtonTap", UTSArray());
    }
}
