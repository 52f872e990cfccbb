/*
 * Declares what a native element adds on top of UniElement: style and attribute updates, tree and
 * child queries, geometry, event listeners and dispatch, resize observers, and destruction.
 * CSSStyleDeclaration forwards edits through syncStyle only while isInitProps is true, so an
 * element sees inline style changes only after that flag is set.
 */
package io.dcloud.uniapp.runtime

import android.view.View

import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uts.Map
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UniCallbackWrapper

interface IUniNativeElement : UniElement {
    /**
     * Takes camelized keys; CSSStyleDeclaration passes one entry per call and sends an empty
     * string when a property is removed.
     */
    fun syncStyle(style: Map<String, Any?>?)
    fun updateAttrs(attrs: Map<String, Any?>)
    fun getContainerView(callback: (view: View) -> Unit)
    /**
     * Bubbling form of dispatch, which takes a ready UniEvent rather than the raw value that
     * dispatchEvent accepts.
     */
    fun dispatchEventWithBubble(type: String, value: UniEvent)

    fun isRecycler(): Boolean
    fun registerResizeObserver(observer: UniResizeObserver)
    fun unregisterResizeObserver(observer: UniResizeObserver)
    fun getContentRect(): DOMRect
    fun getComponent(): IComponent?
    var isInitProps: Boolean
    var lazy: Boolean
    fun getPageId(): String?
    var isRendererAppendParnet: Boolean

    fun getStyleMap(): Map<String, Any?>
    fun getAttributeMap(): Map<String, Any?>

    fun getOffsetParent(): UniElement?
    fun removeChild(child: UniElement, destroy: Boolean = false, callback: (() -> Unit)? = null): UniElement?
    fun addTouchEventListener(type: String, listener: (UniTouchEvent) -> Unit): UniCallbackWrapper
    fun addClickEventListener(listener: (UniPointerEvent) -> Unit): UniCallbackWrapper
    fun removeEventListener(type: String)
    fun <T : UniEvent, R> removeEventListener(type: String, listener: (T) -> R)
    fun dispatchEvent(type: String, value: Any? = null)
    fun getEvents(): Set<String>
    /**
     * Looks up a child by position and may return null; paired with getChildCount it lets callers
     * walk the children.
     */
    fun getChildNodeAt(position: Int): IUniNativeElement?
    fun getChildCount(): Int
    fun getWidth(): Float
    fun getHeight(): Float
    fun getTypeName(): String
    fun getX(): Float
    fun getY(): Float
    var isConnected: Boolean
    fun cloneNode(): UniElement
    fun contains(otherNode: UniElement?): Boolean
    fun hasChildNodes(): Boolean
    fun isEqualNode(otherNode: UniElement?): Boolean
    fun replaceChild(newChild: UniElement, oldChild: UniElement): UniElement?
    var clientLeft: Float?
    var clientTop: Float?
    var clientWidth: Float?
    var clientHeight: Float?
    var __id: String?
    fun getPreviousElementSibling(): UniElement?
    fun getAttributeNames(): Array<String>
    fun click()

    fun isDestroy(): Boolean
    fun destroy()

    fun getDomJsonObject(): UTSJSONObject

}
