/*
 * Applies style properties to a flexbox layout node, keyed by property name. updateProps is the
 * single entry point: it picks a private setter by key, and that setter hands the raw value to
 * CssShorthandParser together with a fallback and a callback that writes the parsed result into
 * the FlexNode setters. Several keys also copy a raw or derived value into the caller's
 * componentProps map, such as border colours and styles, position, display, overflow and
 * direction. A ROOT-level node also seeds its safe-area insets and status-bar height from the page
 * when it is built. The custom-variable fields are declared and initialised here but not read or
 * written by anything else in this class.
 */
package io.dcloud.uniapp.dom.node

import android.graphics.RectF
import io.dcloud.animation.CssShorthandParser
import io.dcloud.animation.CssVarValue
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.dom.flexbox.CSSBoxSizing
import io.dcloud.uniapp.dom.flexbox.CssBorderStyle
import io.dcloud.uniapp.dom.flexbox.FlexAlign
import io.dcloud.uniapp.dom.flexbox.FlexBoxConfig
import io.dcloud.uniapp.dom.flexbox.FlexCSSDirection
import io.dcloud.uniapp.dom.flexbox.FlexDirection
import io.dcloud.uniapp.dom.flexbox.FlexDisplay
import io.dcloud.uniapp.dom.flexbox.FlexEdge
import io.dcloud.uniapp.dom.flexbox.FlexJustify
import io.dcloud.uniapp.dom.flexbox.FlexNode
import io.dcloud.uniapp.dom.flexbox.FlexOverflow
import io.dcloud.uniapp.dom.flexbox.FlexPositionType
import io.dcloud.uniapp.dom.flexbox.FlexValue
import io.dcloud.uniapp.dom.flexbox.FlexWrap
import io.dcloud.uniapp.dom.flexbox.Level
import io.dcloud.uniapp.util.UniUtil

/**
 * Builds on FlexNode with the given level and the page's bodyNode, and keeps the PageNode so the
 * init block can read page metrics. It is Cloneable through the clone override at the end.
 */
open class PropsNode constructor(var pageNode:PageNode,levelType:Level = Level.DEFALUT) : FlexNode(levelType, pageNode.bodyNode), Cloneable {
    // Custom CSS variables (CustomVarResolver): "--" definitions, names changed since the last
    // pass, var() styles by key (resolved and pending), and the tag of the last pass.
    val customVarDefinedMap = mutableMapOf<String, Any?>()
    val customVarDefinedNameDirtyList = mutableListOf<String>()
    val customVarStyleMap = mutableMapOf<String, ArrayList<CssVarValue>>()
    val customVarStyleDirtyMap = mutableMapOf<String, ArrayList<CssVarValue>>()
    var customVarResolvedLastModityTag = 0
    /**
     * Only ROOT-level nodes get environment values. Every inset and the status-bar height is
     * multiplied by UniSDKEngine.scale before it is stored. For example, with a scale of 3 a top
     * inset of 24 becomes 72f.
     */
    init{
        if(levelType == Level.ROOT){
            val scale = UniSDKEngine.scale
            val safeAreaInsets = pageNode.page.safeAreaInsets
            // The RectF arguments follow its left, top, right, bottom order, so each inset keeps
            // its own side.
            setSafeAreaEnv(RectF(
                safeAreaInsets.left.toFloat() * scale,
                safeAreaInsets.top.toFloat() * scale,
                safeAreaInsets.right.toFloat() * scale,
                safeAreaInsets.bottom.toFloat() * scale
            ))
            setStatusBarHeight(pageNode.page.statusBarHeight.toFloat() * scale)
        }
    }
    /**
     * 设置宽度
     */
    private fun setWidth(width: Any?) {
        // Width, min/max width, height and min/max height all pass FlexValue.AUTO as the parser's
        // fallback. Margin, padding and position pass FlexBoxConfig defaults instead.
        CssShorthandParser.setFlexValueWithDefault(width, {flexValue -> setStyleWidth(flexValue)} , FlexValue.AUTO)
    }

    /**
     * 设置最小宽度
     */
    private fun setMinWidth(minWidthValue: Any?) {
        CssShorthandParser.setFlexValueWithDefault(minWidthValue, {flexValue -> setStyleMinWidth(flexValue)}, FlexValue.AUTO)
    }

