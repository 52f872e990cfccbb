package io.dcloud.uniapp.extapi

// The app-facing route and query calls; each is the body defined in framework.extapi.

val navigateTo get() = io.dcloud.uniapp.framework.extapi.navigateTo

val redirectTo get() = io.dcloud.uniapp.framework.extapi.redirectTo

val reLaunch get() = io.dcloud.uniapp.framework.extapi.reLaunch

val navigateBack get() = io.dcloud.uniapp.framework.extapi.navigateBack

val switchTab get() = io.dcloud.uniapp.framework.extapi.switchTab

val createSelectorQuery get() = io.dcloud.uniapp.framework.extapi.createSelectorQuery
