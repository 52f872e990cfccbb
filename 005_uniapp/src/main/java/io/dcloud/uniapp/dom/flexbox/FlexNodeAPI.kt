/*
 * Declares the contract of a flexbox layout node. It covers tree edits, per-node style setters and
 * getters, and reads of the computed layout that calculateLayout produces. A node with a
 * MeasureFunction hands the sizing of its own content to that callback. The callback returns a
 * Long holding width and height, which FlexOutput can build and split. Style values go in as
 * FlexValue or enums; several getters return only a plain Float.
 */
package io.dcloud.uniapp.dom.flexbox

import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle.Edge

/**
 * The type parameter is bound to the interface itself, so getChildAt, addChildAt, removeChildAt,
 * getParent and indexOf work in the implementing node type rather than the bare interface.
 */
interface FlexNodeAPI<FlexNodeType : FlexNodeAPI<FlexNodeType>> {
    /**
     * 回调接口 一个测量回调
     */
    interface MeasureFunction {
        /**
         * 测量方法
         * @param node 需要测量的节点
         * @param width 宽
         * @param widthMode 宽测量模式
         * @param height 高
         * @param heightMode 高测量模式
         * @return 测量结果(width ,high)
         */
        fun measure(
            node: FlexNodeAPI<*>,
            width: Float,
            widthMode: FlexMeasureMode,
            height: Float,
            heightMode: FlexMeasureMode
        ): Long
    }
    /*****************************************树形关系操作*****************************************/
    /**
     * 返回指定Index的子节点
     * 如果index越界 返回null
     */
    fun getChildAt(index: Int): FlexNodeType?

    /**
     * 将一个子节点添加到给定索引处的子节点列表中，该索引在0到childCount之间。（等于childCount则表示添加到最后一个）
     * @param child  ChildNode
     * @param index  index
     */
    fun addChildAt(child:FlexNodeType?, index:Int)

    /**
     * 移除指定Index的子节点
     * 如果index越界 返回null
     * @param  index
     */
    fun removeChildAt(index:Int):FlexNodeType?

    /**
     * 数子节点数量
     */
    fun getChildCount():Int

    /**
     * 返回当前节点的父节点
     */
    fun getParent(): FlexNodeType?

    /**
     * 查找特定元素在当前holder中的索引
     * @param child child
     * @return index
     */
    fun indexOf(child: FlexNodeType?):Int


    /**
     * 告诉节点的引擎使用这个节点来计算该节点的页面内容的大小,布局引擎将使用指定的测量函数来解决和确定该节点的大小。
     *
     * @param measureFunction 测量函数实现，可为null
     */
    fun setMeasureFunction(measureFunction: MeasureFunction?)

    /**
     * 返回当前节点是否已使用[setMeasureFunction]设置的自定义测量函数定义。
     * 如果节点有自定义测量函数，*则返回true*，否则返回false。
     */
    val isMeasureDefined:Boolean
    /**************************************标准流布局****************************************/

    fun calculateLayout()

    /**
     * isDirty, isDescendantDirty and hasNewLayout are read-only queries. dirty() and
     * markLayoutSeen() are the members here that let a caller change that state from outside.
     */
    val isDirty:Boolean

    fun isDescendantDirty():Boolean


    fun hasNewLayout():Boolean

    fun dirty()

    fun markLayoutSeen()


    /**
     * Float == is false for two NaNs, and FlexValue stores NaN for AUTO and UNDEFINED, so a plain
     * == can report such floats as different.
     */
    fun valuesEqual(f1: Float, f2: Float):Boolean

    /**
     * Style direction is written with setDirection but read with getStyleDirection.
     * getLayoutDirection further down returns a separate value. FlexDirection is a different type
     * from the FlexCSSDirection taken by setFlexDirection.
     */
    fun getStyleDirection(): FlexDirection
    fun setDirection(direction: FlexDirection)


    fun setBoxSizing(boxSizing: CSSBoxSizing)
    fun getBoxSizing(): CSSBoxSizing

    fun setFlexDirection(flexDirection: FlexCSSDirection)
    fun getFlexDirection():FlexCSSDirection


    fun setJustifyContent(justifyContent: FlexJustify)
    fun getJustifyContent(): FlexJustify


    fun setAlignItems(alignItems: FlexAlign)

    fun getAlignItems(): FlexAlign

    fun setAlignSelf(alignSelf: FlexAlign)

    fun getAlignSelf(): FlexAlign


    fun setAlignContent(alignContent: FlexAlign)

    fun getAlignContent(): FlexAlign


    fun setPositionType(positionType: FlexPositionType)

    fun getPositionType(): FlexPositionType

    fun setWrap(flexWrap: FlexWrap)

    fun getWrap(): FlexWrap

    /**
     * setFlex has no matching getter in this interface.
     */
    fun setFlex(flex: Float)

    fun setDisplay(display: FlexNodeStyle.Display)

    fun getDisplay():FlexNodeStyle.Display

