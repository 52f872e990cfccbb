package io.dcloud.uniapp.interfaces

import io.dcloud.uts.UniCallbackWrapper

/**
 * A registry of event listeners of one kind (app, page or key events): L is the listener type,
 * E the event type it dispatches.
 */
interface IEventHelper<L, E> {
    fun addEventListener(eventType: String, listener: L): UniCallbackWrapper
    fun removeEventListener(wrapper: UniCallbackWrapper)
    fun removeEventListener(eventType: String, callbackWrapper: UniCallbackWrapper)
    fun dispatchEvent(res: E): Boolean
    fun dispatchEvent(eventType: String, res: E): Boolean
    fun containsEvent(eventType: String): Boolean
    fun belongToEvent(eventType: String): Boolean
    fun destroy()
}
