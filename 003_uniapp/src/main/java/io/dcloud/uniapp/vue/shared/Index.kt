/*
 * Shared helpers for a Vue-style runtime built on UniElement documents. They cover JS-like type
 * tests and truthiness, lifecycle hook names, patch and shape flag constants, query-string
 * parsing, style, class and props normalization, per-element side data stored in each element's
 * ext map, and reflective calls into Kotlin function objects and component fields.
 * initDocumentExtraData must run before the document readers: the readers for page, route, query,
 * show options, dialog options and uniPage remove their entry while reading, so each can be read
 * once, while the route path and shared styles stay in place. callVueMethod goes through
 * getProperty, then callFunction, then createMethodInvoker. camelize, hyphenate, capitalize and
 * toHandlerKey keep module-wide caches that are never cleared.
 */
package io.dcloud.uniapp.vue.shared

import io.dcloud.uniapp.framework.OnLoadOptions
import io.dcloud.uniapp.runtime.UniDocument
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.runtime.UniNativePage
import io.dcloud.uniapp.runtime.UniPage
import io.dcloud.uniapp.runtime.UniTextElement
import io.dcloud.uniapp.util.APKConfig
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.UTSReactiveObject
import io.dcloud.uniapp.vue.VueComponent
import io.dcloud.uts.Date
import io.dcloud.uts.IUTSObject
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.indexOf
import io.dcloud.uts.minus
import io.dcloud.uts.parseInt
import io.dcloud.uts.plus
import io.dcloud.uts.replace
import io.dcloud.uts.slice
import io.dcloud.uts.split
import io.dcloud.uts.toLowerCase
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.net.URLDecoder

/**
 * JS-style truthiness: null is false, a Boolean is itself, a Number is true unless it equals 0, a
 * String is true unless empty, and any other object is true. For example "" is false, "0" is true
 * and an empty map is true.
 */
fun isTrue(value: Any?): Boolean {
    if (value == null) {
        return false
    }
    if (isBoolean(value)) {
        return value as Boolean
    }
    if (isNumber(value)) {
        return (value as Number) != 0
    }
    if (isString(value)) {
        return (value as String).length > 0
    }
    return true
}

fun isBoolean(do_not_emit_err: Any?): Boolean {
    return do_not_emit_err is Boolean
}

fun isNumber(do_not_emit_err: Any?): Boolean {
    return do_not_emit_err is Number
}

fun isInteger(number: Any?): Boolean {
    return number is Int
}

fun isString(do_not_emit_err: Any?): Boolean {
    return do_not_emit_err is String
}

fun isFunction(value: Any?): Boolean {
    return value is Function<*>
}

fun isArray(value: Any?): Boolean {
    return value is ArrayList<*>
}

fun isMap(value: Any?): Boolean {
    return value is Map<*, *>
}

fun isSet(value: Any?): Boolean {
    return value is Set<*>
}

fun isObjectLike(value: Any?): Boolean {
    return value is IUTSObject
}

fun isObject(value: Any?): Boolean {
    return value is UTSObject
}

fun isReactiveObject(value: Any?): Boolean {
    return value is UTSReactiveObject
}

fun isJSONObject(value: Any?): Boolean {
    return value is UTSJSONObject
}

fun isDate(value: Any?): Boolean {
    return value is Date
}

fun isComponentPublicInstance (value: Any?): Boolean{
    return value is VueComponent
}

fun isCreateVueComponent (value: Any?): Boolean{
   return value is CreateVueComponent
}

/**
 * Numbers are turned into strings first. A string passes only if it does not start with "-" and
 * survives a base-10 parseInt round trip unchanged, so "12" passes, while "012", "-1", "1.5" and
 * "NaN" fail.
 */
fun isIntegerKey(reassignedKey: Any?): Boolean {
    var key = reassignedKey
    if (isNumber(key)) {
        key = "" + key
    }
    if (isString(key) && key != "NaN") {
        if ((key as String).slice(0, 1) != "-") {
            return parseInt(key, 10).toString() == key
        }
    }
    return false
}

/**
 * Strings compare with each other, and numbers with each other, by equals; every other pair, mixed
 * pairs included, compares by identity.
 */
fun isSame(a: Any?, b: Any?): Boolean {
    if (isString(a) && isString(b) || isNumber(a) && isNumber(b)) {
        return a == b
    }
    return a === b
}

fun isElement(value: Any?): Boolean {
    return value is UniElement
}

fun isTextElement(value: Any?): Boolean {
    return value is UniTextElement
}

fun isRegExp(value: Any?): Boolean {
    return value != null && value is UTSRegExp
}

fun isPromise(value:Any?):Boolean {
    return value is UTSPromise<*>
}