    fun setFlexGrow(flexGrow: Float)
    fun getFlexGrow():Float

    fun setFlexShrink(flexShrink: Float)
    fun getFlexShrink():Float
    fun setFlexBasis(flexBasis: FlexValue)
    fun getFlexBasis():FlexValue



    /**
     * The edge getters return a plain Float, while getStylePosition, getStyleMargin,
     * getStylePadding and getStyleBorderWidth return the FlexValue with its unit. The unit, such
     * as PERCENT, AUTO or FUNCTION, is visible only through the getStyle forms.
     */
    fun getMargin(edgeType: Edge): Float
    fun setMargin(edgeType: Edge, margin: FlexValue)

    fun getPadding(edgeType: Edge): Float
    fun setPadding(edgeType: Edge, padding: FlexValue)


    fun getBorder(edgeType: Edge): Float

    /**
     * Border width is set through setBorderWidth but read back through getBorder as a Float, or
     * through getStyleBorderWidth as a FlexValue. Border style has its own get/set pair.
     */
    fun setBorderWidth(edgeType: Edge, border: FlexValue)

    fun getBorderStyle(edgeType: Edge): CssBorderStyle
    fun setBorderStyle(edgeType: Edge, borderStyle: CssBorderStyle)


    fun getPosition(edgeType: Edge): Float

    fun setPosition(edgeType: Edge, position: FlexValue)

    fun getStylePosition(edgeType: Edge): FlexValue
    fun getStyleMargin(edgeType: Edge): FlexValue
    fun getStylePadding(edgeType: Edge): FlexValue
    fun getStyleBorderWidth(edgeType: Edge): FlexValue

    /**
     * Size constraints take FlexValue, so FlexValue.AUTO, UNDEFINED, percentages and function
     * values can all be passed. Note that FlexValue.point turns a NaN into AUTO rather than a NaN
     * point.
     */
    fun setStyleMaxWidth(styleMaxWidth: FlexValue)
    fun getStyleMaxWidth(): FlexValue
    fun setStyleMinWidth(styleMinWidth: FlexValue)
    fun getStyleMinWidth(): FlexValue
    fun setStyleMaxHeight(styleMaxHeight: FlexValue)
    fun getStyleMaxHeight(): FlexValue
    fun setStyleMinHeight(styleMinHeight: FlexValue)
    fun getStyleMinHeight(): FlexValue
    fun setStyleWidth(styleWidth: FlexValue)
    fun getStyleWidth(): FlexValue
    fun setStyleHeight(styleHeight: FlexValue)

    fun getStyleHeight(): FlexValue
    val layoutX: Float
    val layoutY: Float


    /**
     * Computed sizes are read through functions, while the position is read through the layoutX
     * and layoutY properties. Content width and height are reported separately from the full
     * layout size.
     */
    fun getLayoutWidth(): Float
    fun getLayoutHeight(): Float

    fun getLayoutContentWidth():Float
    fun getLayoutContentHeight():Float


    fun getLayoutDirection(): FlexDirection

    val layoutDisplay: FlexNodeStyle.Display

    fun setOverflow(overflow: FlexOverflow)
    fun getOverflow(): FlexOverflow


    fun setOriginIgnorePaddingAndBorder(originIgnorePaddingAndBorder: Boolean)
    val originIgnorePaddingAndBorder: Boolean


    /**
     * Opaque slot: the interface attaches no meaning to the stored object and accepts null.
     */
    fun setData(data: Any?)
    fun getData(): Any?

    /**
     * 销毁该节点的非堆资源。
     * 调用此方法后，不应再使用此节点。
     */
    fun destroy()

    /**
     * Padding here is a raw FloatArray, unlike the Edge-keyed setters above.
     */
    fun setGridLayout(padding:FloatArray, crossAxisCount:Int, mainAxisGap:Float, crossAxisGap:Float)

    fun setGridItemLayout(isGridItemLayout:Boolean)

    fun isGridItemLayout():Boolean

    fun setStyleBackgroundColor(color:String)
    fun setDebugData(key:String,value:String)


    /**
     * Deprecated Float overloads. Each replacement takes a FlexValue, which can also carry units
     * other than plain points.
     */
    @Deprecated("fun setMargin(edgeType: FlexNodeStyle.Edge, margin: FlexValue)替代")
    fun setMargin(edgeType: Edge, margin: Float)
    @Deprecated("fun setPadding(edgeType: FlexNodeStyle.Edge, padding: FlexValue)替代")
    fun setPadding(edgeType: Edge, padding: Float)
    @Deprecated("fun setPosition(edgeType: FlexNodeStyle.Edge, position: FlexValue)替代")
    fun setPosition(edgeType: Edge, position: Float)
    @Deprecated("fun setStyleWidth(styleWidth: FlexValue)替代")
    fun setStyleWidth(styleWidth: Float)
    @Deprecated("fun setStyleHeight(styleHeight: FlexValue)替代")
    fun setStyleHeight(styleHeight: Float)
}