    private fun setMaxWidth(maxWidthValue: Any?) {
        CssShorthandParser.setFlexValueWithDefault(maxWidthValue, {flexValue -> setStyleMaxWidth(flexValue)}, FlexValue.AUTO)
    }
    /**
     * 设置高度
     */
    private fun setHeight(height: Any?) {
        CssShorthandParser.setFlexValueWithDefault(height, {flexValue ->
            setStyleHeight(
                flexValue
            )
        }, FlexValue.AUTO)
    }

    private fun setMinHeight(value: Any?) {
        CssShorthandParser.setFlexValueWithDefault(value, {flexValue -> setStyleMinHeight(flexValue)}, FlexValue.AUTO)
    }

    private fun setMaxHeight(value: Any?) {
        CssShorthandParser.setFlexValueWithDefault(value, {flexValue -> setStyleMaxHeight(flexValue)}, FlexValue.AUTO)
    }

    private fun setFlexGrow(value: Any?) {
        // The super. prefix sends the parsed number to FlexNode's setFlexGrow rather than back
        // into this Any? overload, which would call itself again. setFlexShrink below relies on
        // the same prefix.
        CssShorthandParser.setPureFloat(value,FlexBoxConfig.defaultFlexGrow, { super.setFlexGrow(it) })
    }

    private fun setFlexShrink(value: Any?) {
        CssShorthandParser.setPureFloat(value,FlexBoxConfig.defaultFlexShrink, { super.setFlexShrink(it) })
    }

    private fun setFlexFlow(flexFlow: Any?) {
        // The parser splits flex-flow into a direction part and a wrap part and reports each one
        // through its own callback. The explicitly typed FlexCSSDirection parameter makes the call
        // pick FlexNode's typed setter and not this class's Any? setFlexDirection.
        CssShorthandParser.setFlexFlow(flexFlow, {direction:FlexCSSDirection -> setFlexDirection(direction) }, {wrap -> setWrap(wrap)})
    }
    
    /**
     * Has no shadow effect of its own. When UniUtil.value2px, with a fallback of 0f, gives a
     * positive number, the layout direction is forced to LTR through FlexNode's typed
     * setDirection. A zero or negative radius leaves the current direction as it is.
     */
    private fun setShadowRadius(value: Any?) {
    
        if(UniUtil.value2px(value, 0f) > 0f)
            setDirection(FlexDirection.LTR)
    }

    private fun setDirection(value: String?) {
        // Accepts rtl, ltr and inherit. The lambda gets a FlexDirection taken from the map, and a
        // String? overload cannot accept that, so the call resolves to FlexNode's setter and does
        // not recurse. Every mapped setter below uses the same pattern, so changing a lambda
        // parameter to Any? or String? would turn it into self-recursion.
        CssShorthandParser.setMappedValue(value, mapOf(
            "rtl" to FlexDirection.RTL,
            "inherit" to FlexDirection.INHERIT,
            "ltr" to FlexDirection.LTR,
        ), {direction -> setDirection(direction)}, FlexBoxConfig.defaultDirection)
    }

    private fun setFlexDirection(value: Any?) {
        // Maps the four CSS flex-direction keywords one to one onto FlexCSSDirection.
        // FlexBoxConfig.defaultFlexDirection is passed as the parser's fallback.
        CssShorthandParser.setMappedValue(value, mapOf(
            "column" to FlexCSSDirection.COLUMN,
            "row" to FlexCSSDirection.ROW,
            "row-reverse" to FlexCSSDirection.ROW_REVERSE,
            "column-reverse" to FlexCSSDirection.COLUMN_REVERSE,
        ), {flexDirection -> setFlexDirection(flexDirection)}, FlexBoxConfig.defaultFlexDirection)
    }

    private fun setBoxSizing(value: Any?) {
        CssShorthandParser.setMappedValue(value, mapOf(
            "border-box" to CSSBoxSizing.BORDER_BOX,
            "content-box" to CSSBoxSizing.CONTENT_BOX,
        ), {boxSizing -> setBoxSizing(boxSizing)}, FlexBoxConfig.defaultCSSBoxSizing)
    }

