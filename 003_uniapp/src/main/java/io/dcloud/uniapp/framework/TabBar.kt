package io.dcloud.uniapp.framework

import io.dcloud.uniapp.runtime.UniTabsElement

/** The app's tab bar, or null when the app has none. */
val tabBar: UniTabsElement?
    get() = getTabBar()