fun isFunctionArgs0(value: Any?):Boolean {
    return value is Function0<*>
}


fun isFunctionArgs1(value: Any?):Boolean {
    return value is Function1<*, *>
}


fun isFunctionArgs2(value: Any?):Boolean {
    return value is Function2<*, *, *>
}


fun isFunctionArgs3(value: Any?):Boolean {
    return value is Function3<*, *, *, *>
}

/**
 * Lifecycle hook names; invokeHook looks up handler lists by such a string in an instance's
 * lifecycles map.
 */
val ON_SHOW = "onShow"
val ON_HIDE = "onHide"
val ON_LAUNCH = "onLaunch"
val ON_ERROR = "onError"
val ON_KEYBOARD_HEIGHT_CHANGE = "onKeyboardHeightChange"
val ON_PAGE_NOT_FOUND = "onPageNotFound"
val ON_UNHANDLE_REJECTION = "onUnhandledRejection"
val ON_LAST_PAGE_BACK_PRESS = "onLastPageBackPress"
val ON_EXIT = "onExit"
val ON_LOAD = "onLoad"
val ON_READY = "onReady"
val ON_UNLOAD = "onUnload"
val ON_RESIZE = "onResize"
val ON_BACK_PRESS = "onBackPress"
val ON_PAGE_SCROLL = "onPageScroll"
val ON_TAB_ITEM_TAP = "onTabItemTap"
val ON_REACH_BOTTOM = "onReachBottom"
val ON_PULL_DOWN_REFRESH = "onPullDownRefresh"
val ON_RESTART = "onRestart"
val ON_WEB_VIEW_SERVICE_MESSAGE = "onWebViewServiceMessage"

val ATTR_KEY = "key"
val ATTR_VALUE = "value"
val ATTR_CLASS = "class"
val ATTR_STYLE = "style"

val NODE_TEXT = "text"

/**
 * Builds a membership test from a comma-separated list. With expectsLowerCase true only the probe
 * is lowercased, so the list itself must already be lowercase. Empty items, such as the one from a
 * leading comma, add "" as a member.
 */
fun makeMap(
    str: String,
    expectsLowerCase: Boolean? = null
): (kVal: String) -> Boolean {
    val map = Map<String, Boolean>()
    val list = str.split(",")
    list.forEach(fun(it) {
        map.set(it, true)
    })
    return (if (expectsLowerCase == true) {
        fun(kVal: String): Boolean {
            return map.has(kVal.toLowerCase())
        }
    } else {
        fun(kVal: String): Boolean {
            return map.has(kVal)
        }
    })
}

var __DEV__: Boolean = APKConfig.DEBUG

/**
 * Decodes URL escapes as UTF-8. If decoding throws, for example on a malformed "%" escape, the
 * text is returned unchanged as a string.
 */
fun decode(text: Any): String {
    try {
        return URLDecoder.decode("" + text, "UTF-8")
    } catch (e: Throwable) {
        return "" + text
    }
}

val PLUS_RE: UTSRegExp = UTSRegExp("\\+", "g")


/**
 * Parses "?a=1&b&c=x+y" into a to "1", b to null and c to "x y". An empty string or a lone "?"
 * gives empty options. A repeated key keeps its last value, and a value keeps every "=" after the
 * first.
 */
fun parseQuery(search: String): OnLoadOptions {
    val query = OnLoadOptions()
    if (search == "" || search == "?") {
        return query
    }

    // Only one leading "?" is stripped; a "?" anywhere else stays part of the text.
    val hasLeadingIM = search.indexOf("?") == 0
    val searchParams = (if (hasLeadingIM) search.slice(1) else search).split("&")
    searchParams.forEach(fun(it) {
        // "+" becomes a space before percent-decoding, so an encoded "%2B" still comes out as a
        // literal "+".
        val str = it.replace(PLUS_RE, " ")
        val eqPos = str.indexOf("=")
        val key = decode(if (eqPos < 0) str else str.slice(0, eqPos))
        val value = if (eqPos < 0) null else decode(str.slice(eqPos + 1))
        query.set(key, value)
    })
    return query
}

val perf = Performance()

/**
 * Pads with nulls until index is valid, in the manner of JS array growth. With length 2 and index
 * 4 the loop pushes three nulls, giving length 5. An index already in range does nothing.
 */
fun <T> ensureArrayIndex(arr: UTSArray<T>, index: Int) {
    val len = arr.length.toInt()
    if (index >= len) {
        for(k in len..index){
            arr.push(null as T)
        }
    }
}

fun <T> setArrayElement(arr: UTSArray<T>, index: Int, value: T) {
    ensureArrayIndex(arr, index);
    arr.set(index, value);
}