    private fun setFlexWrap(value: Any?) {
        CssShorthandParser.setMappedValue(value, mapOf(
            "nowrap" to FlexWrap.NOWRAP,
            "wrap" to FlexWrap.WRAP,
            "wrap-reverse" to FlexWrap.WRAP_REVERSE,
        ), {flexWrap -> setWrap(flexWrap)}, FlexBoxConfig.defaultWrap)
    }

    private fun setAlignSelf(value: Any?) {
        // align-self, align-items and align-content share the same seven-keyword table, so
        // space-between and space-around are accepted here as well.
        CssShorthandParser.setMappedValue(value, mapOf(
            "auto" to FlexAlign.AUTO,
            "flex-start" to FlexAlign.FLEX_START,
            "center" to FlexAlign.CENTER,
            "flex-end" to FlexAlign.FLEX_END,
            "stretch" to FlexAlign.STRETCH,
            "space-between" to FlexAlign.SPACE_BETWEEN,
            "space-around" to FlexAlign.SPACE_AROUND,
        ), {alignSelf -> setAlignSelf(alignSelf) }, FlexBoxConfig.defaultAlignSelf)
    }

    private fun setAlignItems(value: Any?) {
        CssShorthandParser.setMappedValue(value, mapOf(
            "auto" to FlexAlign.AUTO,
            "flex-start" to FlexAlign.FLEX_START,
            "center" to FlexAlign.CENTER,
            "flex-end" to FlexAlign.FLEX_END,
            "stretch" to FlexAlign.STRETCH,
            "space-between" to FlexAlign.SPACE_BETWEEN,
            "space-around" to FlexAlign.SPACE_AROUND,
        ), {alignItems -> setAlignItems(alignItems) }, FlexBoxConfig.defaultAlignItems)
    }

    private fun setAlignContent(value: Any?) {
        CssShorthandParser.setMappedValue(value, mapOf(
            "auto" to FlexAlign.AUTO,
            "flex-start" to FlexAlign.FLEX_START,
            "center" to FlexAlign.CENTER,
            "flex-end" to FlexAlign.FLEX_END,
            "stretch" to FlexAlign.STRETCH,
            "space-between" to FlexAlign.SPACE_BETWEEN,
            "space-around" to FlexAlign.SPACE_AROUND,
        ), {alignContent -> setAlignContent(alignContent) }, FlexBoxConfig.defaultAlignContent)
    }

    private fun setJustifyContent(value: Any?) {
        // Unlike the align tables, this one has no auto or stretch entry but does have
        // space-evenly.
        CssShorthandParser.setMappedValue(value, mapOf(
            "flex-start" to FlexJustify.FLEX_START,
            "center" to FlexJustify.CENTER,
            "flex-end" to FlexJustify.FLEX_END,
            "space-between" to FlexJustify.SPACE_BETWEEN,
            "space-around" to FlexJustify.SPACE_AROUND,
            "space-evenly" to FlexJustify.SPACE_EVENLY,
        ), {justifyContent -> setJustifyContent(justifyContent) }, FlexBoxConfig.defaultJustifyContent)
    }
    /**
     * Only visible and hidden are mapped for overflow.
     */
    private fun setOverflow(value: String?) {
        CssShorthandParser.setMappedValue(value, mapOf(
            "visible" to FlexOverflow.VISIBLE,
            "hidden" to FlexOverflow.HIDDEN,
        ), {overflow -> setOverflow(overflow) }, FlexBoxConfig.defaultOverflow)
    }
    /**
     * Only flex and none are mapped for display.
     */
    private fun setDisplay(display: String?) {
        CssShorthandParser.setMappedValue(display, mapOf(
            "flex" to FlexDisplay.FLEX,
            "none" to FlexDisplay.NONE
        ), {flexDisplay -> setDisplay(flexDisplay)}, FlexBoxConfig.defaultDisplay)
    }
    /**
     * The parser expands the shorthand into per-edge values and calls back once per edge with
     * FlexNode's two-argument setMargin. The per-edge setters below write to the same FlexNode
     * slots, so the key applied last wins. For example, marginLeft 5 followed by margin 10 leaves
     * the left margin at 10.
     */
    private fun setMargin(margin: Any?) {
        CssShorthandParser.setEdgeValues(margin, FlexBoxConfig.defaultMargin) {edgeType, flexValue ->
            setMargin(edgeType, flexValue)
        }
    }

