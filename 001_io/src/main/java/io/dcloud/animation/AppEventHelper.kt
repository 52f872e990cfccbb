/*
 * Keeps app-level event callbacks grouped by event type and delivers events to them. Registering
 * wraps a function in a UniCallbackWrapper whose args record its event type, so a wrapper can
 * later be removed without naming the type. Dispatch walks a snapshot of that type's list and runs
 * each valid wrapper either inline or through the DOM queue, depending on the current thread and
 * the direct flag. It then prunes wrappers that reported themselves invalid. destroy clears the
 * map without calling off on any wrapper.
 */
package io.dcloud.animation

import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.interfaces.IEventHelper
import io.dcloud.uniapp.runtime.UniAppErrorEvent
import io.dcloud.uniapp.runtime.UniAppEvent
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.Map
import io.dcloud.uts.UniCallbackWrapper

internal class AppEventHelper constructor(var appId: String, var direct: Boolean) :
    IEventHelper<Function1<*, *>, UniAppEvent> {

    companion object {
        private fun invokeWrapper(wrapper: UniCallbackWrapper, event: UniAppEvent) {
            wrapper.invoke(event)
        }
    }

    /**
     * Maps each event type to its wrappers in registration order. A type's list is created on
     * first add and stays in the map after its last wrapper is removed, so containsEvent keeps
     * returning true for that type.
     */
    private val listeners: MutableMap<String, MutableList<UniCallbackWrapper>> = mutableMapOf()

    override fun addEventListener(eventType: String, listener: Function1<*, *>): UniCallbackWrapper {
        return addCallback(eventType, listener)
    }

    fun addEventListener(eventType: String, callFunc: Function<*>): UniCallbackWrapper {
        return addCallback(eventType, callFunc)
    }

    /**
     * Reads the event type stored in args by addCallback; when getString yields null, nothing is
     * removed and off is not called.
     */
    override fun removeEventListener(wrapper: UniCallbackWrapper) {
        UniUtil.getString(wrapper.args?.get("eventType"))?.let { eventType ->
            removeEventListener(eventType, wrapper)
        }
    }

    /**
     * off is called whenever the type is known, even if this wrapper was not in that type's list.
     */
    override fun removeEventListener(eventType: String, callbackWrapper: UniCallbackWrapper) {
        listeners.containsKey(eventType).takeIf { it }?.let {
            listeners[eventType]?.remove(callbackWrapper)
            callbackWrapper.off()
        }
    }

    fun dispatchError(e: Throwable): Boolean {
        return dispatchEvent(UniAppErrorEvent("onError", e))
    }

    override fun dispatchEvent(event: UniAppEvent): Boolean {
        return dispatchEvent(event.type, event)
    }

    /**
     * Returns false in every case, whether or not any listener ran. Invalid wrappers are collected
     * during the loop and removed from the live list only afterwards.
     */
    override fun dispatchEvent(eventType: String, res: UniAppEvent): Boolean {
        val wrapperList = listeners.get(eventType)
        if (listeners.containsKey(eventType) && wrapperList != null) {
            val removeList: MutableList<UniCallbackWrapper> = mutableListOf()
            // This walks a copy, so callbacks run inline here may add or remove listeners of the
            // same type.
            for (wrapper in wrapperList.toList()) {
                if (wrapper.isValid()) {
                    invokeCallback(wrapper, res)
                } else {
                    removeList.add(wrapper)
                }
            }
            if (removeList.isNotEmpty()) {
                wrapperList.removeAll(removeList)
            }
        }

        return false
    }

    override fun containsEvent(eventType: String): Boolean {
        return listeners.containsKey(eventType)
    }

    override fun destroy() {
        this.listeners.clear()
    }

    /**
     * Fixed set of app lifecycle types; onError, which dispatchError sends, is not in it.
     */
    override fun belongToEvent(eventType: String): Boolean {
        return when (eventType) {
            "onHide",
            "onThemeChange",
            "onShow",
            "onExit" -> true

            else -> false
        }
    }

    /**
     * Each call makes a new wrapper, so adding the same function twice registers it twice and one
     * dispatch calls it twice.
     */
    private fun addCallback(eventType: String, function: Function<*>): UniCallbackWrapper {
        val wrapper = UniCallbackWrapper(function)
        wrapper.args = Map<String, Any?>().set("eventType", eventType)
        if (listeners.containsKey(eventType)) {
            listeners[eventType]?.add(wrapper)
        } else {
            listeners[eventType] = arrayListOf(wrapper)
        }
        return wrapper
    }

    private fun invokeCallback(
        wrapper: UniCallbackWrapper,
        event: UniAppEvent
    ) {
        // Runs inline on the DOM thread, or on the UI thread when direct is set; otherwise posts
        // to the DOM queue, where the callback runs after dispatchEvent has returned.
        if ((direct && UniSDKEngine.queueManager.isOnUIThread()) || UniSDKEngine.queueManager.isOnDomThread()) {
            wrapper.invoke(event)
        } else {
            UniSDKEngine.queueManager.runOnDomQueue {
                invokeWrapper(wrapper, event)
            }
        }
    }
}
