package io.dcloud.uniapp.util

import io.dcloud.uniapp.runtime.UniAppEvent
import io.dcloud.uniapp.runtime.UniKeyEvent
import io.dcloud.uniapp.runtime.UniPageEvent
import io.dcloud.uniapp.runtime.UniResizeEvent
import io.dcloud.uniapp.runtime.UniResizeEventSize
import io.dcloud.uniapp.runtime.UniThemeChangeEvent

/** Builds the event objects that the app, page and key listeners receive. */
object EventDataHelper {

    fun getPageEventData(type: String): UniPageEvent = UniPageEvent(type)

    fun getAppEventData(type: String): UniAppEvent = UniAppEvent(type)

    fun getKeyEventData(type: String, keyCode: Int): UniKeyEvent = UniKeyEvent(type, keyCode)

    fun getUniThemeChangeEventData(type: String, theme: String): UniThemeChangeEvent =
        UniThemeChangeEvent(type, theme)

    /** Sizes are in dp: the page's window and the whole screen. */
    fun getResizeEventData(
        type: String,
        deviceOrientation: String,
        windowWidth: Number,
        windowHeight: Number,
        screenWidth: Number,
        screenHeight: Number
    ): UniResizeEvent = UniResizeEvent(
        type, deviceOrientation,
        UniResizeEventSize(windowWidth, windowHeight, screenWidth, screenHeight)
    )
}
