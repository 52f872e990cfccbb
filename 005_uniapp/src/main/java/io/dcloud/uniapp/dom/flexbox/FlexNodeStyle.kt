package io.dcloud.uniapp.dom.flexbox

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The flex style of one node. Every value set is kept in the style map (the getters read it back,
 * toString prints it) and, for the values layout uses, passed to the native node, which marks
 * itself dirty when a value changes.
 */
class FlexNodeStyle(private val mNativePointer: Long) {

    enum class Edge {
        EDGE_LEFT, EDGE_TOP, EDGE_RIGHT, EDGE_BOTTOM, EDGE_START, EDGE_END, EDGE_ALL;

        companion object {
            // the names the FlexEdge callers use
            val LEFT = EDGE_LEFT
            val TOP = EDGE_TOP
            val RIGHT = EDGE_RIGHT
            val BOTTOM = EDGE_BOTTOM
            val ALL = EDGE_ALL
        }
    }

    enum class Display {
        DISPLAY_FLEX, DISPLAY_NONE;

        companion object {
            // the names the FlexDisplay callers use
            val FLEX = DISPLAY_FLEX
            val NONE = DISPLAY_NONE

            fun fromInt(value: Int): Display = values()[value]
        }
    }

    private val mStyleMap = LinkedHashMap<String, Any>()

    var direction by style(FlexBoxConfig.defaultDirection)
    var flexDirection by style(FlexBoxConfig.defaultFlexDirection)
    var justifyContent by style(FlexBoxConfig.defaultJustifyContent)
    var alignItems by style(FlexBoxConfig.defaultAlignItems)
    var alignSelf by style(FlexBoxConfig.defaultAlignSelf)
    var alignContent by style(FlexBoxConfig.defaultAlignContent)
    var positionType by style(FlexBoxConfig.defaultPositionType)
    var wrap by style(FlexBoxConfig.defaultWrap)
    var overflow by style(FlexBoxConfig.defaultOverflow)
    var boxsizing by style(FlexBoxConfig.defaultCSSBoxSizing)
    var display by style(FlexBoxConfig.defaultDisplay)
    var flexGrow by style(FlexBoxConfig.defaultFlexGrow)
    var flexShrink by style(FlexBoxConfig.defaultFlexShrink)
    var flexBasis by style(FlexBoxConfig.defaultFlexBasis)
    var width by style(FlexBoxConfig.defaultWidth)
    var height by style(FlexBoxConfig.defaultHeight)
    var minWidth by style(FlexBoxConfig.defaultMinWidth)
    var minHeight by style(FlexBoxConfig.defaultMinHeight)
    var maxWidth by style(FlexBoxConfig.defaultMaxWidth)
    var maxHeight by style(FlexBoxConfig.defaultMaxHeight)

    fun getStyleMap(): Map<String, Any> = mStyleMap

    fun get(key: String): Any? = mStyleMap[key]

    /**
     * Stores the value under key and hands it to the native node when layout reads it.
     * Returns false when the key already held an equal value.
     */
    fun put(key: String, value: Any): Boolean {
        if (mStyleMap[key] == value) {
            return false
        }
        mStyleMap[key] = value
        val index = NATIVE_KEYS.indexOf(key)
        if (index >= 0) {
            when (value) {
                is FlexValue -> nativeFlexNodeStyleSet(mNativePointer, index, value.floatValue(), value.unit.ordinal)
                is Enum<*> -> nativeFlexNodeStyleSet(mNativePointer, index, value.ordinal.toFloat(), FlexValue.Unit.POINT.ordinal)
                is Float -> nativeFlexNodeStyleSet(mNativePointer, index, value, FlexValue.Unit.POINT.ordinal)
            }
        }
        return true
    }

    /**
     * CSS `flex: <number>`: grow by the number, shrink by 1, from a basis of 0.
     */
    fun setFlex(flex: Float) {
        flexGrow = flex
        flexShrink = 1f
        flexBasis = FlexValue.point(0f)
    }

    fun getMargin(edge: Edge) = getEdge("margin", edge, FlexBoxConfig.defaultMargin)
    fun setMargin(edge: Edge, value: FlexValue) = setEdge("margin", edge, value)
    fun getPadding(edge: Edge) = getEdge("padding", edge, FlexBoxConfig.defaultPadding)
    fun setPadding(edge: Edge, value: FlexValue) = setEdge("padding", edge, value)
    fun getBorder(edge: Edge) = getEdge("border", edge, FlexBoxConfig.defaultBorderWidth)
    fun setBorder(edge: Edge, value: FlexValue) = setEdge("border", edge, value)
    fun getBorderStyle(edge: Edge) = getEdge("borderStyle", edge, FlexBoxConfig.defaultBorderStyle)
    fun setBorderStyle(edge: Edge, value: CssBorderStyle) = setEdge("borderStyle", edge, value)
    fun getPosition(edge: Edge) = getEdge("position", edge, FlexValue.AUTO)
    fun getStylePosition(edge: Edge) = getPosition(edge)
    fun setPosition(edge: Edge, value: FlexValue) = setEdge("position", edge, value)

    fun setBackgroundColor(color: String) {
        put("backgroundColor", color)
    }

    fun setDebugData(key: String, value: String) {
        put(key, value)
    }

    override fun toString(): String {
        return "style: " + mStyleMap.mapValues { (_, v) ->
            if (v !is FlexValue) v else if (v.unit == FlexValue.Unit.FUNCTION) v.stringValue() else "${v.floatValue()} ${v.unit}"
        } + ", "
    }

    // ALL stands for the four sides, START for the left and END for the right one
    private fun sides(edge: Edge) = when (edge) {
        Edge.EDGE_ALL -> listOf(Edge.EDGE_LEFT, Edge.EDGE_TOP, Edge.EDGE_RIGHT, Edge.EDGE_BOTTOM)
        Edge.EDGE_START -> listOf(Edge.EDGE_LEFT)
        Edge.EDGE_END -> listOf(Edge.EDGE_RIGHT)
        else -> listOf(edge)
    }

    private fun setEdge(name: String, edge: Edge, value: Any) = sides(edge).map { put(key(name, it), value) }.contains(true)

    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> getEdge(name: String, edge: Edge, default: T) = get(key(name, sides(edge)[0])) as T? ?: default

    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> style(default: T) = object : ReadWriteProperty<FlexNodeStyle, T> {
        override fun getValue(thisRef: FlexNodeStyle, property: KProperty<*>) = get(property.name) as T? ?: default
        override fun setValue(thisRef: FlexNodeStyle, property: KProperty<*>, value: T) {
            put(property.name, value)
        }
    }

    private external fun nativeFlexNodeStyleSet(nativePointer: Long, key: Int, value: Float, unit: Int)

    companion object {
        /** The keys the native node lays out from; the native side numbers them in this order. */
        private val NATIVE_KEYS = listOf(
            "direction", "flexDirection", "justifyContent", "alignItems", "alignSelf", "alignContent",
            "positionType", "wrap", "overflow", "boxsizing", "display", "flexGrow", "flexShrink",
            "flexBasis", "width", "height", "minWidth", "minHeight", "maxWidth", "maxHeight"
        ) + listOf("margin", "padding", "border", "position", "borderStyle").flatMap { name ->
            Edge.values().take(4).map { key(name, it) }
        }

        /** e.g. marginLeft for the left margin */
        private fun key(name: String, side: Edge) = name + side.name.substring(5).lowercase().replaceFirstChar { it.uppercase() }
    }
}
