/*
 * Turns style properties, given as a key and an untyped value, into flexbox settings on the
 * FlexNode this class extends. updateProps is the entry point: it matches the key and passes the
 * value to a private setter. That setter hands the value to a ShorthandParser helper along with a
 * default (from FlexBoxConfig, or AUTO for sizes) and a lambda that calls the typed setter
 * inherited from FlexNode. Some keys are also copied, unparsed, into the caller's componentProps
 * map, and border colors are stored only there, under their own keys. A node built at Level.ROOT
 * also records the page's scaled safe-area insets and status bar height when it is created.
 */
package io.dcloud.uniapp.dom.node

import android.graphics.RectF
import io.dcloud.transition.ShorthandParser
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.dom.flexbox.CSSBoxSizing
import io.dcloud.uniapp.dom.flexbox.CssBorderStyle
import io.dcloud.uniapp.dom.flexbox.FlexAlign
import io.dcloud.uniapp.dom.flexbox.FlexBoxConfig
import io.dcloud.uniapp.dom.flexbox.FlexCSSDirection
import io.dcloud.uniapp.dom.flexbox.FlexDirection
import io.dcloud.uniapp.dom.flexbox.FlexJustify
import io.dcloud.uniapp.dom.flexbox.FlexNode
import io.dcloud.uniapp.dom.flexbox.FlexNode.Level
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle.Display
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle.Edge
import io.dcloud.uniapp.dom.flexbox.FlexOverflow
import io.dcloud.uniapp.dom.flexbox.FlexPositionType
import io.dcloud.uniapp.dom.flexbox.FlexValue
import io.dcloud.uniapp.dom.flexbox.FlexWrap
import io.dcloud.uniapp.util.UniUtil

/**
 * Every instance passes pageNode.bodyNode to FlexNode. pageNode stays a mutable public property,
 * but the init block reads it only during construction.
 */
