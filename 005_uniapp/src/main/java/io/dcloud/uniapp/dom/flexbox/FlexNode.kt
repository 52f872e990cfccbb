/*
 * Wraps one node of a native flexbox layout engine and reaches it through JNI. The constructor
 * allocates the native node, wraps its handle in a FlexNodeStyle, and applies default styles.
 * Style getters and setters go through Style() to that FlexNodeStyle. addChildAt and removeChildAt
 * change both the Kotlin mChildren list and the native child list, so the two trees stay in step.
 * During calculateLayout the engine calls back into measureFunc for sized leaves and into the
 * transfer* methods to store computed boxes, which the layout getters then return without another
 * native call.
 */
package io.dcloud.uniapp.dom.flexbox

import android.graphics.RectF
import io.dcloud.uts.UTSArray
import java.lang.ref.WeakReference

/**
 * mLevel's ordinal picks the native node type. The root node is only used to pass its native
 * handle to the engine when this node is allocated.
 */
open class FlexNode(private val mLevel : Level = Level.DEFALUT, rootNode : FlexNode? = null) : FlexNodeAPI<FlexNode> {


    /**
     * Held weakly so that a node does not keep its root alive; in this class it is read only
     * during init.
     */
    private var mRootNode : WeakReference<FlexNode> = WeakReference(rootNode)
    /**
     * addChildAt reads this to refuse nodes that are already attached, and addChildAt and
     * removeChildAt set and clear it together with the native tree.
     */
    var mParent : FlexNode? = null
    /**
     * Mirrors the native child list; an index used here must be the same index given to
     * nativeFlexNodeInsertChild.
     */
    var mChildren: UTSArray<FlexNode> = UTSArray()


    /**
     * Zero means the native allocation failed, and init throws in that case.
     */
    private val mNativeFlexNode: Long
    /**
     * When null, setMeasureFunction tells the engine that this node has no measure callback.
     */
    private var mMeasureFunction: FlexNodeAPI.MeasureFunction? = null
    /**
     * Holds any payload; the node stores it and never reads it.
     */
    private var mData: Any? = null

    /**
     * A bit is ORed in only when the matching Style setter returns true, and uni_reset clears the
     * field to 0. For example, an accepted margin followed by an accepted border gives 1 or 4 = 5.
     */
    private var mEdgeSetFlag = 0 // 存储设置过的四个方向的属性（margin:1,padding:2,border:4）

    /**
     * Becomes true only when Style().setPosition returns true; uni_reset sets it back to false.
     */
    private var mHasSetPosition = false

    /**
     * hasNewLayout asks the engine for its own flag and does not read this field.
     */
    private var mHasNewLayout = true
    // 计算出的尺寸
    private var mWidth = Float.NaN
    /**
     * Stays NaN until the engine calls transferDimension, so layoutX, layoutY and the layout size
     * getters return NaN before the first layout.
     */
    private var mHeight = Float.NaN
    private var mTop = Float.NaN
    private var mLeft = Float.NaN

    /**
     * Local copy of the native flag, so setOriginIgnorePaddingAndBorder can skip the JNI call when
     * the value does not change.
     */
    private var ignorePaddingAndBorder = false

    /**
     * Computed margins written by transferMargin; getMargin returns them for physical edges and
     * for start/end.
     */
    private var mMarginLeft = 0f
    private var mMarginTop = 0f
    private var mMarginRight = 0f
    private var mMarginBottom = 0f

    // 计算出的结果值
    private var mPaddingLeft = 0f
    private var mPaddingTop = 0f
    private var mPaddingRight = 0f
    private var mPaddingBottom = 0f
    // 以下是结果值
    private var mBorderLeft = 0f
    private var mBorderTop = 0f
    private var mBorderRight = 0f
    private var mBorderBottom = 0f

    /**
     * Set to null by destroyInner. isDestroy tests this field, and Style() throws once it is null.
     */
    protected var mFlexNodeStyle: FlexNodeStyle?

    enum class Level {
        // The ordinal goes to nativeFlexNodeNew as the node type, so the order of the constants
        // matters: DEFALUT is 0 and ROOT is 1.
        DEFALUT,
        ROOT
    }
    /**
     * The ordinal goes to the engine through the measureFuncRule setter: DEFALUT is 0 and REPLACE
     * is 1.
     */
    enum class MeasureFuncRule {
        DEFALUT,
        REPLACE,
    }