fun warn(msg: String, vararg do_not_transform_spread: Any) {
    console.warn("[Vue warn] ${msg}", *do_not_transform_spread)
}

/**
 * Positive patch flags are single bits that can be OR-ed together; HOISTED and BAIL are negative
 * markers to be compared for equality, not tested as bits.
 */
val PATCH_FLAGS_TEXT = 1
val PATCH_FLAGS_CLASS = 2
val PATCH_FLAGS_STYLE = 4
val PATCH_FLAGS_PROPS = 8
val PATCH_FLAGS_FULL_PROPS = 16
val PATCH_FLAGS_NEED_HYDRATION = 32
val PATCH_FLAGS_STABLE_FRAGMENT = 64
val PATCH_FLAGS_KEYED_FRAGMENT = 128
val PATCH_FLAGS_UNKEYED_FRAGMENT = 256
val PATCH_FLAGS_NEED_PATCH = 512
val PATCH_FLAGS_DYNAMIC_SLOTS = 1024
val PATCH_FLAGS_DEV_ROOT_FRAGMENT = 2048
val PATCH_FLAGS_HOISTED = -1
val PATCH_FLAGS_BAIL = -2

var SHAPE_FLAGS_FRAGMENT: Int = 0
    private set
val SHAPE_FLAGS_ELEMENT = 1
val SHAPE_FLAGS_FUNCTIONAL_COMPONENT = 2
val SHAPE_FLAGS_STATEFUL_COMPONENT = 4
val SHAPE_FLAGS_TEXT_CHILDREN = 8
val SHAPE_FLAGS_ARRAY_CHILDREN = 16
val SHAPE_FLAGS_SLOTS_CHILDREN = 32
val SHAPE_FLAGS_TELEPORT = 64
val SHAPE_FLAGS_SUSPENSE = 128
val SHAPE_FLAGS_COMPONENT_SHOULD_KEEP_ALIVE = 256
val SHAPE_FLAGS_COMPONENT_KEPT_ALIVE = 512
/**
 * 4 or 2 gives 6, so one AND against this mask matches either a stateful or a functional
 * component.
 */
val SHAPE_FLAGS_COMPONENT = SHAPE_FLAGS_STATEFUL_COMPONENT or SHAPE_FLAGS_FUNCTIONAL_COMPONENT

val COMPONENT_SHOULD_KEEP_ALIVE = 256
val COMPONENT_KEPT_ALIVE = 512

val SLOT_FLAGS_STABLE: Number = 1
val SLOT_FLAGS_DYNAMIC: Number = 2
val SLOT_FLAGS_FORWARDED: Number = 3

/**
 * Removes only the first element that isSame matches. The loop breaks straight after the removal,
 * so iteration never continues over the changed array.
 */
val remove = {array: UTSArray<Any>, element: Any? ->
    for(i in array){
        if(isSame(i, element)){
            array.remove(i)
            break
        }
    }
}

/**
 * Every per-element extra value lives in the element's ext map under one of the NODE_EXT_* names
 * below; the typed getters and setters are thin wrappers over these three functions.
 */
fun getNodeExtraData (el: UniElement, name: String):Any? {
    return el.ext[name]
}

/**
 * The ext map is cast to the UTS Map here so that set can be called on it.
 */
fun setNodeExtraData (el: UniElement, name: String, value: Any?) {
    (el.ext as Map<String, Any?>).set(name, value)
}

/**
 * Returns the value that was stored, or null if there was none, and deletes the entry in the same
 * call.
 */
fun removeNodeExtraData(el: UniElement, name: String): Any?{
    val res = el.ext[name]
    el.ext.remove(name)
    return res
}


val NODE_EXT_PAGE = "page"
val NODE_EXT_ROUTE = "route"
val NODE_EXT_ROUTE_PATH = "routePath"
val NODE_EXT_QUERY = "query"
val NODE_EXT_SHOW_OPTIONS = "showOptions"
val NODE_EXT_DIALOG_OPTIONS = "dialogOptions"
val NODE_EXT_UNI_PAGE = "uniPage"
val NODE_EXT_SHOWN = "shown"
val NODE_EXT_VNODE = "vnode"
val NODE_EXT_PATCH_FLAG = "patchFlag"
val NODE_EXT_VEI = "vei"
val NODE_EXT_STYLES = "styles"
val NODE_EXT_PARENT_STYLES = "parentStyles"
val NODE_EXT_CLASS_STYLE = "classStyle"
val NODE_EXT_STYLE = "style"
val NODE_EXT_SHARED_STYLES_V_FOR_KEY = "sharedStylesVForKey"
val NODE_EXT_SHARED_STYLES_KEY = "sharedStylesKey"
val DOCUMENT_EXT_SHARED_STYLES = "sharedStyles"
val NODE_EXT_IS_TEXT_NODE = "isTextNode"
val NODE_EXT_PARENT_NODE = "parentNode"
val NODE_EXT_SIBLING_NODE = "siblingNode"

