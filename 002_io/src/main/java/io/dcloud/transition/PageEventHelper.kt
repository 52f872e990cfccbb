/*
 * Registration goes through addCallback, which wraps each function and records its event type in
 * the wrapper's args. Registering onPageScroll or onReachBottom first calls ensureScrollListener,
 * which builds a single ScrollListener and attaches it if a scroller is set. setScroller attaches
 * an existing listener to a scroller supplied later, so either call order ends with the listener
 * attached. Dispatch snapshots a type's list, sends valid wrappers through dispatchOnThread and
 * prunes invalid ones after the loop.
 */
package io.dcloud.transition

import android.view.ViewGroup
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.interfaces.IEventHelper
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uniapp.runtime.UniPageEvent
import io.dcloud.uniapp.runtime.UniPageScrollEvent
import io.dcloud.uniapp.ui.view.scroller.ScrollController
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.Map
import io.dcloud.uts.UniCallbackWrapper
import kotlin.Function

/**
 * Holds page-level listeners per event type. It also turns scrolls of a ScrollController into
 * onPageScroll and onReachBottom events.
 */
class PageEventHelper(var pageId: String, var sync: Boolean) : IEventHelper<Any, Any> {
    /**
     * Event type to wrappers in registration order; entries are created on first add and only
     * dropped by destroy, so containsEvent stays true after the last listener of a type is
     * removed.
     */
    val listeners: MutableMap<String, MutableList<UniCallbackWrapper>> =
        mutableMapOf()
    /**
     * Kept so that ensureScrollListener can attach the listener if the scroller arrives first.
     */
    private var scroller: ScrollController? = null
    /**
     * Built lazily, at most once until destroy, and shared by every scroll-related registration.
     */
    private var scrollListener: ScrollController.ScrollListener? = null

    /**
     * Only these two types need scroll callbacks; every other type goes straight to addCallback.
     */
    fun addEventListener(eventType: String, listener: (event: UniPageEvent) -> Unit): UniCallbackWrapper {
        if (eventType == "onReachBottom" || eventType == "onPageScroll") {
            ensureScrollListener()
        }
        return addCallback(eventType, listener)
    }

    /**
     * This overload never calls ensureScrollListener, so an onPageScroll listener added here only
     * fires once the scroll listener exists through another path.
     */
    fun addEventListener(eventType: String, callFunc: Function<*>): UniCallbackWrapper {
        return addCallback(eventType, callFunc)
    }

    /**
     * Unlike the other helpers, this listener receives a UniEvent rather than a UniPageEvent.
     */
    fun onResize(listener: (event: UniEvent) -> Unit): UniCallbackWrapper {
        return addCallback("onResize", listener)
    }

    fun onNavigationBarButtonTap(callFunc: (event: UniPageEvent) -> Unit): UniCallbackWrapper {
        return addCallback("onNavigationBarButtonTap", callFunc)
    }

    fun onNavigationBarSearchInputChanged(callback: (event: UniPageEvent) -> Unit): UniCallbackWrapper {
        return addCallback("onNavigationBarSearchInputChanged", callback);
    }

    fun onNavigationBarSearchInputConfirmed(callback: (event: UniPageEvent) -> Unit): UniCallbackWrapper {
        return addCallback("onNavigationBarSearchInputConfirmed", callback);
    }

    fun onNavigationBarSearchInputClicked(callback: (event: UniPageEvent) -> Unit): UniCallbackWrapper {
        return addCallback("onNavigationBarSearchInputClicked", callback);
    }

    fun onPageScroll(callFunc: (event: UniPageEvent) -> Unit): UniCallbackWrapper {
        ensureScrollListener()
        return addCallback("onPageScroll", callFunc)
    }

    fun onWebViewServiceMessage(callFunc: (event: UniPageEvent) -> Unit): UniCallbackWrapper {
        return addCallback("onWebViewServiceMessage", callFunc);
    }

    /**
     * Setting a new scroller does not detach the listener from the previous one; passing null only
     * clears the reference.
     */
    fun setScroller(scroller: ScrollController?) {
        this.scroller = scroller;
        if (this.scrollListener != null && this.scroller != null) {
            this.scroller?.addScrollListener(this.scrollListener!!)
        }
    }

