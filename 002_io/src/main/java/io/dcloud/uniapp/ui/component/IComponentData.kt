/*
 * Carries state both ways between a component and its element; IComponentProps exposes it as
 * componentData. Geometry comes in as Float values while IComponent reports its layout in Int, and
 * the setters and dispatch calls write back into the element.
 */
package io.dcloud.uniapp.ui.component

import android.view.View
import io.dcloud.uniapp.dom.flexbox.CSSBoxSizing
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle
import io.dcloud.uniapp.runtime.DrawableContext
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uts.Map

/**
 * What a component reads from and writes to its element: the layout box, styles, attributes,
 * events and the calls back into the element (events, measure, nested scroll, hover styles).
 */
interface IComponentData {
    var id: String
    val layoutX: Float
    val layoutY: Float
    val layoutWidth: Float
    val layoutHeight: Float
    fun setLayoutSize(x: Float, y: Float, width: Float, height: Float)
    val hostToParent: Boolean
    val type: String
    var lazy: Boolean
    val pageX: Float
    val pageY: Float
    val styleWidth: Float
    val styleHeight: Float
    val styleMap: Map<String, Any?>
    fun getOriginalStyleValue(key: String): Any?
    val attrsMap: Map<String, Any?>
    val events: Set<String>
    val extraData: Any?
    fun getBorder(edge: FlexNodeStyle.Edge): Float
    fun getPadding(edge: FlexNodeStyle.Edge): Float
    fun getMargin(edge: FlexNodeStyle.Edge): Float
    val drawableContext: DrawableContext?
    val isFixed: Boolean
    val isSticky: Boolean
    /**
     * The function gets the component and the offered sizes with their FlexMeasureMode, and
     * returns width and height packed into one Long; null is accepted.
     */
    fun setMeasureFunction(function: ComponentMeasureFunction?)
    fun dispatchEvent(type: String, value: UniEvent)
    /**
     * Overload for a payload that is not a UniEvent, matching the two IComponent.sendEvent forms;
     * the value may be null.
     */
    fun dispatchEvent(type: String, value: Any?)
    fun dispatchComponentViewCreated(hostView: View)
    fun setStyleHeight(height: Float)
    fun setStyleWidth(width: Float)
    fun setStyleHeightValue(value: Any)
    fun updateStyle(style: Map<String, Any?>)
    fun updateAttrs(attrs: Map<String, Any?>)
    fun updateAttrsWithoutRender(attrs: Map<String, Any?>)
    fun clear()
    fun markDirty()
    fun startNestedScroll(id: String, isTouch: Boolean): Boolean
    /**
     * Deltas are Int and consumed is an IntArray, unlike the Number deltas of
     * UniNestedPreScrollEvent.
     */
    fun nestedPreScroll(dx: Int, dy: Int, consumed: IntArray, isTouch: Boolean)
    fun stopNestedScroll(isTouch: Boolean)
    fun setHoverStyle(hoverStyles: Map<String, Any?>)
    fun resetHoverStyle(hoverStyles: Map<String, Any?>)
    val isDisplayNone: Boolean
    val boxSizing: CSSBoxSizing
}