val NODE_EXT_CHILD_NODE = "childNode"

val NODE_EXT_CHILD_NODES = "childNodes"

val NODE_EXT_V_SHOW_HIDDEN = "vShowHidden"

/**
 * An unchecked cast to an erased T, so a value of the wrong type is not caught here; it fails
 * later where the caller uses it.
 */
fun <T> getExtraVNode(el: UniElement): T? {
    return getNodeExtraData(el, NODE_EXT_VNODE) as T?
}

fun <T> setExtraVNode(el: UniElement, vnode: T?) {
    setNodeExtraData(el, NODE_EXT_VNODE, vnode)
}

fun getExtraPatchFlag(el: UniElement): Number? {
    return getNodeExtraData(el, NODE_EXT_PATCH_FLAG) as Number?
}

fun setExtraPatchFlag(el: UniElement, patchFlag: Number) {
    setNodeExtraData(el, NODE_EXT_PATCH_FLAG, patchFlag);
}

fun<T> getExtraVueEventInvokers (el: UniElement): T? {
    return getNodeExtraData(el, NODE_EXT_VEI) as T?
}

fun <T> setExtraVueEventInvokers (el: UniElement, vei: T) {
    setNodeExtraData(el, NODE_EXT_VEI, vei)
}

/**
 * Styles are nested three levels deep as string-keyed maps, and the cast is unchecked at every
 * level.
 */
fun getExtraStyles (el: UniElement): Map<String, Map<String, Map<String, Any?>>>? {
    return getNodeExtraData(el, NODE_EXT_STYLES) as Map<String, Map<String, Map<String, Any?>>>?
}

fun setExtraStyles (el: UniElement, styles: Map<String, Map<String, Map<String, Any?>>>) {
    setNodeExtraData(el, NODE_EXT_STYLES, styles);
}

fun getExtraParentStyles (el: UniElement): Map<String, Map<String, Map<String, Any?>>>? {
    return getNodeExtraData(el, NODE_EXT_PARENT_STYLES) as Map<String, Map<String, Map<String, Any?>>>?
}

fun setExtraParentStyles(el: UniElement, styles: Map<String, Map<String, Map<String, Any?>>>) {
    setNodeExtraData(el, NODE_EXT_PARENT_STYLES, styles);
}

fun getExtraClassStyle (el: UniElement): Map<String, Any?>? {
    return getNodeExtraData(el, NODE_EXT_CLASS_STYLE) as Map<String, Any?>?
}

fun setExtraClassStyle(el: UniElement, classStyle: Map<String, Any?>) {
    setNodeExtraData(el, NODE_EXT_CLASS_STYLE, classStyle);
}

fun getExtraStyle (el: UniElement): Map<String, Any?>? {
    return getNodeExtraData(el, NODE_EXT_STYLE) as Map<String, Any?>?
}

fun setExtraStyle(el: UniElement, style: Map<String, Any?>) {
    setNodeExtraData(el, NODE_EXT_STYLE, style);
}

fun getExtraSharedStylesVForKey (el: UniElement): String? {
    return getNodeExtraData(el, NODE_EXT_SHARED_STYLES_V_FOR_KEY) as String?
}

fun setExtraSharedStylesVForKey(el: UniElement, shareStylesVForKey: String) {
    setNodeExtraData(el, NODE_EXT_SHARED_STYLES_V_FOR_KEY, shareStylesVForKey);
}

fun getExtraSharedStylesKey (el: UniElement):String? {
    return getNodeExtraData(el, NODE_EXT_SHARED_STYLES_KEY) as String?
}

fun setExtraSharedStylesKey(el: UniElement, shareStylesKey: String) {
    setNodeExtraData(el, NODE_EXT_SHARED_STYLES_KEY, shareStylesKey)
}

/**
 * Casts to a non-null type, so it throws if initDocumentExtraData was never called on this
 * document.
 */
fun getDocumentSharedStyles(document: UniDocument): Map<String, Map<String, Map<String, Any?>>> {
    return getNodeExtraData(document, DOCUMENT_EXT_SHARED_STYLES) as Map<String, Map<String, Map<String, Any?>>>
}

/**
 * Comparing with true makes a missing entry read as false.
 */
fun isExtraTextNode(el: UniElement): Boolean {
    return getNodeExtraData(el, NODE_EXT_IS_TEXT_NODE) == true;
}