    private fun setMarginLeft(margin: Any?) {
        CssShorthandParser.setFlexValueWithDefault(margin, {flexValue -> setMargin(FlexEdge.LEFT, flexValue)}, FlexBoxConfig.defaultMargin)
    }

    private fun setMarginRight(margin: Any?) {
        CssShorthandParser.setFlexValueWithDefault(margin, {flexValue -> setMargin(FlexEdge.RIGHT, flexValue)}, FlexBoxConfig.defaultMargin)
    }

    private fun setMarginTop(margin: Any?) {
        CssShorthandParser.setFlexValueWithDefault(margin, {flexValue ->  setMargin(FlexEdge.TOP, flexValue)}, FlexBoxConfig.defaultMargin)
    }

    private fun setMarginBottom(margin: Any?) {
        CssShorthandParser.setFlexValueWithDefault(margin, {flexValue -> setMargin(FlexEdge.BOTTOM, flexValue)}, FlexBoxConfig.defaultMargin)
    }

    // 设置padding
    private fun setPadding(padding: Any?) {
        // Works like setMargin: the shorthand is expanded per edge and written through FlexNode's
        // setPadding(edge, value), so padding and paddingTop overwrite each other in call order.
        CssShorthandParser.setEdgeValues(padding, FlexBoxConfig.defaultPadding) {edgeType, flexValue ->
            setPadding(edgeType, flexValue)
        }
    }

    private fun setPaddingLeft(padding: Any?) {
        CssShorthandParser.setFlexValueWithDefault(padding, {flexValue -> setPadding(FlexEdge.LEFT, flexValue)}, FlexBoxConfig.defaultPadding)
    }

    private fun setPaddingRight(padding: Any?) {
        CssShorthandParser.setFlexValueWithDefault(padding, {flexValue -> setPadding(FlexEdge.RIGHT, flexValue)}, FlexBoxConfig.defaultPadding)
    }

    private fun setPaddingTop(padding: Any?) {
        CssShorthandParser.setFlexValueWithDefault(padding, {flexValue ->  setPadding(FlexEdge.TOP, flexValue)}, FlexBoxConfig.defaultPadding)
    }

    private fun setPaddingBottom(padding: Any?) {
        CssShorthandParser.setFlexValueWithDefault(padding, {flexValue -> setPadding(FlexEdge.BOTTOM, flexValue)}, FlexBoxConfig.defaultPadding)
    }

    private fun setBorder(value: Any?, componentProps: MutableMap<String, Any?>?) {
        // The shorthand applies one width and one style to all four edges. The colour goes to
        // componentProps under "borderColor", and the style's own word (dashed...) under "borderStyle".
        (value as? String)?.lowercase()?.split(" ")?.firstOrNull { CssShorthandParser.isBorderStyleKeyword(it) }?.let { componentProps?.put("borderStyle", it) }
        // Before parsing, a String value is lowercased and split on spaces, and the first word
        // that CssShorthandParser.isBorderStyleKeyword accepts is stored under borderStyle. For
        // example, "1px DASHED #f00" gives the words 1px, dashed and #f00, and dashed is stored. A
        // non-String value or a null map skips this step.
        CssShorthandParser.setBorder(value, {flexValue ->
            setBorderWidth(FlexEdge.TOP, flexValue)
            setBorderWidth(FlexEdge.BOTTOM, flexValue)
            setBorderWidth(FlexEdge.LEFT, flexValue)
            setBorderWidth(FlexEdge.RIGHT, flexValue)
        }, {borderStyle: CssBorderStyle -> setBorderStyle(FlexEdge.LEFT, borderStyle)
            setBorderStyle(FlexEdge.RIGHT, borderStyle)
            setBorderStyle(FlexEdge.TOP, borderStyle)
            setBorderStyle(FlexEdge.BOTTOM, borderStyle)
        }, {
            componentProps?.put("borderColor", it)
        })
    }

    /**
     * Writes width and style to the left edge only, and sends the colour to borderLeftColor.
     * Unlike setBorder it does not store a borderStyle word in componentProps. The right, top and
     * bottom variants follow the same shape for their own edges and colour keys.
     */
    private fun setLeftBorder(value: Any?, componentProps: MutableMap<String, Any?>?) {
        CssShorthandParser.setBorder(value, {flexValue ->
            setBorderWidth(FlexEdge.LEFT, flexValue)
        }, {borderStyle: CssBorderStyle -> setBorderStyle(FlexEdge.LEFT, borderStyle)
        }, {
            componentProps?.put("borderLeftColor", it)
        })
    }