    // 初始化引擎内容
    init {
        // Passes the root's native handle when a root was given and is still reachable; otherwise
        // it passes 0.
        mNativeFlexNode = nativeFlexNodeNew(mLevel.ordinal, if(mRootNode.get() != null) mRootNode.get()!!.nativeHandle() else 0)
        if (mNativeFlexNode == 0L) {
            throw IllegalStateException("Failed to allocate native memory")
        }
        // The style wrapper needs a valid handle, so it is created only after the zero check.
        mFlexNodeStyle = FlexNodeStyle(mNativeFlexNode)
        // A new node has no parent and no children, so the guard in uni_reset passes and the
        // defaults are written through the style just created.
        uni_reset()
    }

    fun getMLevel() : Level {
        return mLevel;
    }

    /**
     * The engine stores the node's computed box here, and the layout getters return these cached
     * values.
     */
    @CalledByNative
    private fun transferDimension(left: Float, top: Float, width: Float, height: Float) {
        // Whether these values are a new layout is the engine's flag, which hasNewLayout reads.
        mWidth = width
        mHeight = height
        mTop = top
        mLeft = left
    }


    /**
     * Computed padding, returned by getPadding for physical and start/end edges.
     */
    @CalledByNative
    private fun transferPadding(left: Float, top: Float, right: Float, bottom: Float) {
        mPaddingLeft = left
        mPaddingTop = top
        mPaddingRight = right
        mPaddingBottom = bottom
    }

    /**
     * Computed margin, returned by getMargin.
     */
    @CalledByNative
    private fun transferMargin(left: Float, top: Float, right: Float, bottom: Float) {
        mMarginLeft = left
        mMarginTop = top
        mMarginRight = right
        mMarginBottom = bottom
    }

    /**
     * Computed border widths, returned by getBorder.
     */
    @CalledByNative
    private fun transferBorder(left: Float, top: Float, right: Float, bottom: Float) {
        mBorderLeft = left
        mBorderTop = top
        mBorderRight = right
        mBorderBottom = bottom
    }

    //-------------------------------------------------------------------------------------- JNI Calls

    @CalledByNative
    private fun measureFunc(width: Float, widthMode: Int, height: Float, heightMode: Int): Long {
        // The engine calls this for nodes flagged through setMeasureFunction. It returns the Long
        // that the Kotlin measure callback produces.
        return measure(width, widthMode, height, heightMode)
    }

    private external fun nativeFlexNodeNodeSetMeasureFuncRule(nativePointer: Long, hasMeasureFunc: Int)

    /**
     * Every assignment sends the ordinal to the engine, even when the value is unchanged.
     */
    var measureFuncRule = MeasureFuncRule.DEFALUT
        set(priority) {
        field = priority
        nativeFlexNodeNodeSetMeasureFuncRule(mNativeFlexNode, priority.ordinal)
    }

    /**
     * toStringWithIndentation uses this to print a node's computed box after its style.
     */
    protected fun resultToString(): String {
        return "layout: {" +
                "left: " + layoutX + ", " +
                "top: " + layoutY + ", " +
                "width: " + getLayoutWidth() + ", " +
                "height: " + getLayoutHeight() + ", " +
                "}"
    }

    /**
     * Produces x,y,width,height separated by commas, for example "0.0,0.0,100.0,50.0"; before any
     * layout each of the four is NaN.
     */
    fun testResultToString(): String {
        return layoutX.toString() + ',' + layoutY +','+getLayoutWidth() + "," + getLayoutHeight()
    }

