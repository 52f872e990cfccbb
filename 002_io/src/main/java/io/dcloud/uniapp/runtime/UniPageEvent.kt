package io.dcloud.uniapp.runtime

import io.dcloud.uniapp.appframe.IUniNativePage

/**
 * Event dispatched to a page's listeners (onReady, onPullDownRefresh, onReachBottom...).
 */
open class UniPageEvent(type: String) : UniEvent(type)

/**
 * onPageScroll: the page's scroll offset in dip.
 */
class UniPageScrollEvent(type: String, var scrollTop: Number) : UniPageEvent(type)

/**
 * Window size carried by a resize event, in dip.
 */
class UniResizeEventSize(var windowWidth: Number, var windowHeight: Number, var screenWidth: Number, var screenHeight: Number)

/**
 * onResize: the new orientation ("portrait" or "landscape") and window size.
 */
class UniResizeEvent(type: String, var deviceOrientation: String, var size: UniResizeEventSize) : UniPageEvent(type)

/**
 * onRestart: the page whose activity the system recreated.
 */
class UniPageRestartEvent(type: String, var page: IUniNativePage) : UniPageEvent(type)

/**
 * onTabItemTap: the tapped tab bar item's index, text and page path.
 */
class UniTabItemTapEvent(type: String, var index: Number, var text: String, var pagePath: String) : UniPageEvent(type)

/**
 * Search input change and confirm in the navigation bar: the current text.
 */
class UniNavigationBarSearchInputEvent(type: String, var text: String) : UniPageEvent(type)

/**
 * A navigation bar button tap: the tapped button's settings and its index in the style's button
 * list (-1 when not found).
 */
class UniNavigationBarButtonTapEvent(type: String) : UniPageEvent(type) {
    var _type: String? = null
    var color: String? = null
    var background: String? = null
    var colorPressed: String? = null
    var float: String? = null
    var fontWeight: String? = null
    var fontSize: String? = null
    var fontSrc: String? = null
    var select: Boolean? = null
    var text: String? = null
    var width: String? = null
    var index: Number = -1
}
