/*
 * Keeps page-level event callbacks by type and delivers page events, including the scroll-driven
 * onPageScroll and onReachBottom. A single ScrollController.ScrollListener is created lazily when
 * a scroll listener is first registered. It is attached to the current scroller then, or later
 * when setScroller runs, so either call order works. Dispatch walks a copy of the type's list,
 * runs valid wrappers inline or through the DOM queue, and prunes invalid ones afterwards. destroy
 * drops the scroller, the listener reference and every list.
 */
package io.dcloud.animation

import android.view.ViewGroup
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.interfaces.IEventHelper
import io.dcloud.uniapp.runtime.UniPageEvent
import io.dcloud.uniapp.runtime.UniPageScrollEvent
import io.dcloud.uniapp.ui.view.scroller.ScrollController
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.Map
import io.dcloud.uts.UniCallbackWrapper

internal class PageEventHelper constructor(var pageId: String, var direct: Boolean) :
    IEventHelper<Function1<*, *>, UniPageEvent> {

    companion object {
        private fun invokeWrapper(wrapper: UniCallbackWrapper, event: UniPageEvent) {
            wrapper.invoke(event)
        }
    }

    /**
     * Maps each event type to its wrappers in registration order. Lists stay in the map once
     * created, even when emptied, so containsEvent reports true for them.
     */
    private var listeners: MutableMap<String, MutableList<UniCallbackWrapper>> = mutableMapOf()
    private var scroller: ScrollController? = null
    /**
     * Created at most once until destroy. setScroller adds it to each new scroller but does not
     * detach it from the previous one.
     */
    private var scrollListener: ScrollController.ScrollListener? = null

    /**
     * Only this overload, and onPageScroll below, set up scrolling. The Function<*> overload
     * stores the callback but creates no scroll listener, so scroll events registered through it
     * fire only after one of these has run.
     */
    override fun addEventListener(eventType: String, listener: Function1<*, *>): UniCallbackWrapper {
        if (eventType == "onReachBottom" || eventType == "onPageScroll") {
            registerScrollListener()
        }
        return addCallback(eventType, listener)
    }

    fun addEventListener(eventType: String, callFunc: Function<*>): UniCallbackWrapper {
        return addCallback(eventType, callFunc)
    }

    /**
     * These helpers only tag a fixed event type; none of them touches the scroller.
     */
    fun onResize(listener: Function1<*, *>): UniCallbackWrapper {
        return addCallback("onResize", listener)
    }

    fun onNavigationBarButtonTap(function: Function1<*, *>): UniCallbackWrapper {
        return addCallback("onNavigationBarButtonTap", function)
    }

    fun onNavigationBarSearchInputChanged(function: Function1<*, *>): UniCallbackWrapper {
        return addCallback("onNavigationBarSearchInputChanged", function)
    }

    fun onNavigationBarSearchInputConfirmed(function: Function1<*, *>): UniCallbackWrapper {
        return addCallback("onNavigationBarSearchInputConfirmed", function)
    }

    fun onNavigationBarSearchInputClicked(function: Function1<*, *>): UniCallbackWrapper {
        return addCallback("onNavigationBarSearchInputClicked", function)
    }

    fun onPageScroll(function: Function1<*, *>): UniCallbackWrapper {
        registerScrollListener()
        return addCallback("onPageScroll", function)
    }

    /**
     * Attaches an already-created listener to the new scroller. Passing null only clears the
     * field, and the old scroller keeps any listener it was given.
     */
    fun setScroller(scroller: ScrollController?) {
        this.scroller = scroller
        scrollListener?.let {
            scroller?.addScrollListener(it)
        }
    }

    override fun removeEventListener(wrapper: UniCallbackWrapper) {
        UniUtil.getString(wrapper.args?.get("eventType"))?.let { eventType ->
            removeEventListener(eventType, wrapper)
        }
    }

    override fun removeEventListener(eventType: String, callbackWrapper: UniCallbackWrapper) {
        listeners.containsKey(eventType).takeIf { it }?.let {
            listeners[eventType]?.remove(callbackWrapper)
            callbackWrapper.off()
        }
    }

    override fun dispatchEvent(event: UniPageEvent): Boolean {
        return dispatchEvent(event.type, event)
    }

    /**
     * Returns false in every case. The copy lets callbacks add or remove listeners of the same
     * type while the loop runs; invalid wrappers are removed from the live list afterwards.
     */
    override fun dispatchEvent(eventType: String, res: UniPageEvent): Boolean {
        val wrapperList = listeners.get(eventType)
        if (listeners.containsKey(eventType) && wrapperList != null) {
            val removeList: MutableList<UniCallbackWrapper> = mutableListOf()
            val wrappers: MutableList<UniCallbackWrapper> = mutableListOf()
            wrappers.addAll(wrapperList)
            for (wrapper in wrappers) {
                if (wrapper.isValid()) {
                    invokeCallback(wrapper, res)
                } else {
                    removeList.add(wrapper)
                }
            }
            if (removeList.isNotEmpty()) {
                wrapperList.removeAll(removeList)
            }
            return false
        } else {
            return false
        }
    }

    /**
     * Only references are dropped here. The listener is not removed from the scroller, and
     * wrappers are not turned off.
     */
    override fun destroy() {
        this.scroller = null
        this.scrollListener = null
        this.listeners.clear()
    }

    override fun containsEvent(eventType: String): Boolean {
        return listeners.containsKey(eventType)
    }

    /**
     * Lists the page event types this helper answers for, including every type that the scroll
     * listener and the named registration helpers produce.
     */
    override fun belongToEvent(eventType: String): Boolean {
        return when (eventType) {
            "onReady",
            "onHide",
            "onShow",
            "onNavigationBarButtonTap",
            "onNavigationBarSearchInputChanged",
            "onNavigationBarSearchInputClicked",
            "onPageScroll",
            "onReachBottom",
            "onNavigationBarSearchInputConfirmed",
            "onResize",
            "onUnload" -> true

            else -> false
        }
    }

    /**
     * Repeat calls do nothing once the listener exists, so this path adds it to a scroller at most
     * once. With no scroller set yet, setScroller attaches it later.
     */
    private fun registerScrollListener() {
        if (scrollListener == null) {
            scrollListener = object : ScrollController.ScrollListener {
                override fun onScrollStart(scrollView: ViewGroup, x: Int, y: Int) {

                }

                override fun onScrollChanged(
                    scrollView: ViewGroup,
                    x: Int,
                    y: Int,
                    oldX: Int,
                    oldY: Int
                ) {
                    // Fires on every scroll change while an onPageScroll list exists, even an
                    // empty one. The vertical offset y goes through px2dip before it is sent.
                    if (containsEvent("onPageScroll")) {
                        val res = UniPageScrollEvent("onPageScroll", UniUtil.px2dip(y))
                        dispatchEvent(res.type, res)
                    }
                }

                override fun onScrollEnd(scrollView: ViewGroup, x: Int, y: Int, direction: String) {

                }

                override fun onScrollAction(
                    scrollView: ViewGroup,
                    x: Int,
                    y: Int,
                    direction: String
                ) {
                    // Only an action whose direction is "bottom" produces onReachBottom; every
                    // other direction is ignored.
                    if (direction == "bottom") {
                        if (containsEvent("onReachBottom")) {
                            // 上拉加载
                            val res = UniPageEvent("onReachBottom")
                            dispatchEvent(res.type, res)
                        }
                    }
                }
            }
            scrollListener?.let {
                scroller?.addScrollListener(it)
            }
        }
    }

    /**
     * Each call makes a new wrapper, so registering the same function twice means it runs twice
     * per dispatch.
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

    private fun invokeCallback(wrapper: UniCallbackWrapper, event: UniPageEvent) {
        // Unlike the app helper, direct alone runs the callback inline on whatever thread dispatch
        // is on; otherwise it runs inline only on the DOM thread and is posted to the DOM queue
        // from any other thread.
        if (direct || UniSDKEngine.queueManager.isOnDomThread()) {
            wrapper.invoke(event)
        } else {
            UniSDKEngine.queueManager.runOnDomQueue {
                invokeWrapper(wrapper, event)
            }
        }
    }
}