    private fun setRightBorder(value: Any?, componentProps: MutableMap<String, Any?>?) {
        CssShorthandParser.setBorder(value, {flexValue ->
            setBorderWidth(FlexEdge.RIGHT, flexValue)
        }, {borderStyle: CssBorderStyle -> setBorderStyle(FlexEdge.RIGHT, borderStyle)
        }, {
            componentProps?.put("borderRightColor", it)
        })
    }

    private fun setTopBorder(value: Any?, componentProps: MutableMap<String, Any?>?) {
        CssShorthandParser.setBorder(value, {flexValue ->
            setBorderWidth(FlexEdge.TOP, flexValue)
        }, {borderStyle: CssBorderStyle -> setBorderStyle(FlexEdge.TOP, borderStyle)
        }, {
            componentProps?.put("borderTopColor", it)
        })
    }

    private fun setBottomBorder(value: Any?, componentProps: MutableMap<String, Any?>?) {
        CssShorthandParser.setBorder(value, {flexValue ->
            setBorderWidth(FlexEdge.BOTTOM, flexValue)
        }, {borderStyle: CssBorderStyle -> setBorderStyle(FlexEdge.BOTTOM, borderStyle)
        }, {
            componentProps?.put("borderBottomColor", it)
        })
    }

    /**
     * Applies the single parsed width from each callback to all four edges. Nothing is written to
     * componentProps here; the borderWidth case in updateProps stores the raw value itself.
     */
    private fun setBorderWidths(value: Any?) {
        CssShorthandParser.setBorderWidth(value,
            {flexValue ->
                setBorderWidth(FlexEdge.TOP, flexValue)
                setBorderWidth(FlexEdge.BOTTOM, flexValue)
                setBorderWidth(FlexEdge.LEFT, flexValue)
                setBorderWidth(FlexEdge.RIGHT, flexValue)
        })
    }

    private fun setTopBorderWidths(value: Any?) {
        CssShorthandParser.setBorderWidth(value,
            {flexValue ->
                setBorderWidth(FlexEdge.TOP, flexValue)
            })
    }

    private fun setBottomBorderWidths(value: Any?) {
        CssShorthandParser.setBorderWidth(value,
            {flexValue ->
                setBorderWidth(FlexEdge.BOTTOM, flexValue)
            })
    }

    private fun setLeftBorderWidths(value: Any?) {
        CssShorthandParser.setBorderWidth(value,
            {flexValue ->
                setBorderWidth(FlexEdge.LEFT, flexValue)
            })
    }

    private fun setRightBorderWidths(value: Any?) {
        CssShorthandParser.setBorderWidth(value,
            {flexValue ->
                setBorderWidth(FlexEdge.RIGHT, flexValue)
            })
    }

    private fun setLeftBorderStyle(value: Any?) {
        CssShorthandParser.setBorderStyle(value, {borderStyle -> setBorderStyle(FlexEdge.LEFT, borderStyle) })
    }

    private fun setRightBorderStyle(value: Any?) {
        CssShorthandParser.setBorderStyle(value, {borderStyle -> setBorderStyle(FlexEdge.RIGHT, borderStyle) })
    }

    private fun setTopBorderStyle(value: Any?) {
        CssShorthandParser.setBorderStyle(value, {borderStyle -> setBorderStyle(FlexEdge.TOP, borderStyle) })
    }

    private fun setBottomBorderStyle(value: Any?) {
        CssShorthandParser.setBorderStyle(value, {borderStyle -> setBorderStyle(FlexEdge.BOTTOM, borderStyle) })
    }

    /**
     * Applies each parsed CssBorderStyle to all four edges, in left, right, top, bottom order. The
     * order does not matter because each edge is written independently.
     */
    private fun setBorderStyle(value: Any?) {
        CssShorthandParser.setBorderStyle(value, {borderStyle ->
            setBorderStyle(FlexEdge.LEFT, borderStyle)
            setBorderStyle(FlexEdge.RIGHT, borderStyle)
            setBorderStyle(FlexEdge.TOP, borderStyle)
            setBorderStyle(FlexEdge.BOTTOM, borderStyle)
        })
    }
    