fun setExtraIsTextNode(el: UniElement, isTextNode: Boolean) {
    setNodeExtraData( el, NODE_EXT_IS_TEXT_NODE, isTextNode);
}

fun getExtraParentNode(el: UniElement): UniElement? {
    return getNodeExtraData(el, NODE_EXT_PARENT_NODE) as UniElement?;
}

fun setExtraParentNode(el: UniElement, parentNode: UniElement) {
    setNodeExtraData(el, NODE_EXT_PARENT_NODE, parentNode)
}

fun getExtraSiblingNode(el: UniElement): UniElement? {
    return getNodeExtraData(el, NODE_EXT_SIBLING_NODE) as UniElement?
}

fun setExtraSiblingNode( el: UniElement, siblingNode: UniElement) {
    setNodeExtraData(el, NODE_EXT_SIBLING_NODE, siblingNode)
}

fun removeExtraParentNode(el: UniElement) {
    removeNodeExtraData(el, NODE_EXT_PARENT_NODE)
}
fun getExtraChildNode(el: UniElement): UniElement? {
    return getNodeExtraData(el, NODE_EXT_CHILD_NODE) as UniElement?
}

fun setExtraChildNode( el: UniElement, childNode: UniElement) {
    setNodeExtraData(el, NODE_EXT_CHILD_NODE, childNode)
}

fun removeExtraChildNode(el: UniElement) {
    removeNodeExtraData(el, NODE_EXT_CHILD_NODE)
}
fun getExtraChildNodes(el: UniElement): UTSArray<UniElement>? {
    return getNodeExtraData(el, NODE_EXT_CHILD_NODES) as UTSArray<UniElement>?
}

fun setExtraChildNodes( el: UniElement, childNodes: UTSArray<UniElement>) {
    setNodeExtraData(el, NODE_EXT_CHILD_NODES, childNodes)
}

fun setExtraVShowHidden( el: UniElement, value: Boolean){
    setNodeExtraData(el, NODE_EXT_V_SHOW_HIDDEN, value)
}

/**
 * Returns null when never set, which callers can tell apart from an explicit false.
 */
fun getExtraVShowHidden( el: UniElement ): Boolean? {
    return getNodeExtraData(el, NODE_EXT_V_SHOW_HIDDEN) as Boolean?
}

/**
 * Writes all page context onto the document's ext map and installs a fresh, empty shared-styles
 * map. A repeated call replaces all of them, shared styles included.
 */
fun <T> initDocumentExtraData( document: UniDocument,
                               page: UniNativePage,
                               route: T,
                               path: String,
                               query: OnLoadOptions,
                               showOptions: Map<String, Any>,
                               dialogOptions: Map<String, Any>?,
                               uniPage: UniPage? = null) {
    setNodeExtraData(document, NODE_EXT_PAGE, page);
    setNodeExtraData(document, NODE_EXT_ROUTE, route);
    setNodeExtraData(document, NODE_EXT_ROUTE_PATH, path);
    setNodeExtraData(document, NODE_EXT_QUERY, query);
    setNodeExtraData(document, NODE_EXT_SHOW_OPTIONS, showOptions);
    setNodeExtraData(document, NODE_EXT_DIALOG_OPTIONS, dialogOptions);
    setNodeExtraData(document, NODE_EXT_UNI_PAGE, uniPage);
    setNodeExtraData( document, DOCUMENT_EXT_SHARED_STYLES, Map<String, Map<String, Map<String, Any?>>>());
}

/**
 * Reads without removing, so this one can be called repeatedly, unlike the page, route, query and
 * option readers below.
 */
fun getRoutePathByDocument(document: UniDocument): String {
    return getNodeExtraData(document, NODE_EXT_ROUTE_PATH) as String
}

/**
 * Removes while reading; a second call finds null and the non-null cast throws.
 */
fun getPageByDocument(document: UniDocument): UniNativePage {
    return removeNodeExtraData(document, NODE_EXT_PAGE) as UniNativePage
}

fun <T> getRouteByDocument(document: UniDocument): T {
    return removeNodeExtraData(document, NODE_EXT_ROUTE) as T
}

fun getQueryByDocument(document: UniDocument): OnLoadOptions {
    return removeNodeExtraData(document, NODE_EXT_QUERY) as OnLoadOptions
}

fun getShowOptionsByDocument(document: UniDocument): Map<String, Any> {
    return removeNodeExtraData(document, NODE_EXT_SHOW_OPTIONS) as Map<String, Any>
}

fun getDialogOptionsByDocument(document: UniDocument): Map<String, Any>? {
    return removeNodeExtraData(document, NODE_EXT_DIALOG_OPTIONS) as Map<String, Any>?
}

