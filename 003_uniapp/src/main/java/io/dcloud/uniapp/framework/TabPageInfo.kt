/*
 * Pairs a Page with a flag that marks whether it is the first one.
 */
package io.dcloud.uniapp.framework

open class TabPageInfo (
    open var page: Page,
    open var isFirst: Boolean,
)