    /**
     * Depends on the "eventType" entry written by addCallback; wrappers without it are ignored.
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
            listeners[eventType]?.remove(callbackWrapper)
            callbackWrapper.off()
        }
    }

    fun dispatchEvent(event: UniPageEvent): Boolean {
        return dispatchEvent(event.type, event)
    }

    /**
     * Returns false on every path; invalid wrappers are removed from the live list only after
     * every valid one has been dispatched.
     */
    fun dispatchEvent(eventType: String, res: UniPageEvent): Boolean {
        if (this.listeners.containsKey(eventType)) {
            this.listeners[eventType]?.let { lir ->
                // Iterate over a copy so listeners may change the list while being called
                val newListeners: MutableList<UniCallbackWrapper> = mutableListOf<UniCallbackWrapper>()
                newListeners.addAll(lir)
                val disabledListeners = mutableListOf<UniCallbackWrapper>()
                newListeners.forEach { li ->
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

    /**
     * Only drops references. A scroller that still holds the listener keeps calling it, but
     * containsEvent then finds an empty map, so no events are dispatched.
     */
    override fun destroy() {
        this.scroller = null;
        this.scrollListener = null;
        this.listeners.clear()
    }

    override fun containsEvent(eventType: String): Boolean {
        return listeners.containsKey(eventType)
    }

    /**
     * These are the types handled at page level; anything else belongs to another helper.
     */
    override fun belongToEvent(eventType: String): Boolean {
        return when (eventType) {
            "onReady",
            "onHide",
            "onShow",
            "onWebViewServiceMessage",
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
     * Routes through the typed overload, so an onPageScroll or onReachBottom listener added here
     * still sets up the scroll listener.
     */
    override fun addEventListener(eventType: String, listener: Any): UniCallbackWrapper {
        return addEventListener(eventType, listener as ((event: UniPageEvent) -> Unit))
    }

    override fun dispatchEvent(res: Any): Boolean {
        return dispatchEvent(res as UniPageEvent)
    }

    override fun dispatchEvent(eventType: String, res: Any): Boolean {
        return dispatchEvent(eventType, res as UniPageEvent)
    }

    /**
     * Does nothing once a listener exists, so repeated scroll registrations attach only one
     * listener; if no scroller is set yet, setScroller attaches it later.
     */
    fun ensureScrollListener() {
        if (this.scrollListener == null) {
            this.scrollListener = object : ScrollController.ScrollListener {
                override fun onScrollChanged(scrollView: ViewGroup, l: Int, t: Int, oldl: Int, oldt: Int) {
                    // Checked first so no event is built when nobody listens; t is the new
                    // vertical offset in pixels, converted with UniUtil.px2dip.
                    if (containsEvent("onPageScroll")) {
                        val event = UniPageScrollEvent("onPageScroll", UniUtil.px2dip(t))
                        dispatchEvent(event.type, event)
                    }
                }

                override fun onScrollStart(scrollView: ViewGroup, scrollX: Int, scrollY: Int) {

                }

                override fun onScrollEnd(scrollView: ViewGroup, dx: Int, dy: Int, direction: String) {

                }

                override fun onScrollAction(
                    scrollView: ViewGroup,
                    dx: Int,
                    dy: Int,
                    direction: String
                ) {
                    // Fires on every scroll action reporting "bottom"; nothing here suppresses
                    // repeats while the page stays at the bottom.
                    if ("bottom" == direction && containsEvent("onReachBottom")) {
                        val event = UniPageEvent("onReachBottom")
                        dispatchEvent(event.type, event)
                    }
                }

            }
            this.scroller?.let { scroller ->
                scrollListener?.let { sc ->
                    scroller.addScrollListener(sc)
                }
            }
        }
    }


    /**
     * Each call creates a new wrapper, so a function added twice runs twice per dispatch, and each
     * wrapper must be removed separately.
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

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun invokeListener(listener: UniCallbackWrapper, res: UniPageEvent) {
            listener.invoke(res)
        }
    }

    // Invokes directly when synchronous or already on the DOM thread, otherwise posts to the DOM queue
    fun dispatchOnThread(listener: UniCallbackWrapper, res: UniPageEvent) {
        val sdkEngine = UniSDKEngine
        // Unlike the app helper, sync alone is enough to invoke inline on any thread. For example,
        // with sync true, a call from a background thread runs the listener on that thread.
        if ((this.sync || sdkEngine.queueManager.isOnDomThread())) {
            listener.invoke(res)
        } else {
            sdkEngine.queueManager.runOnDomQueue({
                invokeListener(listener, res)
            })
        }
    }

}