fun getUniPageByDocument(document: UniDocument): UniPage? {
    return removeNodeExtraData(document, NODE_EXT_UNI_PAGE) as UniPage?
}

fun setPageShown (document: UniDocument) {
    setNodeExtraData(document, NODE_EXT_SHOWN, true)
}

fun isPageShown(document: UniDocument): Boolean {
    return getNodeExtraData(document, NODE_EXT_SHOWN) == true
}

val map = Map<String, UTSSymbol>()

fun normalizeStyle(value:Any):Map<String,Any?> {
     return _nS(value)
}

/**
 * 令：normalizeStyle==_nS
 *
 * @returns 转化为 `Map<String,any?>`。如果是对象，直接转为Map返回。
 */
fun _nS(value:Any):Map<String,Any?> {
    // Inputs are handled in order: a Map is returned as the same instance, a String is parsed as
    // CSS text, an array is merged item by item, a JSON object becomes a Map, and anything else
    // gives an empty Map. When merging, later items win, so ["color:red;width:1px", "color:blue"]
    // gives color "blue" and width "1px".
    if (isMap(value)) {
        return value as Map<String,Any?>;
    }
    if (isString(value)) {
        return parseStringStyle(value as String);
    }
    if (isArray(value)) {
        val res: Map<String, Any?> = Map<String, Any?>()
        val arr = value as UTSArray<Any?>
        for (i in 0 until arr.length.toInt()) {
            val item = arr.get(i)
            if (item != null) {
                val normalized = (if (isString(item))
                    parseStringStyle(item as String)
                else _nS(item))
                if (normalized != null) {
                    normalized.forEach { value, key ->
                        res.set(key, value)
                    }
                }
            }
        }
        return res;
    }
    if (isJSONObject(value)) {
        return (value as UTSJSONObject).toMap()
    }
    return Map<String,Any?>();
}

/**
 * Splits on ";" only when no ")" follows before the next "(", so in
 * "background:url(a;b);color:red" the semicolon inside the parentheses is kept and there are two
 * items.
 */
val listDelimiterRE = UTSRegExp(";(?![^(]*\\))", "g")
/**
 * Used only to check that an item has a colon; the value is then taken from after the first colon,
 * so "content:a:b" gives key content and value "a:b".
 */
val propertyDelimiterRE = UTSRegExp(":", "")
val styleCommentRE = UTSRegExp("\\/\\*.*?\\*\\/", "gs")

/**
 * 参考：_nC
 */
fun normalizeClass( value:Any ):String {
    return _nC(value);
}

/**
 * Flattens strings, arrays, JSON objects and maps into one space-separated class string. A map
 * contributes the keys whose values are truthy under isTrue, so ["a", {b: true, c: 0}, null] gives
 * "a b". The trailing space is trimmed at the end.
 */
fun _nC( value:Any ):String {
    var res = ""
    if (isString(value)) {
        res = value as String;
    } else if (isArray(value)) {
        val v = value as UTSArray<Any?>;
        for (i in 0 until v.length.toInt()) {
            val item = v.get(i)
            if (item != null) {
                val normalized = _nC(item)
                if (normalized.length > 0) {
                    res += "$normalized "
                }
            }
        }
    } else if (isJSONObject(value)) {
        // A JSON object is converted to a Map and handled by the Map branch through recursion.
        val normalized = _nC((value as UTSJSONObject).toMap())
        if (normalized.length > 0) {
            res += "$normalized "
        }
    } else if (isMap(value)) {
        (value as Map<String,Any?>).forEach { v, k ->
            if (isTrue(v)) {
                res += "$k "
            }
        }
    }
    return res.trim();
}

/**
 * Returns null for null or for anything that is neither a JSON object nor a Map. A Map input is
 * changed in place, with class rewritten through _nC and style through _nS.
 */
fun normalizeProps( props:Any?):Map<String,Any?>? {
    if (props == null) {
        return null
    }

    var propsMap:Map<String,Any?>? = null;
    if(isJSONObject(props)){
        propsMap = (props as UTSJSONObject).toMap()
    }else if(isMap(props)){
        propsMap = props as Map<String,Any?>;
    }
    if(propsMap == null){
        return null
    }
    val propClass = propsMap.get(ATTR_CLASS)
    if(propClass != null){
        propsMap.set(ATTR_CLASS, _nC(propClass))
    }
    val propStyle = propsMap.get(ATTR_STYLE);
    if (propStyle != null) {
        propsMap.set(ATTR_STYLE,_nS(propStyle))
    }

    return propsMap;
}

