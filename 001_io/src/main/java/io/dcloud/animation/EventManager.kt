/*
 * Keeps per-event-name lists of wrapped key-event callbacks and dispatches events to them in
 * registration order until one reports that it consumed the event. Each wrapper records its event
 * name in args, which lets removal by wrapper alone find the right list. Callbacks run inline on
 * the DOM thread, or on the UI thread when syncDispatch is set; from any other thread the caller
 * blocks while the callback runs on the DOM dispatcher.
 */
package io.dcloud.animation

import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.interfaces.IEventHelper
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uniapp.runtime.UniKeyEvent
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.UniCallbackWrapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

class EventManager(var appId: String, var syncDispatch: Boolean) : IEventHelper<Function1<*, *>, UniKeyEvent> {
    val listeners: MutableMap<String, MutableList<UniCallbackWrapper>> = mutableMapOf()
    /**
     * Appends rather than replaces, so registering the same function twice yields two wrappers
     * that each fire.
     */
    private fun registerListener(
        keyEvent: String,
        function: Function<*>
    ): UniCallbackWrapper {
        val callbackWrapper =
            UniCallbackWrapper(function)
        callbackWrapper.args = io.dcloud.uts.Map<String, Any?>().set("keyEvent", keyEvent)
        if (listeners.containsKey(keyEvent)) {
            listeners[keyEvent]?.add(callbackWrapper)
        } else {
            listeners[keyEvent] = mutableListOf(callbackWrapper)
        }
        return callbackWrapper
    }

    override fun addEventListener(keyEvent: String, listener: Function1<*, *>): UniCallbackWrapper {
        return registerListener(keyEvent, listener)
    }

    fun addEventListener(eventType: String, callFunc: Function<*>): UniCallbackWrapper =
        registerListener(eventType, callFunc)

    override fun removeEventListener(callbackWrapper: UniCallbackWrapper) {
        UniUtil.getString(callbackWrapper.args?.get("keyEvent"))?.let { removeEventListener(it, callbackWrapper) }
    }

    /**
     * off() is called whenever the key exists, even if the wrapper was not in its list; an emptied
     * list stays in the map.
     */
    override fun removeEventListener(keyEvent: String, callbackWrapper: UniCallbackWrapper) {
        if (listeners.containsKey(keyEvent)) {
            listeners[keyEvent]?.remove(callbackWrapper)
            callbackWrapper.off()
        }
    }

    override fun dispatchEvent(res: UniKeyEvent): Boolean =
        dispatchEvent((res as UniEvent).type, res)

    /**
     * Iterates a snapshot so callbacks may add or remove listeners meanwhile. Wrappers failing
     * isValid are pruned, but only those passed before a callback returns true and stops dispatch.
     */
    override fun dispatchEvent(keyEvent: String, res: UniKeyEvent): Boolean {
        val listenerWrappers = listeners[keyEvent]
        if (listeners.containsKey(keyEvent) && listenerWrappers != null) {
            val invalidListeners: MutableList<UniCallbackWrapper> = arrayListOf()
            for (listenerWrapper in listenerWrappers.toList()) {
                if (listenerWrapper.isValid()) {
                    if (invokeCallback(listenerWrapper, res)) {
                        listenerWrappers.removeAll(invalidListeners)
                        return true
                    }
                } else {
                    invalidListeners.add(listenerWrapper)
                }
            }
            listenerWrappers.removeAll(invalidListeners)
        }
        return false
    }

    override fun destroy() {
        listeners.clear()
    }

    /**
     * Still true after every listener of the type is removed, since removal leaves an empty list.
     */
    override fun containsEvent(eventType: String): Boolean {
        return listeners.containsKey(eventType)
    }

    override fun belongToEvent(eventType: String): Boolean {
        return when (eventType) {
            "onKeyUp",
            "onKeyDown",
            "onBackButton",
            "onKeyLongPress" -> true

            else -> false
        }
    }

    /**
     * Results are converted by UniUtil.getBoolean with false as the default. The blocking path
     * waits in runBlocking until the DOM dispatcher has run the callback.
     */
    fun invokeCallback(wrapper: UniCallbackWrapper, event: UniKeyEvent): Boolean {
        return if ((syncDispatch && UniSDKEngine.queueManager.isOnUIThread()) || UniSDKEngine.queueManager.isOnDomThread()) {
            UniUtil.getBoolean(wrapper.invoke(arrayOf(event)),false)
        } else {
            // 阻塞当前线程，在 DOM 线程执行代理方法，并获取结果
            runBlocking {
                val deferredResult = CoroutineScope(UniSDKEngine.queueManager.getDomCoroutineDispatcher()).async {
                    UniUtil.getBoolean(wrapper.invoke(arrayOf(event)),false)
                }
                deferredResult.await()
            } // 阻塞线程，等待执行完成
        }
    }

}