    /**
     * Each inset edge has its own fallback from FlexBoxConfig: defaultLeft, defaultRight,
     * defaultTop and defaultBottom.
     */
    private fun setLeftPositionValues(position: Any?) {
        CssShorthandParser.setFlexValueWithDefault(position, {flexValue -> setPosition(FlexEdge.LEFT, flexValue)}, FlexBoxConfig.defaultLeft)
    }

    private fun setRightPositionValues(position: Any?) {
        CssShorthandParser.setFlexValueWithDefault(position, {flexValue -> setPosition(FlexEdge.RIGHT, flexValue)}, FlexBoxConfig.defaultRight)
    }

    private fun setTopPositionValues(position: Any?) {
        CssShorthandParser.setFlexValueWithDefault(position, {flexValue -> setPosition(FlexEdge.TOP, flexValue)}, FlexBoxConfig.defaultTop)
    }

    private fun setBottomPositionValues(position: Any?) {
        CssShorthandParser.setFlexValueWithDefault(position, {flexValue -> setPosition(FlexEdge.BOTTOM, flexValue)}, FlexBoxConfig.defaultBottom)
    }

    /**
     * Public entry for the flex shorthand. The parser reports grow, shrink and basis through three
     * typed callbacks, and those typed arguments select FlexNode's setters rather than the Any?
     * overloads in this class.
     */
    fun setFlex(flex: Any?) {
        CssShorthandParser.setFlex(flex, {flexGrow: Float ->  setFlexGrow(flexGrow)},
            {flexShrink: Float ->  setFlexShrink(flexShrink)},
            {flexBasis: FlexValue ->  setFlexBasis(flexBasis)},)
    }
    /**
     * Open, so a subclass can change how a flexBasis value is turned into a FlexValue. The inner
     * call passes a FlexValue and therefore reaches FlexNode's setter, not this method again.
     */
    open fun setFlexBasis(flexBasis: Any?) {
        CssShorthandParser.setFlexValueWithDefault(flexBasis, { flexValue -> setFlexBasis(flexValue) }, FlexBoxConfig.defaultFlexBasis)
    }

    /**
     * Public wrapper around the private setHeight, keeping the same FlexValue.AUTO fallback.
     */
    fun setHeightValue(height:Any?) {
        setHeight(height)
    }

    /**
     * Public so position can be set outside updateProps. Static is mapped to RELATIVE, so static
     * and relative lay out the same way.
     */
    public fun setPosition(value: String?) {
        CssShorthandParser.setMappedValue(value, mapOf(
            "relative" to FlexPositionType.RELATIVE,
            "absolute" to FlexPositionType.ABSOLUTE,
            "fixed" to FlexPositionType.FIXED,
            "sticky" to FlexPositionType.STICKY,
            "static" to FlexPositionType.RELATIVE,
        ), {position -> setPositionType(position) }, FlexBoxConfig.defaultPositionType)
    }