/**
 * Keys starting with "--" are kept verbatim as custom properties, and other keys are camelized, so
 * "font-size: 12px" becomes fontSize with value "12px". Empty items and items with no colon are
 * dropped.
 */
fun parseStringStyle(cssText: String): Map<String, Any?> {
    val ret: Map<String, Any?> = Map<String, Any?>()
    cssText.replace(styleCommentRE, "").split(listDelimiterRE).forEach(fun(item) {
        if (item.length > 0) {
            val tmp = item.split(propertyDelimiterRE)
            if (tmp.size > 1) {
                val _key = (if (tmp[0].trim().startsWith("--")) tmp[0].trim() else camelize(tmp[0].trim()))
                ret.set(_key, item.substringAfter(":").trim())
            }
        }
    })
    return ret
}

val EMPTY_OBJ = Map<String, Any?>()
val EMPTY_ARR: UTSArray<Any?> = _uA()
val NOOP: () -> Unit = {
    // nothing
}

/**
 * Matches "on" followed by any character that is not a lowercase letter: "onClick" matches, while
 * "onclick" and a bare "on" do not.
 */
val onRE = UTSRegExp("^on[^a-z]", "")
// 先只判断key
fun isOn(key: String): Boolean {
    return onRE.test(key)
}


// 先只判断key
fun isModelListener(key: String): Boolean {
    return key.startsWith("onUpdate:")
}

// 覆盖 a 值
fun <T> extend(a: Map<String, T>, b: Map<String, T>): Map<String, T> {
    // Copies every entry of b into a, so b wins on shared keys; a itself is changed and returned.
    b.forEach { value,key ->
        a.set(key, value as T)
    }
    return a
}

/**
 * Memoizes fn per input string in a map that is never cleared. Each wrapped function gets its own
 * cache, so a second camelize("font-size") is a lookup.
 */
fun cacheStringFunction(
    fn:(str:String) -> String): (str: String) -> String {
    val cache = Map<String, String>()
    return fun(str: String): String {
        val hit = cache.get(str)
        return if (hit !== null) hit else {
            val res = fn(str)
            cache.set(str, res)
            return res
        }
    }
}

val camelizeRE = UTSRegExp("-(\\w)", "g")


/**
 * Uppercases the character after each "-": "font-size" becomes "fontSize" and "-webkit-x" becomes
 * "WebkitX".
 */
val camelize = cacheStringFunction { str: String ->
    str.replace(camelizeRE, { _: String, c: String -> c.uppercase() })
}

/**
 * The leading comma adds "" to the set, so an empty prop name also counts as reserved.
 */
val isReservedProp = makeMap(
    // the leading comma is intentional so empty string "" is also included
    ",key,ref,ref_for,ref_key," +
            "onVnodeBeforeMount,onVnodeMounted," +
            "onVnodeBeforeUpdate,onVnodeUpdated," +
            "onVnodeBeforeUnmount,onVnodeUnmounted"
)

/**
 * \B leaves an uppercase letter at the start of a word alone, so hyphenate turns "FontSize" into
 * "font-size" rather than "-font-size".
 */
val hyphenateRE = UTSRegExp("\\B([A-Z])", "g")

fun hasChanged(value: Any?, oldValue: Any?): Boolean {
    return !isSame(value, oldValue)
}

fun <T> def(obj: Map<String,T>, key: String, value: T) {
    obj.set(key, value)
}

val hyphenate = cacheStringFunction { str: String ->
    str.replace(hyphenateRE, "-$1").toLowerCase()
}

/**
 * replaceFirst with ignoreCase finds the first character itself at index 0, so only that character
 * is uppercased: "click" becomes "Click".
 */
val capitalize = cacheStringFunction { str: String ->
    if (str.isNotEmpty()) {
        str.replaceFirst(str[0], str[0].uppercaseChar(), true)
    } else {
        str
    }
}


/**
 * Builds the event-handler prop name, so "click" becomes "onClick".
 */
val toHandlerKey = cacheStringFunction{ str:String ->
    if (str != null) "on${capitalize.invoke(str)}" else ""
}

/**
 * Returns a deferred call that fits args to the method's parameter list. Extra args are dropped
 * and missing ones are padded with null. For varargs, every arg from the vararg position on is
 * packed into one array of the vararg's component type. For example, with params (a, vararg b:
 * String) and args [x, "p", "q"], the call receives [x, ["p", "q"]].
 */
