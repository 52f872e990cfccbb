/*
 * Declares the DOM-like element contract: tree navigation through parents, children and siblings,
 * string and untyped attributes plus dataset, style and layout metrics, scrolling, selector
 * queries, events, focus, snapshots, animation and fullscreen. It also bridges to the native side
 * through the backing Android view, activity and drawable context. None of the members has a
 * default body, so implementations supply all behaviour.
 */
package io.dcloud.uniapp.runtime

import android.app.Activity
import android.view.View
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.UniCallbackWrapper

interface UniElement {
    var classList: UTSArray<String>

    val firstChild: UniElement?

    val lastChild: UniElement?

    val parentNode: UniElement

    val parentElement: UniElement

    val previousSibling: UniElement?

    val nextSibling: UniElement?

    val nextElementSibling: UniElement?

    val children: UTSArray<UniElement>

    val childNodes: UTSArray<UniElement>

    val tagName: String

    val nodeName: String

    val dataset: Map<String, Any>

    val attributes: Map<String, Any>

    val style: CSSStyleDeclaration

    val scrollWidth: Number

    val scrollHeight: Number

    var scrollLeft: Number

    var scrollTop: Number

    val offsetLeft : Number

    val offsetTop :Number

    val offsetWidth: Number

    val offsetHeight: Number

    /**
     * @ignore
     */
    val ext: Map<String, Any>

    /**
     * 返回其自身所属的页面实例
     */
    val uniPage: UniPage?

    /**
     * @ignore
     */
    val nodeId: String?

    fun takeSnapshot(options: TakeSnapshotOptions)

    fun appendChild(aChild: UniElement)

    /**
     * This overload takes a reference child and the one below omits it. Both return a UniElement.
     */
    fun insertBefore(newChild: UniElement, refChild: UniElement): UniElement;

    fun insertBefore(newChild: UniElement): UniElement;

    fun setAttribute(key: String, value: String)

    /**
     * Unlike setAttribute, this accepts any object as the value, and getAnyAttribute is the
     * matching untyped reader.
     */
    fun setAnyAttribute(key: String, value: Any)

    fun getAttribute(key: String): String?

    fun getAnyAttribute(key: String): Any?

    fun hasAttribute(key: String): Boolean

    fun removeAttribute(key: String)

    fun updateStyle(map: Map<String, Any?>)

    /**
     * The synchronous form may yield null, while the async variant returns a UTSPromise typed to a
     * non-null DOMRect.
     */
    fun getBoundingClientRect(): DOMRect?

    fun getBoundingClientRectAsync(clientRectObject: GetBoundingClientRectAsyncOptions? = null): UTSPromise<DOMRect>

    /**
     * Callers keep the returned UniCallbackWrapper, because removeEventListener takes it to detach
     * the listener.
     */
    fun <T : UniEvent, R> addEventListener(type: String, callback: (event: T) -> R): UniCallbackWrapper

    fun removeEventListener(type: String, callbackWrapper: UniCallbackWrapper)

    fun removeChild(aChild: UniElement): UniElement

    fun remove()

    fun dispatchEvent(type: String, value: UniEvent)

    fun dispatchEvent(value: UniEvent)

    fun scrollTo(x: Number, y: Number)

    fun scrollBy(x: Number, y: Number)

    fun querySelector(selector: String): UniElement

    fun querySelectorAll(selector: String): UTSArray<UniElement>

    fun focus()

    fun blur()

    /**
     * The caller chooses the View subtype T, and the result is nullable.
     */
    fun <T : View> getAndroidView(): T?

    fun getAndroidActivity(): Activity?

    fun animate(keyframes: Any, options: Any): UniAnimation

    fun getDrawableContext():DrawableContext?

    fun getPage(): UniPage

    fun requestFullscreen(option: RequestFullscreenOptions)
}
