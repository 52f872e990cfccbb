package io.dcloud.uniapp.vue

import io.dcloud.uts.UTSArray

/**
 * The platform of the style transforms: the camelCase names of the app runtime; the node build of
 * the same transforms writes hyphenated names instead.
 */
val __NODE_JS__ = false
val __NODE_JS__1 = false
val __NODE_JS__2 = false
val __NODE_JS__3 = false
val __NODE_JS__4 = false
val __NODE_JS__5 = false

/** How a style is normalized: log level, style dialect ("uvue") and platform. */
open class NormalizeOptions(open var logLevel: String, open var type: String, open var platform: String)

/** One CSS declaration of a style sheet, as the shorthand transforms read and write it. */
open class Declaration(
    open var prop: String,
    open var value: String,
    open var important: Boolean = false,
    open var raws: Any? = null,
    open var source: Any? = null
)

fun createDecl(prop: String, value: String, important: Boolean, raws: Any?, source: Any?): Declaration =
    Declaration(prop, value, important, raws, source)

val top: () -> String = TopSuffixFn()
val right: () -> String = RightSuffixFn()
val bottom: () -> String = BottomSuffix
val left: () -> String = LeftSuffix

fun borderTop(): String = if (__NODE_JS__3) "border-top-" else "borderTop"
fun borderRight(): String = if (__NODE_JS__3) "border-right-" else "borderRight"
fun borderBottom(): String = if (__NODE_JS__3) "border-bottom-" else "borderBottom"
fun borderLeft(): String = if (__NODE_JS__3) "border-left-" else "borderLeft"

val borderWidth: () -> String = BorderWidthSuffix
val borderStyle: () -> String = BorderStyleSuffix
val borderColor: () -> String = BorderColorSuffix
val borderTopLeftRadius: () -> String = BorderTopLeftRadiusName
val borderTopRightRadius: () -> String = BorderTopRightRadiusName
val borderBottomRightRadius: () -> String = BorderBottomRightRadiusName
val borderBottomLeftRadius: () -> String = BorderBottomLeftRadiusName
val transitionProperty: () -> String = TransitionPropertyName
val transitionDuration: () -> String = TransitionDurationName
val transitionTimingFunction: () -> String = TransitionTimingFunctionName
val transitionDelay: () -> String = TransitionDelayName

/** border-width, border-style and border-color expand to their four sides alike. */
val transformBorderWidth: (Declaration) -> UTSArray<Declaration> = BorderColorTransform
val transformBorderStyle: (Declaration) -> UTSArray<Declaration> = BorderColorTransform
val transformBorderColor: (Declaration) -> UTSArray<Declaration> = BorderColorTransform
