/*
 * Adapts a native element to the component data interface. It reads layout inputs, styles,
 * attributes, events and box edges from the element, and forwards updates, events, nested-scroll
 * and hover calls back to it. The element is held only weakly, so every member re-reads it and
 * falls back to a neutral value (true, "node", 0, an empty map or set, null, border-box) once it
 * is gone. Most members also fall back when the element is destroyed or is not a UniElementImpl.
 * The flex engine calls measure, which hands off to the function registered through
 * setMeasureFunction; clear unregisters it before dropping the element.
 */
package io.dcloud.uniapp.ui.component

import android.view.View
import io.dcloud.uniapp.dom.flexbox.CSSBoxSizing
import io.dcloud.uniapp.dom.flexbox.FlexMeasureMode
import io.dcloud.uniapp.dom.flexbox.FlexNodeAPI
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle
import io.dcloud.uniapp.dom.flexbox.FlexOutput
import io.dcloud.uniapp.dom.flexbox.FlexPositionType
import io.dcloud.uniapp.runtime.DrawableContext
import io.dcloud.uniapp.runtime.IUniNativeElement
import io.dcloud.uniapp.runtime.UniElementImpl
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uniapp.runtime.UniScrollViewElementImpl
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.Map
import java.lang.ref.WeakReference

/**
 * 基础数据组件
 */
