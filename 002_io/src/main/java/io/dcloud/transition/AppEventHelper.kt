/*
 * Keeps app-level listeners grouped by event type and delivers UniAppEvent objects to them.
 * addCallback wraps each function in a UniCallbackWrapper and records the event type in the
 * wrapper's args, so removeEventListener(wrapper) can find the right list later. dispatchEvent
 * walks a snapshot of one type's list and hands valid wrappers to dispatchOnThread. It removes
 * invalid wrappers from the live list after the loop. The IEventHelper overloads that take Any
 * cast to the app-event types and delegate to the typed methods, and destroy empties the map.
 */
package io.dcloud.transition

import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.interfaces.IEventHelper
import io.dcloud.uniapp.runtime.UniAppErrorEvent
import io.dcloud.uniapp.runtime.UniAppEvent
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.Map
import io.dcloud.uts.UniCallbackWrapper
import kotlin.Function

/**
 * sync lets dispatchOnThread call listeners inline when already on the UI thread; appId is not
 * read anywhere in this class.
 */
class AppEventHelper(var appId: String, var sync: Boolean) : IEventHelper<Any, Any> {
    /**
     * Event type to wrappers in registration order; a type's entry is created on first add and
     * only dropped by destroy, so containsEvent stays true after its last listener is removed.
     */
    val listeners: MutableMap<String, MutableList<UniCallbackWrapper>> =
        mutableMapOf()

    fun addEventListener(eventType: String, listener: (event: UniAppEvent) -> Unit): UniCallbackWrapper {
        return addCallback(eventType, listener)
    }

    fun addEventListener(eventType: String, callFunc: Function<*>): UniCallbackWrapper {
        return addCallback(eventType, callFunc)
    }

    /**
     * Relies on the "eventType" entry that addCallback put into args; a wrapper without one is
     * ignored.
     */
    override fun removeEventListener(wrapper: UniCallbackWrapper) {
        val eventType = UniUtil.getString(wrapper.args?.get("eventType"))
        if (eventType != null) {
            removeEventListener(eventType, wrapper)
        }
    }

    /**
     * off() runs whenever the type has a list, even if this wrapper was not in it.
     */
    override fun removeEventListener(eventType: String, callbackWrapper: UniCallbackWrapper) {
        if (listeners.containsKey(eventType)) {
            this.listeners[eventType]?.remove(callbackWrapper)
            callbackWrapper.off()
        }
    }

    /**
     * Delivered only to listeners registered under the type "onError".
     */
    fun dispatchError(e: Throwable): Boolean {
        return dispatchEvent(UniAppErrorEvent("onError", e))
    }

    fun dispatchEvent(event: UniAppEvent): Boolean {
        return dispatchEvent(event.type, event)
    }

    /**
     * Returns false on every path. toList iterates a copy so listeners can add or remove during
     * dispatch; invalid wrappers are collected and removed from the live list only after the loop.
     */
    fun dispatchEvent(eventType: String, res: UniAppEvent): Boolean {
        if (this.listeners.containsKey(eventType)) {
            this.listeners[eventType]?.let { lir ->
                val disabledListeners = mutableListOf<UniCallbackWrapper>()
                lir.toList().forEach { li ->
                    if (li.isValid()) {
                        dispatchOnThread(li, res)
                    } else {
                        disabledListeners.add(li)
                    }
                }
                if (disabledListeners.isNotEmpty()) {
                    lir.removeAll(disabledListeners)
                }
            }

        }
        return false
    }

    override fun containsEvent(eventType: String): Boolean {
        return this.listeners.containsKey(eventType)
    }

    override fun destroy() {
        this.listeners.clear()
    }


    /**
     * Only these four lifecycle types count as app events; "onError" is not among them.
     */
    override fun belongToEvent(eventType: String): Boolean {
        return when (eventType) {
            "onExit",
            "onHide",
            "onShow",
            "onThemeChange" -> true
            else -> false
        }
    }

    /**
     * The cast only checks that the listener is a one-argument function; any other object throws
     * ClassCastException here.
     */
    override fun addEventListener(eventType: String, listener: Any): UniCallbackWrapper {
        return addEventListener(eventType,listener as ((event:UniAppEvent)->Unit))
    }

    override fun dispatchEvent(res: Any): Boolean {
        return dispatchEvent(res as UniAppEvent)
    }

    override fun dispatchEvent(eventType: String, res: Any): Boolean {
        return dispatchEvent(eventType,res as UniAppEvent)
    }

    /**
     * Each call builds a new wrapper, so adding the same function twice makes it run twice per
     * dispatch, and each returned wrapper must be removed on its own.
     */
    fun addCallback(eventType: String, listener: Function<*>): UniCallbackWrapper {
        val realListen = UniCallbackWrapper(listener)
        realListen.args = Map<String, Any?>().set("eventType", eventType)
        if (this.listeners.containsKey(eventType)) {
            this.listeners[eventType]?.add(realListen)
        } else {
            val t: MutableList<UniCallbackWrapper> =
                mutableListOf()
            t.add(realListen)
            this.listeners[eventType] = t
        }
        return realListen

    }

    companion object{
        @Suppress("UNCHECKED_CAST")
        fun invokeListener(listener: UniCallbackWrapper, res: UniAppEvent) {
            listener.invoke(res)
        }
    }

    // Invokes directly when already on a suitable thread, otherwise posts to the DOM queue
    fun dispatchOnThread(listener: UniCallbackWrapper, res: UniAppEvent) {
        val sdkEngine = UniSDKEngine
        // Example: with sync true on the UI thread, or on the DOM thread with any sync value, the
        // listener runs now; with sync false on the UI thread, it is queued.
        if ((this.sync && sdkEngine.queueManager.isOnUIThread()) || sdkEngine.queueManager.isOnDomThread()) {
            listener.invoke(res)
        } else {
            sdkEngine.queueManager.runOnDomQueue({
                invokeListener(listener, res)
            })
        }
    }

}
