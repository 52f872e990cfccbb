package io.dcloud.uniapp.runtime

import io.dcloud.uts.UTSObject

/**
 * scroll and scrollend of scroll-view, list-view and waterflow.
 */
class UniScrollEvent(type: String, detail: UniScrollEventDetail) : UniCustomEvent<UniScrollEventDetail>(type, detail)

/**
 * scrolltoupper: the direction reached ("top" or "left").
 */
class UniScrollToUpperEvent(type: String, detail: UniScrollToUpperEventDetail) : UniCustomEvent<UniScrollToUpperEventDetail>(type, detail)

class UniScrollToUpperEventDetail(var direction: String) : UTSObject()

/**
 * scrolltolower: the direction reached ("bottom" or "right").
 */
class UniScrollToLowerEvent(type: String, detail: UniScrollToLowerEventDetail) : UniCustomEvent<UniScrollToLowerEventDetail>(type, detail)

class UniScrollToLowerEventDetail(var direction: String) : UTSObject()

/**
 * Refresher events (refresherpulling, refresherrefresh, refresherrestore, refresherabort): the
 * pull distance in dip.
 */
class UniRefresherEvent(type: String, detail: UniRefresherEventDetail) : UniCustomEvent<UniRefresherEventDetail>(type, detail)

class UniRefresherEventDetail(var dy: Number) : UTSObject()

/**
 * startnestedscroll: the element that starts the nested scroll and whether a touch drives it.
 */
class UniStartNestedScrollEvent(type: String, target: UniElement?, var isTouch: Boolean) : UniEvent(type) {
    init {
        this.target = target
    }
}

/**
 * stopnestedscroll: whether a touch drove the nested scroll.
 */
class UniStopNestedScrollEvent(type: String, var isTouch: Boolean) : UniEvent(type)

/**
 * nestedprescroll: the distance about to scroll, in dip; a listener reports what it takes with
 * consumed().
 */
abstract class UniNestedPreScrollEvent(type: String, var deltaX: Number, var deltaY: Number, var isTouch: Boolean) : UniEvent(type) {
    abstract fun consumed(x: Number, y: Number)
}