open class BasicComponentData(

    override var id: String,
    // 用弱引用关联原生节点
    node: IUniNativeElement

) : IComponentData, FlexNodeAPI.MeasureFunction {

    /**
     * The computed frame is kept here and can be changed only through setLayoutSize; it is
     * separate from the element's offsets that pageX and pageY report.
     */
    final override var layoutX: Float = 0f
        private set
    final override var layoutY: Float = 0f
        private set
    final override var layoutWidth: Float = 0f
        private set
    final override var layoutHeight: Float = 0f
        private set

    override fun setLayoutSize(x: Float, y: Float, width: Float, height: Float) {
        layoutX = x
        layoutY = y
        layoutWidth = width
        layoutHeight = height
    }

    /**
     * The weak reference keeps this data object from holding the element alive; clear() also drops
     * it explicitly.
     */
    private var mNode: WeakReference<IUniNativeElement> = WeakReference(node)

    /**
     * Null after the element is collected or after clear(), so every caller below has a fallback.
     */
    val node: IUniNativeElement?
        get() = mNode.get()

    /**
     * Reports true when the element is gone; otherwise reads the "hostToParent" style with a
     * default of true. Containers use it to decide whether a child's host view is attached to
     * their own view.
     */
    override val hostToParent: Boolean
        get() {
            val element = node ?: return true
            return UniUtil.getBoolean(element.getStyleMap().get("hostToParent"), true)
        }

    /**
     * An element that is not a UniElementImpl, or a missing element, both report "node".
     */
    override val type: String
        get() {
            val uniElementImpl = node as? UniElementImpl
            return uniElementImpl?.nodeType ?: "node"
        }

    /**
     * When the element is gone the getter gives false and the setter does nothing.
     */
    override var lazy: Boolean
        get() = node?.getLazy() ?: false
        set(it) {
            node?.setLazy(it)
        }


    /**
     * Comes from the element's offsetLeft and offsetTop, not from layoutX and layoutY, and is 0
     * when the element is gone.
     */
    override val pageX: Float
        get() = node?.offsetLeft?.toFloat() ?: 0f
    override val pageY: Float
        get() = node?.offsetTop?.toFloat() ?: 0f
    /**
     * Only a UniElementImpl exposes a style size; any other element type reports 0.
     */
    override val styleWidth: Float
        get() = (node as? UniElementImpl)?.getStyleWidth()?.toFloat() ?: 0f
    override val styleHeight: Float
        get() = (node as? UniElementImpl)?.getStyleHeight()?.toFloat() ?: 0f

    /**
     * A destroyed or missing element yields a new empty Map on each read, so anything put into it
     * is not kept.
     */
    override val styleMap: Map<String, Any?>
        get() {
            val element = node
            return if (element is UniElementImpl && !element.isDestroy) {
                element.componentStyle as Map<String, Any?>
            } else {
                Map()
            }
        }

    /**
     * Looks the key up through element.style, not through the componentStyle map that styleMap
     * returns.
     */
    override fun getOriginalStyleValue(key: String): Any? {
        val element = node
        return if (element is UniElementImpl && !element.isDestroy) {
            element.style.getStyleMap()[key]
        } else {
            null
        }
    }

    override val attrsMap: Map<String, Any?>
        get() {
            val element = node
            return if (element is UniElementImpl && !element.isDestroy) {
                element.componentAttrs as Map<String, Any?>
            } else {
                Map()
            }
        }

    override val events: Set<String>
        get() {
            val element = node
            return if (element is UniElementImpl && !element.isDestroy) {
                element.getEvents()
            } else {
                emptySet()
            }
        }

    override val extraData: Any?
        get() {
            val element = node
            return if (element is UniElementImpl && !element.isDestroy) {
                element.getData()
            } else {
                null
            }
        }

    /**
     * A missing or destroyed element gives 0 for the border, padding and margin of every edge, so
     * box math treats it as having no edges.
     */
    override fun getBorder(edge: FlexNodeStyle.Edge): Float {
        val element = node
        return if (element is UniElementImpl && !element.isDestroy) {
            element.getBorder(edge)
        } else {
            0f
        }
    }

    override fun getPadding(edge: FlexNodeStyle.Edge): Float {
        val element = node
        return if (element is UniElementImpl && !element.isDestroy) {
            element.getPadding(edge)
        } else {
            0f
        }
    }

    override fun getMargin(edge: FlexNodeStyle.Edge): Float {
        val element = node
        return if (element is UniElementImpl && !element.isDestroy) {
            element.getMargin(edge)
        } else {
            0f
        }
    }

    override val drawableContext: DrawableContext?
        get() {
            val element = node
            return if (element is UniElementImpl && !element.isDestroy) {
                element.canvas
            } else {
                null
            }
        }

    /**
     * Both this and isSticky compare the same single position type, so at most one of them is
     * true.
     */
    override val isFixed: Boolean
        get() {
            val element = node
            if (element !is UniElementImpl || element.isDestroy) {
                return false
            }
            return element.getPositionType() == FlexPositionType.FIXED
        }

    override val isSticky: Boolean
        get() {
            val element = node
            if (element !is UniElementImpl || element.isDestroy) {
                return false
            }
            return element.getPositionType() == FlexPositionType.STICKY
        }

    /**
     * When set, this object stands in as the element's flex measure function, and measure below
     * delegates to it.
     */
    private var componentMeasureFunction: ComponentMeasureFunction? = null
    /**
     * The field is always updated, but the element is hooked or unhooked only while it is live.
     */
    override fun setMeasureFunction(function: ComponentMeasureFunction?) {
        componentMeasureFunction = function
        val element = node
        if (element is UniElementImpl && !element.isDestroy) {
            if (componentMeasureFunction != null) {
                element.setMeasureFunction(this as FlexNodeAPI.MeasureFunction)
            } else {
                element.setMeasureFunction(null as FlexNodeAPI.MeasureFunction?)
            }
        }
    }

    /**
     * The node parameter shadows the property and is the flex node being measured. Without a
     * registered function, a UniElementImpl node or its component, the offered size comes back
     * unchanged. For example, width 100 and height 50 give FlexOutput.make(100f, 50f) whatever the
     * modes are.
     */
    override fun measure(
        node: FlexNodeAPI<*>,
        width: Float,
        widthMode: FlexMeasureMode,
        height: Float,
        heightMode: FlexMeasureMode
    ): Long {

        componentMeasureFunction?.let{ measureFunction ->
            if(node is UniElementImpl){
                if(node.component != null){
                    return measureFunction.measure(
                        node.component!!,
                        width,
                        widthMode,
                        height,
                        heightMode)
                }
            }
        }
        return FlexOutput.make(width, height)
    }

    /**
     * Events sent to a missing or destroyed element are dropped without notice.
     */
    override fun dispatchEvent(type: String, value: UniEvent) {
        val element = node
        if (element is UniElementImpl && !element.isDestroy) {
            element.dispatchEvent(type, value)
        }
    }
    override fun dispatchEvent(type: String, value: Any?) {
        val element = node
        if (element is UniElementImpl && !element.isDestroy) {
            element.dispatchEvent(type, value)
        }
    }

    override fun dispatchComponentViewCreated(hostView: View) {
        val element = node
        if (element is UniElementImpl && !element.isDestroy) {
            element.onComponentViewCreated(hostView)
        }
    }

    override fun setStyleHeight(height: Float) {
        val element = node
        if (element is UniElementImpl && !element.isDestroy) {
            element.setStyleHeight(height)
        }
    }

    override fun setStyleWidth(width: Float) {
        val element = node
        if (element is UniElementImpl && !element.isDestroy) {
            element.setStyleWidth(width)
        }
    }

    override fun setStyleHeightValue(value: Any) {
        val element = node
        if (element is UniElementImpl && !element.isDestroy) {
            element.setHeightValue(value)
        }
    }

    /**
     * Unlike most members, updateStyle and updateAttrs forward to any element type, including a
     * destroyed one.
     */
    override fun updateStyle(style: Map<String, Any?>) {
        node?.updateStyle(style)
    }

    override fun updateAttrs(attrs: Map<String, Any?>) {
        node?.updateAttrs(attrs)
    }

    /**
     * The attributes are merged into componentAttrs first, so attrsMap already shows them when
     * updateAttrsWithoutRender runs.
     */
    override fun updateAttrsWithoutRender(attrs: Map<String, Any?>) {
        val uniElementImpl = node as? UniElementImpl
        if (uniElementImpl != null && !uniElementImpl.isDestroy) {
            uniElementImpl.componentAttrs.putAll(attrs)
            uniElementImpl.updateAttrsWithoutRender(attrs);
        }
    }

    /**
     * The measure hook must be removed while the element is still reachable; after mNode.clear()
     * setMeasureFunction could no longer reach the element to unhook it.
     */
    override fun clear() {
        if (this.componentMeasureFunction != null) {
            this.setMeasureFunction(null)
        }
        mNode.clear()
    }

    override fun markDirty() {
        val element = node
        if (element is UniElementImpl && !element.isDestroy) {
            element.dirty()
        }
    }

    /**
     * Only a live UniScrollViewElementImpl takes part in nested scrolling. Other elements return
     * false here, and nestedPreScroll leaves the consumed array untouched for them.
     */
    override fun startNestedScroll(id: String, isTouch: Boolean): Boolean {
        val element = node
        if (element != null && element is UniScrollViewElementImpl) {
            if (!element.isDestroy) {
                return element.startNestedScroll(id, isTouch)
            }
        }
        return false
    }

    override fun nestedPreScroll(dx: Int, dy: Int, consumed: IntArray, isTouch: Boolean) {
        val element = node
        if (element != null && element is UniScrollViewElementImpl) {
            if (!element.isDestroy) {
                element.nestedPreScroll(dx, dy, consumed, isTouch)
            }
        }
    }

    override fun stopNestedScroll(isTouch: Boolean) {
        val element = node
        if (element != null && element is UniScrollViewElementImpl) {
            if (!element.isDestroy) {
                element.stopNestedScroll(isTouch)
            }
        }
    }

    override fun setHoverStyle(hoverStyles: Map<String, Any?>) {
        val element = node
        if (element is UniElementImpl && !element.isDestroy) {
            element.setHoverStyle(hoverStyles)
        }
    }

    override fun resetHoverStyle(hoverStyles: Map<String, Any?>) {
        val element = node
        if (element is UniElementImpl && !element.isDestroy) {
            element.resetHoverStyle(hoverStyles)
        }
    }

    /**
     * Neither isDisplayNone nor boxSizing checks whether the element is destroyed. A missing
     * element reports not hidden and BORDER_BOX.
     */
    override val isDisplayNone: Boolean
        get() {
            val element = node
            if (element != null && element is UniElementImpl) {
                return element.layoutDisplay == FlexNodeStyle.Display.DISPLAY_NONE
            } else {
                return false
            }
        }

    override val boxSizing: CSSBoxSizing
        get() {
            val element = node
            if (element != null && element is UniElementImpl) {
                return element.getBoxSizing()
            }
            return CSSBoxSizing.BORDER_BOX
        }

}