fun createMethodInvoker(method: Method, args: UTSArray<Any?>, context:Any): () -> Any? {
    // Marks the method accessible so that invoke does not fail on access checks.
    method.isAccessible = true
    return {
        var newArgs = args.slice(0, method.parameterTypes.size)
        if (method.isVarArgs) {
            val index = method.parameterTypes.size - 1
            val componentType =
                method.parameterTypes[index].componentType!!
            val array = args.slice(index)
            val typedArray = java.lang.reflect.Array.newInstance(componentType, array.length.toInt())

            // copy the trailing arguments into the typed vararg array
            array.forEach { item, i ->
                java.lang.reflect.Array.set(typedArray, i.toInt(), item)
            }

            if (newArgs.length > index) {
                newArgs.set(index, (typedArray))
            } else {
                newArgs.push((typedArray))
            }
        }
        // Pads with nulls so invoke receives exactly as many arguments as there are parameters.
        var missingArgs = method.parameterTypes.size - newArgs.length
        if (missingArgs > 0) {
            for (i in 0 until missingArgs.toInt()) {
                newArgs.push(null)
            }
        }
        try {
            // For varargs, splice keeps only the first parameterTypes.size slots, which now end
            // with the packed array.
            method.invoke(
                context, *(if (method.isVarArgs) newArgs.splice(0, method.parameterTypes.size) else newArgs).toTypedArray())
        } catch (e: Throwable) {
            // Rethrows the exception raised inside the target rather than the reflection wrapper,
            // so callers see the real error.
            if (e is InvocationTargetException) {
                if (e.cause != null) {
                    throw e.cause!!
                }
                throw e
            }
            throw e
        }
    }
}

/**
 * Finds the function object's own non-bridge invoke, which is the typed one rather than the erased
 * bridge. A non-function, or a class without such a method, gives null.
 */
fun callFunction(fn: Any, args: UTSArray<Any?>): Any? {
    if (fn is Function<*>) {
        val method = fn::class.java.declaredMethods.find {
            "invoke" == it.getName() && !it.isBridge()
        }
        if (method != null) {
            return createMethodInvoker(method, args, fn).invoke()
        }
        return null
    }
    return null
}

/**
 * Calls each function with the single argument and returns only the last result; an empty list
 * gives null.
 */
fun invokeArrayFns( fns: UTSArray<Any>, arg: Any? = null): Any? {
    var res: Any? = null;
    for (i in 0 until fns.length.toInt()) {
        res = callFunction(fns.get(i), _uA(arg))
    }
    return res
}

/**
 * Hook lists are looked up by hook name in the instance's lifecycles map; a name with no list
 * gives null.
 */
fun invokeHook(ins: ComponentInternalInstance, type: String, event: Any? = null): Any? {
    val lh = ins.lifecycles;

    val hooks: UTSArray<Any>? = lh.get(type) as UTSArray<Any>?;
    if (hooks == null) {
        return null
    }
    return invokeArrayFns(hooks, event);
}

/**
 * Searches only fields declared on the object's own class, not its superclasses. The first field
 * with a matching name is made accessible and its raw value returned; no match gives null.
 */
fun <T> getProperty(obj: Any?, name: String): T? {
    if (obj == null) {
        return null
    }
    val clz = obj::class.java
    for (field in clz.declaredFields) {
        if (field.name == name) {
            field.isAccessible = true
            val value = field.get(obj)
            try {
                return value as T
            } catch (e: Throwable) {
                // 类型转换异常
            }
        }
    }
    return null
}

/**
 * Walks the class chain up to Object. A name counts as present if it matches a field, a method, or
 * a get or set method followed by the capitalized name, so "count" matches getCount.
 */
fun hasProperty(obj: Any?, name: String): Boolean {
    if (obj == null) {
        return false
    }
    var clz: Class<*> = obj::class.java
    while (clz != Object::class.java) {
        val fields = clz.declaredFields
        for (field in fields) {
            if (field.name == name) {
                return true
            }
        }
        val capitalized = capitalize(name)
        val getterName = "get$capitalized"
        val setterName = "set$capitalized"

        val methods = clz.declaredMethods
        for (method in methods) {
            if (method.name == name) {
                return true
            }
            if (method.name == getterName || method.name == setterName) {
                return true
            }
        }
        clz = clz.superclass
    }
    return false
}

/**
 * Looks the name up as a field that holds a function object, not as a Java method. A missing field
 * and a function that returns null both give null.
 */
fun callVueMethod(instance: Any, methodName: String, args: UTSArray<Any?>): Any? {
    val fn = getProperty<Any>(instance, methodName);
    if (fn != null) {
        return callFunction(fn, args);
    }
    return null;
}

/**
 * Checks only fields declared on the object's own class; methods and inherited fields are not
 * considered, unlike hasProperty.
 */
fun hasVueMethod(obj: Any, name: String): Boolean {
    val fields = obj::class.java.declaredFields
    for (field in fields) {
        if (field.name == name) {
            return true
        }
    }
    return false
}