    /**
     * Depth-first dump that adds two underscores per level, so level 2 is prefixed with "____". A
     * leaf ends right after its layout text, while a parent wraps its children, one per line, in a
     * bracket indented like the parent.
     */
    protected open fun toStringWithIndentation(result: StringBuilder, level: Int) {
        var indentation = StringBuilder()
        for (i in 0 until level) {
            indentation.append("__")
        }
        result.append(indentation.toString())
        result.append(mFlexNodeStyle.toString())
        result.append(resultToString())
        val childCount = getChildCount()
        if (childCount == 0) {
            return
        }
        result.append(", children: [\n")
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            child.toStringWithIndentation(result, level + 1)
            result.append("\n")
        }
        result.append("$indentation]")
    }

    private external fun nativeFlexNodeNodeSetHasBaselineFunc(nativePointer: Long, hasMeasureFunc: Boolean)


    override fun toString(): String {
        val sb = StringBuilder()
        toStringWithIndentation(sb, 0)
        return sb.toString()
    }

    /**
     * Returns 0 when allocation fails, which init turns into an exception.
     */
    private external fun nativeFlexNodeNew(type: Int, nativeRootFlexNode: Long): Long

    private external fun nativeFlexNodeFree(nativePointer: Long)

    /**
     * Both this method and finalize go through destroyInner, whose isDestroy guard keeps the
     * native node from being freed twice.
     */
    override fun destroy() {
        destroyInner()
    }

    private external fun nativeFlexNodeSetGridLayout(
        nativePointer: Long,
        padding: FloatArray,
        crossAxisCount: Int,
        mainAxisGap: Float,
        crossAxisGap: Float
    )

    /**
     * Sends the padding array, column count and both gaps to the engine unchanged.
     */
    override fun setGridLayout(
        padding: FloatArray,
        crossAxisCount: Int,
        mainAxisGap: Float,
        crossAxisGap: Float
    ) {
        nativeFlexNodeSetGridLayout(
            mNativeFlexNode,
            padding,
            crossAxisCount,
            mainAxisGap,
            crossAxisGap
        )
    }

    private external fun nativeFlexNodeSetGridItemLayout(nativePointer: Long, gridItemLayout: Boolean)

    override fun setGridItemLayout(gridItemLayout: Boolean) {
        nativeFlexNodeSetGridItemLayout(mNativeFlexNode, gridItemLayout)
    }

    private external fun nativeFlexNodeIsGridItemLayout(nativePointer: Long): Boolean

    override fun isGridItemLayout(): Boolean {
        return nativeFlexNodeIsGridItemLayout(mNativeFlexNode)
    }

    /**
     * After the first call mFlexNodeStyle is null, so isDestroy is true and later calls do
     * nothing. isDestroy is open, so a subclass that overrides it changes this guard.
     */
    private fun destroyInner() {
        if (!isDestroy) {
            nativeFlexNodeFree(mNativeFlexNode)
            mFlexNodeStyle = null
        }
    }

    /**
     * Runs when the garbage collector finalizes the object, freeing native memory if destroy was
     * never called.
     */
    @Throws(Throwable::class)
    protected open fun finalize() {
        destroyInner()
    }

    // 获取结点孩子数量
    private fun TotalChildCount() : Int{
        // Adds the direct child count and each child's recursive total, so the result counts all
        // descendants. For example, a root with two children, one of which has three leaves, gives
        // 2 + 3 + 0 = 5.
        var count = getChildCount()
        val size = mChildren.size
        for (i in 0 until size) {
            count += mChildren[i]!!.TotalChildCount()
        }

        return count
    }

    //获取 dirty 的孩子数量
    private fun TotalDirtyChildCount() : Int{
        // Works like TotalChildCount, but counts only the children whose native node reports
        // dirty, summed over the whole subtree.
        var count = getDirtyChildCount()
        val size = mChildren.size
        for (i in 0 until size) {
            count += mChildren[i]!!.TotalDirtyChildCount()
        }

        return count
    }

    override fun getChildCount(): Int {
        return mChildren.size
    }

    /**
     * Each isDirty check is a separate JNI call to the child's native node.
     */
    fun getDirtyChildCount(): Int {
        var count = 0
        val size = mChildren.size
        for (i in 0 until size) {
            if (mChildren[i]!!.isDirty)
                count++
        }
        return count
    }

    override fun getChildAt(i: Int): FlexNode {
        return mChildren[i]
    }

    private external fun nativeFlexNodeInsertChild(
        nativePointer: Long,
        childPointer: Long,
        index: Int
    )

    /**
     * A null child is ignored, and a child that already has a parent causes an exception. The
     * Kotlin list is changed first and the native tree second, both at index i.
     */
    override fun addChildAt(child: FlexNode?, i: Int) {
        if (child?.mParent != null) {
            throw IllegalStateException("Child already has a parent, it must be removed first.")
        }
        if(child != null) {
            mChildren.add(i, child)
            child!!.mParent = this
            nativeFlexNodeInsertChild(mNativeFlexNode, child.mNativeFlexNode, i)
        }
    }

    private external fun nativeFlexNodeRemoveChild(nativePointer: Long, childPointer: Long)

    override fun removeChildAt(i: Int): FlexNode? {
        // The detached child is not destroyed; the caller keeps it and must either destroy it or
        // re-attach it.
        val child = mChildren.removeAt(i)
        child!!.mParent = null
        nativeFlexNodeRemoveChild(mNativeFlexNode, child.mNativeFlexNode)
        return child
    }

    override fun getParent(): FlexNode? {
        return mParent
    }

    /**
     * Searches only the Kotlin mirror list, using the list's equality.
     */
    override fun indexOf(child: FlexNode?): Int {
        return mChildren.indexOf(child)
    }

    private external fun nativeFlexNodeCalculateLayout(
        nativePointer: Long,
        width: Float,
        height: Float,
        direction: Int
    )

    /**
     * The engine lays out this subtree within the given size, then reports results back through
     * the transfer* callbacks. The direction is passed as its ordinal.
     */
    fun calculateLayout(width: Float, height: Float, direction: FlexDirection) {
        nativeFlexNodeCalculateLayout(
            mNativeFlexNode,
            width,
            height,
            direction.ordinal
        )
    }

    override fun setData(data: Any?) {
    mData = data
    }

    override fun getData(): Any? {
        return mData
    }

    private external fun nativeFlexNodeNodeMarkDirty(nativePointer: Long)

    /**
     * Marks only the native node; isDirty reads the same native flag back.
     */
    override fun dirty() {
        nativeFlexNodeNodeMarkDirty(mNativeFlexNode)
    }

    private external fun nativeFlexNodeNodeIsDirty(nativePointer: Long): Boolean

    override val isDirty: Boolean
        get() = nativeFlexNodeNodeIsDirty(mNativeFlexNode)

    private external fun nativeFlexNodeNodeIsDescendantDirty(nativePointer: Long): Boolean

    /**
     * Only ROOT nodes ask the engine about their subtree; any other node reports just its own
     * dirty flag.
     */
    override fun isDescendantDirty(): Boolean{
        if (mLevel == Level.ROOT) {
            return nativeFlexNodeNodeIsDescendantDirty(mNativeFlexNode)
        }
        return isDirty
    }

    private external fun nativeFlexNodeNodeSetHasMeasureFunc(
        nativePointer: Long,
        hasMeasureFunc: Boolean
    )


    /**
     * Converts the engine's integer modes with FlexMeasureMode.fromInt and passes this node to the
     * callback. It throws when no callback is set.
     */
    fun measure(width: Float, widthMode: Int, height: Float, heightMode: Int): Long {
        if (!this.isMeasureDefined) {
            throw RuntimeException("Measure function isn't defined!")
        }

        return mMeasureFunction!!.measure(
            this,
            width,
            FlexMeasureMode.fromInt(widthMode),
            height,
            FlexMeasureMode.fromInt(heightMode)
        )
    }

    override val isMeasureDefined: Boolean
        get() = mMeasureFunction != null

    private external fun nativeSetOriginIgnorePaddingAndBorder(
        nativePointer: Long,
        ignore: Boolean
    )

    /**
     * Calls native code only when the value changes; the initial false matches the value that
     * uni_reset restores.
     */
    override fun setOriginIgnorePaddingAndBorder(ignore: Boolean) {
        if (ignorePaddingAndBorder != ignore) {
            ignorePaddingAndBorder = ignore
            nativeSetOriginIgnorePaddingAndBorder(mNativeFlexNode, ignore)
        }
    }

    override val originIgnorePaddingAndBorder: Boolean
        get() = ignorePaddingAndBorder

    private external fun nativeGetLayoutDisplay(nativePointer: Long): Int

    /**
     * Reads the display value the engine resolved, which may differ from the style display
     * returned by getDisplay.
     */
    override val layoutDisplay: FlexNodeStyle.Display
        get() = FlexNodeStyle.Display.fromInt(nativeGetLayoutDisplay(mNativeFlexNode))


    override val layoutX: Float
        get() = mLeft

    override val layoutY: Float
        get() = mTop

    override fun getLayoutWidth(): Float {
        return mWidth
    }

    override fun getLayoutHeight(): Float {
        return mHeight
    }

    private external fun nativeGetLayoutContentHeight(nativePointer: Long): Float

    /**
     * Asks the engine on each call; this value is not cached like the layout box.
     */
    override fun getLayoutContentHeight(): Float {
        return nativeGetLayoutContentHeight(mNativeFlexNode)
    }

    private external fun nativeGetLayoutContentWidth(nativePointer: Long): Float

    override fun getLayoutContentWidth(): Float {
        return nativeGetLayoutContentWidth(mNativeFlexNode)
    }

    /**
     * Keeps the Kotlin callback and tells the engine whether to call measureFunc for this node.
     */
    override fun setMeasureFunction(measureFunction: FlexNodeAPI.MeasureFunction?) {
        mMeasureFunction = measureFunction
        nativeFlexNodeNodeSetHasMeasureFunc(mNativeFlexNode, measureFunction != null)
    }

    /**
     * Uses the node's own style width, height and direction as the space to lay out in.
     */
    override fun calculateLayout() {
        calculateLayout(
            getStyleWidth().toFloat(),
            getStyleHeight().toFloat(),
            getStyleDirection()
        )
    }

    private external fun nativeFlexNodeMarkHasNewLayout(nativePointer: Long)

    private external fun nativeFlexNodehasNewLayout(nativePointer: Long): Boolean

    override fun hasNewLayout(): Boolean {
        // The engine sets its flag when a layout moves or resizes the node (or is its first);
        // markLayoutSeen clears it.
        return nativeFlexNodehasNewLayout(mNativeFlexNode)
    }

    private external fun nativeFlexNodeMarkLayoutSeen(nativePointer: Long)

    // 重置mHasNewLayout = false
    override fun markLayoutSeen() {
        // Clears the local field and the engine's flag; hasNewLayout reports only the engine's
        // flag.
        mHasNewLayout = false
        nativeFlexNodeMarkLayoutSeen(mNativeFlexNode)
    }


    /**
     * Delegates to FloatUtil.floatsEqual instead of comparing with ==.
     */
    override fun valuesEqual(f1: Float, f2: Float): Boolean {
        return FloatUtil.floatsEqual(f1, f2)
    }

    /**
     * getStyleDirection, getDirection and getLayoutDirection all read the same style direction.
     */
    override fun getStyleDirection(): FlexDirection {
        return Style().direction
    }

    override fun setDirection(direction: FlexDirection) {
        Style().direction = direction
    }

    fun getDirection(): FlexDirection {
        return Style().direction
    }

    /**
     * The !! throws if the style holds no flex direction; the other enum getters below work the
     * same way.
     */
    override fun getFlexDirection(): FlexCSSDirection {
        return Style().flexDirection!!
    }

    override fun getBoxSizing(): CSSBoxSizing {
        return Style().boxsizing
    }

    override fun setBoxSizing(boxSizing: CSSBoxSizing) {
        Style().boxsizing = boxSizing
    }

    override fun setFlexDirection(flexDirection: FlexCSSDirection) {
        Style().flexDirection = flexDirection
    }

    override fun getJustifyContent(): FlexJustify {
        return Style().justifyContent!!
    }

    override fun setJustifyContent(justifyContent: FlexJustify) {
        Style().justifyContent = justifyContent
    }

    override fun getAlignItems(): FlexAlign {
        return Style().alignItems!!
    }

    override fun setAlignItems(alignItems: FlexAlign) {
        Style().alignItems = alignItems
    }

    override fun getAlignSelf(): FlexAlign {
        return Style().alignSelf!!
    }

    override fun setAlignSelf(alignSelf: FlexAlign) {
        Style().alignSelf = alignSelf
    }

    override fun getAlignContent(): FlexAlign {
        return Style().alignContent!!
    }

    override fun setAlignContent(alignContent: FlexAlign) {
        Style().alignContent = alignContent
    }

    override fun getPositionType(): FlexPositionType {
        return Style().positionType!!
    }

    override fun setPositionType(positionType: FlexPositionType) {
        Style().positionType = positionType
    }

    override fun setWrap(flexWrap: FlexWrap) {
        Style().wrap = flexWrap
    }

    override fun getWrap(): FlexWrap {
        return Style().wrap!!
    }

    /**
     * Passes the shorthand value to the style, which decides how it maps to grow, shrink and
     * basis.
     */
    override fun setFlex(flex: Float) {
        Style().setFlex(flex)
    }

    override fun setDisplay(display: FlexNodeStyle.Display) {
        Style().display = display
    }

    override fun getDisplay(): FlexNodeStyle.Display {
        return Style().display!!
    }

    override fun getFlexGrow(): Float {
        return Style().flexGrow
    }

    override fun setFlexGrow(flexGrow: Float) {
        Style().flexGrow = flexGrow
    }

    override fun getFlexShrink(): Float {
        return Style().flexShrink
    }

    override fun setFlexShrink(flexShrink: Float) {
        Style().flexShrink = flexShrink
    }

    override fun getFlexBasis(): FlexValue {
        return Style().flexBasis
    }

    override fun setFlexBasis(value: FlexValue) {
        Style().flexBasis = value
    }


    /**
     * START always maps to the left result and END to the right one, whatever the direction. Other
     * edge values fall back to the style value converted with toFloat. For example, after the
     * engine reports a left margin of 8, EDGE_START returns 8 even if the style margin was a
     * percentage.
     */
    override fun getMargin(edgeType: FlexNodeStyle.Edge): Float {
        when (edgeType) {
            FlexNodeStyle.Edge.EDGE_LEFT, FlexNodeStyle.Edge.EDGE_START -> return mMarginLeft
            FlexNodeStyle.Edge.EDGE_TOP -> return mMarginTop
            FlexNodeStyle.Edge.EDGE_RIGHT, FlexNodeStyle.Edge.EDGE_END -> return mMarginRight
            FlexNodeStyle.Edge.EDGE_BOTTOM -> return mMarginBottom
            else -> return Style().getMargin(edgeType).toFloat()
        }
    }

    override fun getStyleMargin(edgeType: FlexNodeStyle.Edge): FlexValue {
        return Style().getMargin(edgeType)
    }

    override fun setMargin(edgeType: FlexNodeStyle.Edge, margin: Float) {
        setMargin(edgeType, FlexValue.point(margin))
    }

    /**
     * Records the MARGIN bit only when the style reports that it accepted the value.
     */
    override fun setMargin(edgeType: FlexNodeStyle.Edge, margin: FlexValue) {
       if (Style().setMargin(edgeType, margin)) {
           mEdgeSetFlag = mEdgeSetFlag or MARGIN
       }
    }


    /**
     * Follows the same edge mapping as getMargin, but uses the computed padding.
     */
    override fun getPadding(edgeType: FlexNodeStyle.Edge): Float {
        when (edgeType) {
            FlexNodeStyle.Edge.EDGE_LEFT, FlexNodeStyle.Edge.EDGE_START -> return mPaddingLeft
            FlexNodeStyle.Edge.EDGE_TOP -> return mPaddingTop
            FlexNodeStyle.Edge.EDGE_RIGHT, FlexNodeStyle.Edge.EDGE_END -> return mPaddingRight
            FlexNodeStyle.Edge.EDGE_BOTTOM -> return mPaddingBottom
            else -> return Style().getPadding(edgeType).toFloat()
        }
    }

    override fun getStylePadding(edgeType: FlexNodeStyle.Edge): FlexValue {
        return Style().getPadding(edgeType)
    }

    override fun setPadding(edgeType: FlexNodeStyle.Edge, padding: Float) {
        setPadding(edgeType, FlexValue.point(padding))
    }

    /**
     * Records the PADDING bit only when the style setter returns true.
     */
    override fun setPadding(edgeType: FlexNodeStyle.Edge, padding: FlexValue) {
        if(Style().setPadding(edgeType,padding)) {
            mEdgeSetFlag = mEdgeSetFlag or PADDING
        }
    }

    /**
     * Follows the same edge mapping as getMargin, but uses the computed border widths.
     */
    override fun getBorder(edgeType: FlexNodeStyle.Edge): Float {
        when (edgeType) {
            FlexNodeStyle.Edge.EDGE_LEFT, FlexNodeStyle.Edge.EDGE_START -> return mBorderLeft
            FlexNodeStyle.Edge.EDGE_TOP -> return mBorderTop
            FlexNodeStyle.Edge.EDGE_RIGHT, FlexNodeStyle.Edge.EDGE_END -> return mBorderRight
            FlexNodeStyle.Edge.EDGE_BOTTOM -> return mBorderBottom
            else -> return Style().getBorder(edgeType).toFloat()
        }
    }

    override fun getStyleBorderWidth(edgeType: FlexNodeStyle.Edge): FlexValue {
        return Style().getBorder(edgeType)
    }

    override fun getBorderStyle(edgeType: FlexNodeStyle.Edge): CssBorderStyle {
        return Style().getBorderStyle(edgeType)
    }

    /**
     * Records the BORDER bit only when the style setter returns true. The border style is stored
     * separately through setBorderStyle.
     */
    override fun setBorderWidth(edgeType: FlexNodeStyle.Edge, border: FlexValue) {
        if(Style().setBorder(edgeType, border)) {
            mEdgeSetFlag = mEdgeSetFlag or BORDER
        }
     }

    override fun setBorderStyle(edgeType: FlexNodeStyle.Edge, borderStyle: CssBorderStyle) {
        Style().setBorderStyle(edgeType, borderStyle)
    }


    /**
     * Returns the style position, not a computed one.
     */
    override fun getPosition(edgeType: FlexNodeStyle.Edge): Float {
        return Style().getPosition(edgeType).toFloat()
    }

    override fun getStylePosition(edgeType: FlexNodeStyle.Edge): FlexValue {
        return Style().getStylePosition(edgeType)
    }

    override fun setPosition(edgeType: FlexNodeStyle.Edge, position: Float) {
         setPosition(edgeType, FlexValue.point(position))
    }

    /**
     * Marks mHasSetPosition only when the style setter returns true.
     */
    override fun setPosition(edgeType: FlexNodeStyle.Edge, position: FlexValue) {
        if(Style().setPosition(edgeType, position)) {
            mHasSetPosition = true
        }
    }

    override fun getStyleWidth(): FlexValue {
        return Style().width
    }

    override fun setStyleWidth(styleWidth: Float) {
        setStyleWidth(FlexValue.point(styleWidth))
    }

    /**
     * The Float overload above wraps its value with FlexValue.point before it arrives here.
     */
    override fun setStyleWidth(styleWidth: FlexValue) {
        Style().width = styleWidth
     }


    override fun getStyleHeight(): FlexValue {
        return Style().height
    }

    override fun setStyleHeight(styleHeight: Float) {
        setStyleHeight(FlexValue.point(styleHeight))
     }

    override fun setStyleHeight(styleHeight: FlexValue) {
        Style().height = styleHeight
     }

    override fun setStyleMaxWidth(styleMaxWidth: FlexValue) {
        Style().maxWidth = styleMaxWidth
    }

    override fun getStyleMaxWidth(): FlexValue {
        return Style().maxWidth
    }

    override fun getStyleMinWidth(): FlexValue {
        return Style().minWidth
    }

    override fun setStyleMinWidth(styleMinWidth: FlexValue) {
        Style().minWidth = styleMinWidth
     }

    override fun setStyleMaxHeight(styleMaxHeight: FlexValue) {
        Style().maxHeight = styleMaxHeight
    }

    override fun getStyleMaxHeight(): FlexValue {
        return Style().maxHeight
    }

    override fun getStyleMinHeight(): FlexValue {
        return Style().minHeight
    }

    override fun setStyleMinHeight(styleMinHeight: FlexValue) {
        Style().minHeight = styleMinHeight
     }

    override fun getLayoutDirection(): FlexDirection {
        return Style().direction
    }

    override fun getOverflow(): FlexOverflow {
        return Style().overflow!!
    }

    override fun setOverflow(overflow: FlexOverflow) {
        Style().overflow = overflow
    }


    /**
     * Called only by uni_reset, before the FlexBoxConfig defaults are applied again.
     */
    private external fun nativeFlexNodereset(nativePointer: Long)
    /**
     * Runs only for a detached leaf. It resets the native node, applies the defaults again, and
     * clears all cached results. The border default is set last, after mEdgeSetFlag has been
     * cleared, so the field ends as 4 whenever the style accepts that default.
     */
    private fun uni_reset() {
        if (mParent == null && mChildren.size <= 0) {
            nativeFlexNodereset(mNativeFlexNode)
            setDirection(FlexBoxConfig.defaultDirection)
            setFlexDirection(FlexBoxConfig.defaultFlexDirection)
            setJustifyContent(FlexBoxConfig.defaultJustifyContent)
            setAlignContent(FlexBoxConfig.defaultAlignContent)
            setAlignItems(FlexBoxConfig.defaultAlignItems)
            setAlignSelf(FlexBoxConfig.defaultAlignSelf)
            setPositionType(FlexBoxConfig.defaultPositionType)
            setWrap(FlexBoxConfig.defaultWrap)
            setOverflow(FlexBoxConfig.defaultOverflow)
            setBoxSizing(FlexBoxConfig.defaultCSSBoxSizing)
            setDisplay(FlexBoxConfig.defaultDisplay)
            setFlexGrow(0f)
            setFlexShrink(0f)
            setFlexBasis(FlexValue.AUTO)

            mMeasureFunction = null
            mEdgeSetFlag = 0
            mHasSetPosition = false

            // 计算出的尺寸
            mHasNewLayout = true
            mWidth = Float.NaN
            mHeight = Float.NaN
            mTop = Float.NaN
            mLeft = Float.NaN

            mMarginLeft = 0f
            mMarginTop = 0f
            mMarginRight = 0f
            mMarginBottom = 0f

            // 计算出的结果值
            mPaddingLeft = 0f
            mPaddingTop = 0f
            mPaddingRight = 0f
            mPaddingBottom = 0f
            // 以下是结果值
            mBorderLeft = 0f
            mBorderTop = 0f
            mBorderRight = 0f
            mBorderBottom = 0f

            ignorePaddingAndBorder = false
            setBorderWidth(
                FlexNodeStyle.Edge.EDGE_ALL,
                FlexBoxConfig.defaultBorderWidth
            )
        }
    }

    /**
     * Open, so subclasses may change what destroyInner treats as already freed.
     */
    open val isDestroy: Boolean
        get() = mFlexNodeStyle == null

    /**
     * init of another node reads this when that node is created with this one as its root.
     */
    protected fun nativeHandle(): Long {
        return mNativeFlexNode;
    }

    private external fun nativeFlexNodeNodeSetSafeAreaEnv(
        nativePointer: Long,
        top: Float,
        right: Float,
        bottom: Float,
        left: Float
    ): Boolean

    /**
     * Sends the RectF edges in the order top, right, bottom, left and returns the engine's result.
     */
    fun setSafeAreaEnv(inset: RectF): Boolean {
        return nativeFlexNodeNodeSetSafeAreaEnv(
            mNativeFlexNode,
            inset.top,
            inset.right,
            inset.bottom,
            inset.left
        );
    }

    private external fun nativeFlexNodeNodeSetCssEnvValue(
        nativePointer: Long,
        updateMask: Int,
        value: Float
    ): Boolean

    /**
     * Returns the engine's result for updating this environment value.
     */
    fun setStatusBarHeight(statusBarHeight: Float): Boolean {
        // 16 为状态栏高度的更新掩码
        return nativeFlexNodeNodeSetCssEnvValue(
            mNativeFlexNode,
            16,
            statusBarHeight
        );
    }

    /**
     * Passes the colour string to the style unchanged.
     */
    override fun setStyleBackgroundColor(color: String) {
       Style().setBackgroundColor(color);
    }

    override fun setDebugData(key: String, value: String) {
        Style().setDebugData(key , value);
    }

    /**
     * After destroy this throws a NullPointerException because of the !!, so every style getter
     * and setter fails on a destroyed node.
     */
    fun Style() : FlexNodeStyle {
        return mFlexNodeStyle!!;
    }

    /**
     * The bit values are distinct powers of two, so mEdgeSetFlag can combine them with or.
     */
    companion object {
        private const val MARGIN = 1
        private const val PADDING = 2
        private const val BORDER = 4
    }

}
