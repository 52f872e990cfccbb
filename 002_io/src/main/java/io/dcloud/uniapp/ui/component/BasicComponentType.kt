/*
 * Holds the tag strings of the built-in components as compile-time constants, so code compares
 * against one shared spelling. The values are lowercase and hyphenated, for example "list-item",
 * while WATER_FLOW is spelled "waterflow".
 */
package io.dcloud.uniapp.ui.component

/**
 * 内置组件
 */
object BasicComponentType {
    const val TEXT = "text"
    const val IMAGE = "image"
    const val LIST_VIEW = "list-view"
    const val LIST_ITEM = "list-item"
    const val WATER_FLOW = "waterflow"
    const val FLOW_ITEM = "flow-item"
    const val VIEW = "view"
    const val SCROLL_VIEW = "scroll-view"
    const val WEB_VIEW = "web-view"
    const val INPUT = "input"
    const val TEXTAREA = "textarea"
    const val BARCODE = "barcode"
    const val REFRESH = "refresh"
    const val LOADING = "loading"
    const val RICH_TEXT = "rich-text"
    const val CANVAS = "canvas"
    const val TABS = "tabs"
    const val SWIPER = "swiper"
    const val SWIPER_ITEM = "swiper-item"
    const val LOADING_INDICATOR = "loading-indicator"
    const val STICKY_HEADER = "sticky-header"
    const val STICKY_SECTION = "sticky-section"
    const val BUTTON = "button"
    const val NATIVE_VIEW = "native-view"

    /**
     * The nested-scroll and share-element tags are grouped apart from the others but use the same
     * form.
     */
    const val NESTED_SCROLL_HEADER = "nested-scroll-header"
    const val NESTED_SCROLL_BODY = "nested-scroll-body"
    const val SHARE_ELEMENT = "share-element"

}