    /**
     * Returns true for every key handled here, which lets the caller send any other key elsewhere.
     * For handled keys the layout node is updated and componentProps may be written. Because every
     * write goes through ?., a null componentProps still applies the layout change. For other keys
     * nothing is touched and false is returned.
     */
    fun updateProps(key: String, value: Any?, componentProps: MutableMap<String, Any?>?): Boolean {
        when(key) {
            "borderRightStyle" -> {
                setRightBorderStyle(value)
                componentProps?.set(key, value)
                // Returning early gives the same result as falling through to the shared return
                // true at the end.
                return true
            }

            "borderRightWidth" -> {
                setRightBorderWidths(value)
                componentProps?.set(key, value)
                return true
            }

            "flexBasis" -> {
                setFlexBasis(value)
            }
            "shadowRadius" -> {
                setShadowRadius(value)
            }
            "paddingLeft" -> {
                setPaddingLeft(value)
            }
            "position" -> {
                // UniUtil.getString turns the value into the String? that setPosition expects, but
                // componentProps receives the original value, not the converted string.
                setPosition(UniUtil.getString(value))
                componentProps?.put(key, value)
            }
            "borderTopStyle" -> {
                setTopBorderStyle(value)
                componentProps?.set(key, value)
            }
            "borderTopWidth" -> {
                setTopBorderWidths(value)
                componentProps?.set(key, value)
            }
            "border" -> {
                // The map is passed on so the border colour and style word can reach
                // componentProps. This case itself stores nothing under the border key.
                setBorder(value, componentProps)
            }
            "bottom" -> {
                setBottomPositionValues(value)
            }
            "minWidth" -> {
                setMinWidth(value)
            }
            "borderBottomStyle" -> {
                setBottomBorderStyle(value)
                componentProps?.set(key, value)
            }
            "borderBottomWidth" -> {
                setBottomBorderWidths(value)
                componentProps?.set(key, value)
            }
            "height" -> {
                setHeight(value)
            }
            "margin" -> {
                // Since margin and the marginLeft, marginTop, marginRight and marginBottom keys
                // write the same edges, the order in which the caller applies them decides the
                // result.
                setMargin(value)
            }
            "alignItems" -> {
                setAlignItems(value)
            }
            "marginTop" -> {
                setMarginTop(value)
            }
            "flexDirection" -> {
                setFlexDirection(value)
            }
            "direction" -> {
                // Like position, display and overflow, direction is converted to a String for
                // layout but stored raw in componentProps.
                setDirection(UniUtil.getString(value))
                componentProps?.put(key, value)
            }
            "maxHeight" -> {
                setMaxHeight(value)
            }
            "padding" -> {
                setPadding(value)
            }
            "alignContent" -> {
                setAlignContent(value)
            }
            "marginBottom" -> {
                setMarginBottom(value)
            }
            "borderLeftStyle" -> {
                setLeftBorderStyle(value)
                componentProps?.set(key, value)
            }
            "borderLeftWidth" -> {
                setLeftBorderWidths(value)
                componentProps?.set(key, value)
            }
            "minHeight" -> {
                setMinHeight(value)
            }
            "top" -> {
                setTopPositionValues(value)
            }
            "flex" -> {
                // Goes through the shorthand parser, unlike the flexGrow, flexShrink and flexBasis
                // keys, which each parse a single value.
                setFlex(value)
            }
            "left" -> {
                setLeftPositionValues(value)
            }
            "paddingTop" -> {
                setPaddingTop(value)
            }
            "right" -> {
                setRightPositionValues(value)
            }
            "width" -> {
                setWidth(value)
            }
            "borderTop" -> {
                // Per-edge border shorthands store only their edge colour in componentProps. The
                // raw shorthand string is not stored.
                setTopBorder(value, componentProps)
            }
            "paddingBottom" -> {
                setPaddingBottom(value)
            }
            "maxWidth" -> {
                setMaxWidth(value)
            }
            "overflow" -> {
                setOverflow(UniUtil.getString(value))
                componentProps?.put(key, value)
            }

            "paddingRight" -> {
                setPaddingRight(value)
            }

            "borderRight" -> {
                setRightBorder(value, componentProps)
            }
            "borderStyle" -> {
                setBorderStyle(value)
                // The borderStyle key stores the raw value under borderStyle, the same key the
                // border shorthand writes its style word to. Whichever key is applied later wins
                // in componentProps.
                componentProps?.set(key, value)
            }
            "borderWidth" -> {
                setBorderWidths(value)
                componentProps?.set(key, value)
            }
            "boxSizing" -> {
                // box-sizing changes only layout and is not copied to componentProps.
                setBoxSizing(value)
            }
            "borderBottom" -> {
                setBottomBorder(value, componentProps)
            }
            "marginRight" -> {
                setMarginRight(value)
            }
            "flexShrink" -> {
                setFlexShrink(value)
            }
            "display" -> {
                setDisplay(UniUtil.getString(value))
                componentProps?.put(key, value)
            }
            "flexFlow" -> {
                setFlexFlow(value)
            }
            "flexGrow" -> {
                setFlexGrow(value)
            }
            "flexWrap" -> {
                setFlexWrap(value)
            }
            "alignSelf" -> {
                setAlignSelf(value)
            }
            "borderLeft" -> {
                // Passes componentProps so the borderLeftColor entry can be written.
                setLeftBorder(value, componentProps)
            }
            "justifyContent" -> {
                setJustifyContent(value)
            }
            "marginLeft" -> {
                setMarginLeft(value)
            }
            else -> return false
        }
        return true
    }
    /**
     * Returns super.clone() typed as Any, so callers must cast the result to PropsNode.
     */
    override fun clone(): Any {
        return super.clone()
    }
}
