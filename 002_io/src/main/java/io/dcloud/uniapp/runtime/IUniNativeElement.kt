/*
 * Contract for a native-backed element on top of UniElement: tree navigation and mutation,
 * attribute and style maps, event listeners and dispatch, geometry, client-box values, resize
 * observers and teardown. CSSStyleDeclaration calls syncStyle with a one-entry map keyed by the
 * normalized property name each time a style is set.
 */
package io.dcloud.uniapp.runtime

import android.view.View
import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uts.Map
import io.dcloud.uts.UniCallbackWrapper

interface IUniNativeElement: UniElement {

    fun getLazy(): Boolean
    fun setLazy(value: Boolean): Unit
    fun getPageId(): String;
    fun getOffsetParent(): UniElement?
    fun isRecycler(): Boolean;
    fun isRendererAppendParnet(): Boolean
    fun setRendererAppendParnet(value: Boolean): Unit
    fun getComponent(): IComponent?;
    var isInitProps: Boolean
    /**
     * isDestroy defaults to false and finalizeComponent to null, so removeChild(child) passes
     * neither.
     */
    fun removeChild(child: UniElement,
        isDestroy: Boolean = false,
        finalizeComponent: (() -> Unit)? = null,
    ): UniElement?

    fun getStyleMap(): Map<String, Any?>
    fun getAttributeMap(): Map<String, Any?>;

    fun addTouchEventListener(type: String, callback: (event: UniTouchEvent) -> Unit): UniCallbackWrapper

    fun addClickEventListener(callback: (event: UniPointerEvent) -> Unit): UniCallbackWrapper


    /**
     * Takes only the event type; the generic overload below also names the callback to remove.
     */
    fun removeEventListener(type: String)

    fun <T : UniEvent, R> removeEventListener(
        type: String,
        callback: ((event: T) -> R)
    )

    /**
     * value defaults to null when only the event name is passed.
     */
    fun dispatchEvent(type: String, value: Any? = null);
    fun getEvents(): Set<String>;

    fun getChildNodeAt(index: Int): IUniNativeElement?

    fun getChildCount(): Int;

    fun getWidth(): Float;

    fun getHeight(): Float;

    fun getTypeName(): String;

    fun getX(): Float

    fun getY(): Float

    fun setConnected(value: Boolean): Unit;
    fun isConnected(): Boolean;

    fun cloneNode(): UniElement?;
    fun contains(otherNode: UniElement): Boolean;
    fun hasChildNodes(): Boolean;
    fun isEqualNode(otherNode: UniElement): Boolean;

    fun replaceChild(newChild: UniElement, oldChild: UniElement): UniElement?;
    /**
     * The client-box setters and getters use nullable Float, so null is an accepted value.
     */
    fun setClientLeft(value: Float?): Unit;
    fun getClientLeft(): Float?;
    fun setClientTop(value: Float?): Unit;
    fun getClientTop(): Float?;
    fun setClientWidth(value: Float?): Unit;
    fun getClientWidth(): Float?;
    fun setClientHeight(value: Float?): Unit;
    fun getClientHeight(): Float?;

    fun get__id(): String
    fun set__id(value: String): Unit

    fun setInnerHTML(value: String?): Unit;
    fun getInnerHTML(): String?;
    fun getPreviousElementSibling(): UniElement?;

    fun getAttributeNames(): Array<String>;
    fun click(): Unit;

    fun syncStyle(styles: Map<String, Any?>)
    fun updateAttrs(attrs: Map<String, Any?>)

    /**
     * The view arrives through the result callback rather than as a return value, and it may be
     * null.
     */
    fun getContainerView(result: (view: View?) -> Unit)

    fun dispatchEventWithBubble(eventName: String, original: UniEvent)

    fun registerResizeObserver(resizeObserver: UniResizeObserver)
    fun unregisterResizeObserver(resizeObserver: UniResizeObserver)
    fun getContentRect(): DOMRect?

    fun destroy()
}
