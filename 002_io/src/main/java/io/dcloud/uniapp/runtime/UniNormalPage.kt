package io.dcloud.uniapp.runtime

/**
 * A page opened by navigation (navigateTo, redirectTo, switchTab...).
 */
interface UniNormalPage : UniPage