open class PropsNode(
    var pageNode: PageNode,
    levelType: Level = Level.DEFALUT
) :
    FlexNode(levelType, pageNode.bodyNode) {

    init {
        // only the root node carries the page's safe area and status bar height, scaled to pixels
        if (levelType === Level.ROOT) {
            // Each inset is multiplied by the engine scale, so a top inset of 24 with a scale of 3
            // becomes 72 in the RectF.
            val scale = UniSDKEngine.getScale()
            val safeAreaInsets = pageNode.page.safeAreaInsets
            setSafeAreaEnv(
                RectF(
                    safeAreaInsets.left.toFloat() * scale,
                    safeAreaInsets.top.toFloat() * scale,
                    safeAreaInsets.right.toFloat() * scale,
                    safeAreaInsets.bottom.toFloat() * scale
                )
            )
            // The status bar height uses the same scale factor, so it is in the same unit as the
            // safe-area rectangle.
            setStatusBarHeight(pageNode.page.statusBarHeight.toFloat() * scale)
        }
    }

    /**
     * This and the other five size setters pass FlexValue.AUTO to applyValue as the default. The
     * lambda's FlexValue parameter routes the parsed value to the inherited setStyleWidth.
     */
    private fun setWidth(width: Any?) {
        ShorthandParser.applyValue(
            width,
            { s: FlexValue -> this.setStyleWidth(s) },
            FlexValue.AUTO
        )
    }

    /**
     * Same pattern as setWidth, targeting the minimum width through setStyleMinWidth.
     */
    private fun setMinWidth(minWidthValue: Any?) {

        ShorthandParser.applyValue(
            minWidthValue,
            { s: FlexValue -> this.setStyleMinWidth(s) },
            FlexValue.AUTO
        )


    }

    /**
     * Same pattern, targeting setStyleMaxWidth, again with AUTO as the default handed to the
     * parser.
     */
    private fun setMaxWidth(maxWidthValue: Any?) {
        ShorthandParser.applyValue(
            maxWidthValue,
            { s: FlexValue -> this.setStyleMaxWidth(s) },
            FlexValue.AUTO
        )

    }

    /**
     * Vertical counterpart of setWidth; updateProps and the public setHeightValue both reach it.
     */
    private fun setHeight(height: Any?) {
        ShorthandParser.applyValue(
            height,
            { s: FlexValue -> this.setStyleHeight(s) },
            FlexValue.AUTO
        )
    }

    private fun setMinHeight(value: Any?) {
        ShorthandParser.applyValue(
            value,
            { s: FlexValue -> this.setStyleMinHeight(s) },
            FlexValue.AUTO
        )
    }

    private fun setMaxHeight(value: Any?) {
        ShorthandParser.applyValue(
            value,
            { s: FlexValue -> this.setStyleMaxHeight(s) },
            FlexValue.AUTO
        )
    }

    /**
     * applyPureFloat gets FlexBoxConfig's default grow factor. The explicit super call reaches
     * FlexNode's Float setter and skips this private Any? overload of the same name.
     */
    private fun setFlexGrow(value: Any?) {
        ShorthandParser
            .applyPureFloat(value, FlexBoxConfig.getDefaultFlexGrow()) { f: Float ->
                super.setFlexGrow(
                    f
                )
            }
    }

    /**
     * Mirrors setFlexGrow, using the default shrink factor from FlexBoxConfig.
     */
    private fun setFlexShrink(value: Any?) {
        ShorthandParser
            .applyPureFloat(value, FlexBoxConfig.getDefaultFlexShrink()) { f: Float ->
                super.setFlexShrink(
                    f
                )
            }
    }

    /**
     * One flex-flow value can carry both axis direction and wrapping, so applyFlexFlow gets a
     * callback for each part. Both callbacks receive typed values and therefore call the inherited
     * typed setters, not the private Any? ones here.
     */
    private fun setFlexFlow(flexFlow: Any?) {
        ShorthandParser.applyFlexFlow(
            flexFlow,
            { value: FlexCSSDirection -> setFlexDirection(value) }
        ) { wrap: FlexWrap -> setWrap(wrap) }
    }

    // a positive shadow radius forces left-to-right layout direction
    private fun setShadowRadius(value: Any?) {
        // value2px is given 0f as its default, so a value that comes out as zero or less leaves
        // the direction untouched. This setter never sets any direction other than LTR.
        if (UniUtil.value2px(value, 0f) > 0f) {
            setDirection(FlexDirection.LTR)
        }
    }

    /**
     * "inherit" maps to INHERIT, so the parent's direction applies. The lambda's
     * FlexDirection argument selects the typed inherited setter, not this String overload.
     */
    private fun setDirection(value: String?) {
        // The map holds only the three lowercase keywords. Any other string is left to
        // applyMappedValue, which also receives FlexBoxConfig's default direction.
        val mapping = mapOf(
            "rtl" to FlexDirection.RTL,
            "inherit" to FlexDirection.INHERIT,
            "ltr" to FlexDirection.LTR
        )
        ShorthandParser.applyMappedValue(
            value,
            mapping,
            { flexDirection: FlexDirection -> setDirection(flexDirection) },
            FlexBoxConfig.getDefaultDirection()
        )
    }

    /**
     * Called with Any? from updateProps. The lambda's FlexCSSDirection argument selects the
     * inherited typed overload, so this method does not call itself.
     */
    private fun setFlexDirection(value: Any?) {
        val mapping = mapOf(
            "column" to FlexCSSDirection.COLUMN,
            "row" to FlexCSSDirection.ROW,
            "row-reverse" to FlexCSSDirection.ROW_REVERSE,
            "column-reverse" to FlexCSSDirection.COLUMN_REVERSE
        )
        ShorthandParser
            .applyMappedValue(
                value, mapping,
                { flexDirection: FlexCSSDirection -> setFlexDirection(flexDirection) },
                FlexBoxConfig.getDefaultFlexDirection()
            )
    }

    /**
     * Only border-box and content-box are mapped. The setBoxSizing in the lambda is the overload
     * taking CSSBoxSizing, not this Any? one.
     */
    private fun setBoxSizing(value: Any?) {
        val mapping = mapOf(
            "border-box" to CSSBoxSizing.BORDER_BOX,
            "content-box" to CSSBoxSizing.CONTENT_BOX
        )
        ShorthandParser
            .applyMappedValue(
                value, mapping,
                { boxSizing: CSSBoxSizing -> setBoxSizing(boxSizing) },
                FlexBoxConfig.getDefaultCSSBoxSizing()
            )

    }


    /**
     * Wrap settings go through the inherited setWrap, which setFlexFlow also calls directly for
     * its wrap part.
     */
    private fun setFlexWrap(value: Any?) {
        val mapping = mapOf(
            "nowrap" to FlexWrap.NOWRAP,
            "wrap" to FlexWrap.WRAP,
            "wrap-reverse" to FlexWrap.WRAP_REVERSE
        )
        ShorthandParser.applyMappedValue(
            value,
            mapping,
            { flexWrap: FlexWrap -> setWrap(flexWrap) },
            FlexBoxConfig.getDefaultWrap()
        )
    }

    /**
     * alignSelf, alignItems and alignContent each build the same seven-entry map on every call.
     * They differ only in the FlexBoxConfig default and the typed setter their lambda calls.
     */
    private fun setAlignSelf(value: Any?) {
        val mapping = mapOf(
            "auto" to FlexAlign.AUTO,
            "flex-start" to FlexAlign.FLEX_START,
            "center" to FlexAlign.CENTER,
            "flex-end" to FlexAlign.FLEX_END,
            "stretch" to FlexAlign.STRETCH,
            "space-between" to FlexAlign.SPACE_BETWEEN,
            "space-around" to FlexAlign.SPACE_AROUND
        )
        ShorthandParser.applyMappedValue(
            value,
            mapping,
            { alignSelf: FlexAlign -> setAlignSelf(alignSelf) },
            FlexBoxConfig.getDefaultAlignSelf()
        )
    }

    /**
     * Same keyword table as setAlignSelf; the parsed FlexAlign goes to the inherited typed
     * setAlignItems.
     */
    private fun setAlignItems(value: Any?) {
        val mapping = mapOf(
            "auto" to FlexAlign.AUTO,
            "flex-start" to FlexAlign.FLEX_START,
            "center" to FlexAlign.CENTER,
            "flex-end" to FlexAlign.FLEX_END,
            "stretch" to FlexAlign.STRETCH,
            "space-between" to FlexAlign.SPACE_BETWEEN,
            "space-around" to FlexAlign.SPACE_AROUND
        )
        ShorthandParser.applyMappedValue(
            value,
            mapping,
            { alignItems: FlexAlign -> setAlignItems(alignItems) },
            FlexBoxConfig.getDefaultAlignItems()
        )
    }

    /**
     * Same table again; the result goes to setAlignContent with its own FlexBoxConfig default.
     */
    private fun setAlignContent(value: Any?) {
        val mapping = mapOf(
            "auto" to FlexAlign.AUTO,
            "flex-start" to FlexAlign.FLEX_START,
            "center" to FlexAlign.CENTER,
            "flex-end" to FlexAlign.FLEX_END,
            "stretch" to FlexAlign.STRETCH,
            "space-between" to FlexAlign.SPACE_BETWEEN,
            "space-around" to FlexAlign.SPACE_AROUND
        )
        ShorthandParser.applyMappedValue(
            value,
            mapping,
            { alignContent: FlexAlign -> setAlignContent(alignContent) },
            FlexBoxConfig.getDefaultAlignContent()
        )
    }

    /**
     * Unlike the align maps, this one has no auto or stretch entry but does include space-evenly.
     */
    private fun setJustifyContent(value: Any?) {
        val mapping = mapOf(
            "flex-start" to FlexJustify.FLEX_START,
            "center" to FlexJustify.CENTER,
            "flex-end" to FlexJustify.FLEX_END,
            "space-between" to FlexJustify.SPACE_BETWEEN,
            "space-around" to FlexJustify.SPACE_AROUND,
            "space-evenly" to FlexJustify.SPACE_EVENLY
        )
        ShorthandParser.applyMappedValue(
            value,
            mapping,
            { justifyContent: FlexJustify -> setJustifyContent(justifyContent) },
            FlexBoxConfig.getDefaultJustifyContent()
        )
    }

    /**
     * Only visible and hidden are mapped. updateProps converts the value with UniUtil.getString
     * before calling this, and it also keeps the raw value in componentProps.
     */
    private fun setOverflow(value: String?) {
        val mapping = mapOf(
            "visible" to FlexOverflow.VISIBLE,
            "hidden" to FlexOverflow.HIDDEN
        )
        ShorthandParser.applyMappedValue(
            value,
            mapping,
            { overflow: FlexOverflow -> setOverflow(overflow) },
            FlexBoxConfig.getDefaultOverflow()
        )
    }

    /**
     * Only flex and none are mapped, so display: none selects Display.DISPLAY_NONE through the
     * map.
     */
    private fun setDisplay(display: String?) {
        val mapping = mapOf(
            "flex" to Display.DISPLAY_FLEX,
            "none" to Display.DISPLAY_NONE
        )
        ShorthandParser.applyMappedValue(
            display,
            mapping,
            { flexDisplay: Display -> setDisplay(flexDisplay) },
            FlexBoxConfig.getDefaultDisplay()
        )
    }

    /**
     * applyEdges takes the shorthand and calls back with an Edge and a FlexValue. This lets one
     * margin value reach several edges through the inherited setMargin(edge, value).
     */
    private fun setMargin(margin: Any?) {
        ShorthandParser.applyEdges(
            margin,
            FlexBoxConfig.getDefaultMargin()
        ) { edge: Edge, value: FlexValue -> setMargin(edge, value) }
    }

    /**
     * Single-side margins fix the edge inside the lambda and use the same FlexBoxConfig default as
     * the margin shorthand.
     */
    private fun setMarginLeft(margin: Any?) {
        ShorthandParser.applyValue(
            margin,
            { value: FlexValue -> setMargin(Edge.EDGE_LEFT, value) },
            FlexBoxConfig.getDefaultMargin()
        )
    }

    private fun setMarginRight(margin: Any?) {
        ShorthandParser.applyValue(
            margin,
            { value: FlexValue -> setMargin(Edge.EDGE_RIGHT, value) },
            FlexBoxConfig.getDefaultMargin()
        )
    }

    private fun setMarginTop(margin: Any?) {
        ShorthandParser.applyValue(
            margin,
            { value: FlexValue -> setMargin(Edge.EDGE_TOP, value) },
            FlexBoxConfig.getDefaultMargin()
        )

    }

    private fun setMarginBottom(margin: Any?) {
        ShorthandParser.applyValue(
            margin,
            { value: FlexValue -> setMargin(Edge.EDGE_BOTTOM, value) },
            FlexBoxConfig.getDefaultMargin()
        )
    }

    /**
     * Padding counterpart of setMargin: same edge callback shape, with FlexBoxConfig's default
     * padding.
     */
    private fun setPadding(padding: Any?) {
        ShorthandParser.applyEdges(
            padding,
            FlexBoxConfig.getDefaultPadding()
        ) { edge: Edge, value: FlexValue -> setPadding(edge, value) }
    }

    /**
     * Single-side padding fixes the edge in the lambda, like setMarginLeft.
     */
    private fun setPaddingLeft(padding: Any?) {
        ShorthandParser.applyValue(
            padding,
            { value: FlexValue -> setPadding(Edge.EDGE_LEFT, value) },
            FlexBoxConfig.getDefaultPadding()
        )
    }

    private fun setPaddingRight(padding: Any?) {
        ShorthandParser.applyValue(
            padding,
            { value: FlexValue -> setPadding(Edge.EDGE_RIGHT, value) },
            FlexBoxConfig.getDefaultPadding()
        )
    }

    private fun setPaddingTop(padding: Any?) {
        ShorthandParser.applyValue(
            padding,
            { value: FlexValue -> setPadding(Edge.EDGE_TOP, value) },
            FlexBoxConfig.getDefaultPadding()
        )
    }

    private fun setPaddingBottom(padding: Any?) {
        ShorthandParser.applyValue(
            padding,
            { value: FlexValue -> setPadding(Edge.EDGE_BOTTOM, value) },
            FlexBoxConfig.getDefaultPadding()
        )
    }

    /**
     * The parsed width and style from the border shorthand are applied to all four edges alike.
     * The color is not stored on the layout node; it is put into componentProps under borderColor,
     * and it is dropped when componentProps is null.
     */
    private fun setBorder(value: Any?, componentProps: MutableMap<String, Any?>?) {
        ShorthandParser.applyBorder(
            value,
            { border: FlexValue ->
                setBorderWidth(Edge.EDGE_TOP, border)
                setBorderWidth(Edge.EDGE_BOTTOM, border)
                setBorderWidth(Edge.EDGE_LEFT, border)
                setBorderWidth(Edge.EDGE_RIGHT, border)
            },
            { value1: CssBorderStyle ->
                setBorderStyle(Edge.EDGE_LEFT, value1)
                setBorderStyle(Edge.EDGE_RIGHT, value1)
                setBorderStyle(Edge.EDGE_TOP, value1)
                setBorderStyle(Edge.EDGE_BOTTOM, value1)
            },
            { color: String -> componentProps?.put("borderColor", color) }
        )
    }

    /**
     * Per-side border shorthand: width and style go to the left edge only, and the color is stored
     * under borderLeftColor.
     */
    private fun setLeftBorder(value: Any?, componentProps: MutableMap<String, Any?>?) {
        ShorthandParser.applyBorder(
            value,
            { value: FlexValue -> setBorderWidth(Edge.EDGE_LEFT, value) },
            { value: CssBorderStyle ->
                setBorderStyle(
                    Edge.EDGE_LEFT,
                    value
                )
            },
            { value: String -> componentProps?.put("borderLeftColor", value) }
        )
    }

    /**
     * Same as setLeftBorder for the right edge, with the color stored under borderRightColor.
     */
    private fun setRightBorder(value: Any?, componentProps: MutableMap<String, Any?>?) {
        ShorthandParser.applyBorder(
            value,
            { value: FlexValue -> setBorderWidth(Edge.EDGE_RIGHT, value) },
            { value: CssBorderStyle ->
                setBorderStyle(
                    Edge.EDGE_RIGHT,
                    value
                )
            },
            { value: String -> componentProps?.put("borderRightColor", value) }
        )
    }

    /**
     * Top-edge version; the color goes under borderTopColor.
     */
    private fun setTopBorder(value: Any?, componentProps: MutableMap<String, Any?>?) {
        ShorthandParser.applyBorder(
            value,
            { value: FlexValue -> setBorderWidth(Edge.EDGE_TOP, value) },
            { value: CssBorderStyle -> setBorderStyle(Edge.EDGE_TOP, value) },
            { value: String -> componentProps?.put("borderTopColor", value) }
        )
    }

    /**
     * Bottom-edge version; the color goes under borderBottomColor.
     */
    private fun setBottomBorder(value: Any?, componentProps: MutableMap<String, Any?>?) {
        ShorthandParser.applyBorder(
            value,
            { value: FlexValue -> setBorderWidth(Edge.EDGE_BOTTOM, value) },
            { value: CssBorderStyle ->
                setBorderStyle(
                    Edge.EDGE_BOTTOM,
                    value
                )
            },
            { value: String -> componentProps?.put("borderBottomColor", value) }
        )
    }


    /**
     * Unlike the margin and padding setters, no default is passed to applyBorderWidth here. The
     * parsed width is copied to all four edges, and updateProps also stores the raw value under
     * borderWidth.
     */
    private fun setBorderWidths(value: Any?) {
        ShorthandParser.applyBorderWidth(value
        ) { border: FlexValue ->
            setBorderWidth(FlexNodeStyle.Edge.EDGE_TOP, border)
            setBorderWidth(FlexNodeStyle.Edge.EDGE_BOTTOM, border)
            setBorderWidth(FlexNodeStyle.Edge.EDGE_LEFT, border)
            setBorderWidth(FlexNodeStyle.Edge.EDGE_RIGHT, border)
        }

    }

    /**
     * Top-only width. The other three per-side width setters differ only in the edge they name.
     */
    private fun setTopBorderWidths(value: Any?) {
        ShorthandParser.applyBorderWidth(value
        ) { value1: FlexValue ->
            setBorderWidth(
                FlexNodeStyle.Edge.EDGE_TOP,
                value1
            )
        }

    }

    private fun setBottomBorderWidths(value: Any?) {
        ShorthandParser.applyBorderWidth(value
        ) { value1: FlexValue ->
            setBorderWidth(
                FlexNodeStyle.Edge.EDGE_BOTTOM,
                value1
            )
        }
    }

    private fun setLeftBorderWidths(value: Any?) {
        ShorthandParser.applyBorderWidth(value
        ) { value1: FlexValue ->
            setBorderWidth(
                FlexNodeStyle.Edge.EDGE_LEFT,
                value1
            )
        }
    }

    private fun setRightBorderWidths(value: Any?) {
        ShorthandParser.applyBorderWidth(value
        ) { value1: FlexValue ->
            setBorderWidth(
                FlexNodeStyle.Edge.EDGE_RIGHT,
                value1
            )
        }

    }

    /**
     * Sets the style for one edge only; updateProps also keeps the raw value under
     * borderLeftStyle.
     */
    private fun setLeftBorderStyle(value: Any?) {
        ShorthandParser.applyBorderStyle(
            value
        ) { value1: CssBorderStyle ->
            setBorderStyle(
                FlexNodeStyle.Edge.EDGE_LEFT,
                value1
            )
        }
    }

    private fun setRightBorderStyle(value: Any?) {
        ShorthandParser.applyBorderStyle(
            value
        ) { value1: CssBorderStyle ->
            setBorderStyle(
                FlexNodeStyle.Edge.EDGE_RIGHT,
                value1
            )
        }
    }

    private fun setTopBorderStyle(value: Any?) {
        ShorthandParser.applyBorderStyle(
            value
        ) { value1: CssBorderStyle ->
            setBorderStyle(
                FlexNodeStyle.Edge.EDGE_TOP,
                value1
            )
        }
    }

    private fun setBottomBorderStyle(value: Any?) {
        ShorthandParser.applyBorderStyle(
            value
        ) { value1: CssBorderStyle ->
            setBorderStyle(
                FlexNodeStyle.Edge.EDGE_BOTTOM,
                value1
            )
        }
    }

    /**
     * Applies one parsed CssBorderStyle to all four edges, in the order left, right, top, bottom.
     */
    private fun setBorderStyle(value: Any?) {
        ShorthandParser.applyBorderStyle(
            value
        ) { value1: CssBorderStyle ->
            setBorderStyle(FlexNodeStyle.Edge.EDGE_LEFT, value1)
            setBorderStyle(FlexNodeStyle.Edge.EDGE_RIGHT, value1)
            setBorderStyle(FlexNodeStyle.Edge.EDGE_TOP, value1)
            setBorderStyle(FlexNodeStyle.Edge.EDGE_BOTTOM, value1)
        }
    }

    /**
     * Offsets use FlexBoxConfig's per-side defaults and go to the inherited setPosition(edge,
     * value). That is a different method from the public String setPosition below, which chooses
     * the positioning scheme.
     */
    private fun setLeftPositionValues(position: Any?) {
        ShorthandParser.applyValue(
            position,
            { value: FlexValue -> setPosition(FlexNodeStyle.Edge.EDGE_LEFT, value) },
            FlexBoxConfig.getDefaultLeft()
        )
    }

    private fun setRightPositionValues(position: Any?) {
        ShorthandParser.applyValue(
            position,
            { value: FlexValue -> setPosition(FlexNodeStyle.Edge.EDGE_RIGHT, value) },
            FlexBoxConfig.getDefaultRight()
        )
    }

    private fun setTopPositionValues(position: Any?) {
        ShorthandParser.applyValue(
            position,
            { value: FlexValue -> setPosition(FlexNodeStyle.Edge.EDGE_TOP, value) },
            FlexBoxConfig.getDefaultTop()
        )
    }

    private fun setBottomPositionValues(position: Any?) {
        ShorthandParser.applyValue(
            position,
            { value: FlexValue -> setPosition(FlexNodeStyle.Edge.EDGE_BOTTOM, value) },
            FlexBoxConfig.getDefaultBottom()
        )
    }

    /**
     * applyFlex splits the shorthand into grow, shrink and basis callbacks. The Float and
     * FlexValue arguments resolve to the inherited typed setters, so the private Any? setters and
     * their FlexBoxConfig defaults are not used on this path.
     */
    fun setFlex(flex: Any?) {
        ShorthandParser.applyFlex(
            flex,
            { f: Float -> this.setFlexGrow(f) },
            { f: Float -> this.setFlexShrink(f) },
            { flexBasis: FlexValue -> this.setFlexBasis(flexBasis) }
        )
    }

    /**
     * This method is open, so a subclass can change how a raw basis is handled. The lambda here
     * calls the FlexValue overload directly, and setFlex bypasses this method entirely.
     */
    open fun setFlexBasis(flexBasis: Any?) {
        ShorthandParser.applyValue(
            flexBasis,
            { s: FlexValue -> this.setFlexBasis(s) },
            FlexBoxConfig.getDefaultFlexBasis()
        )
    }

    /**
     * Public entry to the private setHeight for callers outside updateProps.
     */
    fun setHeightValue(height: Any?) {
        setHeight(height)
    }

    /**
     * static is treated like relative, so both map to FlexPositionType.RELATIVE.
     */
    fun setPosition(value: String?) {
        val mapping = mapOf(
            "relative" to FlexPositionType.RELATIVE,
            "absolute" to FlexPositionType.ABSOLUTE,
            "fixed" to FlexPositionType.FIXED,
            "sticky" to FlexPositionType.STICKY,
            "static" to FlexPositionType.RELATIVE
        )
        ShorthandParser.applyMappedValue(
            value,
            mapping,
            { position: FlexPositionType ->
                setPositionType(
                    position
                )
            },
            FlexBoxConfig.getDefaultPositionType()
        )
    }

    /**
     * Returns true for each key listed below and false for any other key, in which case nothing
     * changes. Layout-only keys such as width or margin affect only the flex node. direction,
     * overflow, display, position and the border width and style keys also copy the raw value into
     * componentProps, which may be null.
     */
    fun updateProps(
        key: String,
        value: Any?,
        componentProps: MutableMap<String, Any?>?
    ): Boolean {
        when (key) {
            "width" -> {
                setWidth(value)
                return true
            }

            "minWidth" -> {
                setMinWidth(value)
                return true
            }

            "maxWidth" -> {
                setMaxWidth(value)
                return true
            }

            "height" -> {
                setHeight(value)
                return true
            }

            "minHeight" -> {
                setMinHeight(value)
                return true
            }

            "maxHeight" -> {
                setMaxHeight(value)
                return true
            }

            "flexGrow" -> {
                // flexGrow and flexShrink go through the private Any? setters, which give
                // applyPureFloat the FlexBoxConfig defaults.
                setFlexGrow(value)
                return true
            }

            "flexShrink" -> {
                setFlexShrink(value)
                return true
            }

            "flexFlow" -> {
                setFlexFlow(value)
                return true
            }

            "shadowRadius" -> {
                // shadowRadius is claimed as handled even when it changes nothing in layout, so
                // true is still returned.
                setShadowRadius(value)
                return true
            }

            "direction" -> {
                // direction, overflow, display and position are first converted with
                // UniUtil.getString because their setters take String? rather than Any?.
                setDirection(UniUtil.getString(value))
                componentProps?.put(key, value)
                return true
            }

            "flexDirection" -> {
                setFlexDirection(value)
                return true
            }

            "boxSizing" -> {
                setBoxSizing(value)
                return true
            }

            "flexWrap" -> {
                setFlexWrap(value)
                return true
            }

            "alignSelf" -> {
                setAlignSelf(value)
                return true
            }

            "alignItems" -> {
                setAlignItems(value)
                return true
            }

            "alignContent" -> {
                setAlignContent(value)
                return true
            }

            "justifyContent" -> {
                setJustifyContent(value)
                return true
            }

            "overflow" -> {
                setOverflow(UniUtil.getString(value))
                componentProps?.put(key, value)
                return true
            }

            "display" -> {
                setDisplay(UniUtil.getString(value))
                // For display: none, the node gets Display.DISPLAY_NONE through the map,
                // componentProps gets display set to the original value, and true is returned.
                componentProps?.put(key, value)
                return true
            }

            "margin" -> {
                setMargin(value)
                return true
            }

            "marginLeft" -> {
                setMarginLeft(value)
                return true
            }

            "marginRight" -> {
                setMarginRight(value)
                return true
            }

            "marginTop" -> {
                setMarginTop(value)
                return true
            }

            "marginBottom" -> {
                setMarginBottom(value)
                return true
            }

            "padding" -> {
                setPadding(value)
                return true
            }

            "paddingLeft" -> {
                setPaddingLeft(value)
                return true
            }

            "paddingRight" -> {
                setPaddingRight(value)
                return true
            }

            "paddingTop" -> {
                setPaddingTop(value)
                return true
            }

            "paddingBottom" -> {
                setPaddingBottom(value)
                return true
            }

            "border" -> {
                // The border shorthands do not copy the raw value into componentProps. Only the
                // parsed color reaches that map, inside setBorder and its per-side variants.
                setBorder(value, componentProps)
                return true
            }

            "borderLeft" -> {
                setLeftBorder(value, componentProps)
                return true
            }

            "borderRight" -> {
                setRightBorder(value, componentProps)
                return true
            }

            "borderTop" -> {
                setTopBorder(value, componentProps)
                return true
            }

            "borderBottom" -> {
                setBottomBorder(value, componentProps)
                return true
            }

            "borderWidth" -> {
                // The width is parsed for layout, and the unparsed value is also kept under the
                // same key for the component.
                setBorderWidths(value)
                componentProps?.put(key, value)
                return true
            }

            "borderTopWidth" -> {
                setTopBorderWidths(value)
                componentProps?.put(key, value)
                return true
            }

            "borderBottomWidth" -> {
                setBottomBorderWidths(value)
                componentProps?.put(key, value)
                return true
            }

            "borderLeftWidth" -> {
                setLeftBorderWidths(value)
                componentProps?.put(key, value)
                return true
            }

            "borderRightWidth" -> {
                setRightBorderWidths(value)
                componentProps?.put(key, value)
                return true
            }

            "borderLeftStyle" -> {
                setLeftBorderStyle(value)
                componentProps?.put(key, value)
                return true
            }

            "borderRightStyle" -> {
                setRightBorderStyle(value)
                componentProps?.put(key, value)
                return true
            }

            "borderTopStyle" -> {
                setTopBorderStyle(value)
                componentProps?.put(key, value)
                return true
            }

            "borderBottomStyle" -> {
                setBottomBorderStyle(value)
                componentProps?.put(key, value)
                return true
            }

            "borderStyle" -> {
                setBorderStyle(value)
                componentProps?.put(key, value)
                return true
            }

            "position" -> {
                setPosition(UniUtil.getString(value))
                componentProps?.put(key, value)
                return true
            }

            "left" -> {
                // These four keys set offsets only; the positioning scheme comes from the separate
                // position key.
                setLeftPositionValues(value)
                return true
            }

            "right" -> {
                setRightPositionValues(value)
                return true
            }

            "top" -> {
                setTopPositionValues(value)
                return true
            }

            "bottom" -> {
                setBottomPositionValues(value)
                return true
            }

            "flex" -> {
                // The flex key may set grow, shrink and basis in one call, whereas the flexGrow,
                // flexShrink and flexBasis keys each set one value.
                setFlex(value)
                return true
            }

            "flexBasis" -> {
                setFlexBasis(value)
                return true
            }
        }
        // Reached only when no branch matched, for a key such as color; both the node and
        // componentProps are left unchanged.
        return false
    }
}
