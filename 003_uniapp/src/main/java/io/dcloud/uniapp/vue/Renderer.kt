@file:Suppress("UNCHECKED_CAST")

package io.dcloud.uniapp.vue

import io.dcloud.uniapp.runtime.UniDocument
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uniapp.vue.shared.COMPONENT_KEPT_ALIVE
import io.dcloud.uniapp.vue.shared.COMPONENT_SHOULD_KEEP_ALIVE
import io.dcloud.uniapp.vue.shared.EMPTY_OBJ
import io.dcloud.uniapp.vue.shared.SHAPE_FLAGS_ARRAY_CHILDREN
import io.dcloud.uniapp.vue.shared.SHAPE_FLAGS_COMPONENT
import io.dcloud.uniapp.vue.shared.SHAPE_FLAGS_ELEMENT
import io.dcloud.uniapp.vue.shared.SHAPE_FLAGS_SLOTS_CHILDREN
import io.dcloud.uniapp.vue.shared.SHAPE_FLAGS_STATEFUL_COMPONENT
import io.dcloud.uniapp.vue.shared.SHAPE_FLAGS_TELEPORT
import io.dcloud.uniapp.vue.shared.SHAPE_FLAGS_TEXT_CHILDREN
import io.dcloud.uniapp.vue.shared.__DEV__
import io.dcloud.uniapp.vue.shared._nC
import io.dcloud.uniapp.vue.shared._nS
import io.dcloud.uniapp.vue.shared.callFunction
import io.dcloud.uniapp.vue.shared.camelize
import io.dcloud.uniapp.vue.shared.getExtraClassStyle
import io.dcloud.uniapp.vue.shared.getExtraParentStyles
import io.dcloud.uniapp.vue.shared.getExtraStyle
import io.dcloud.uniapp.vue.shared.getExtraVNode
import io.dcloud.uniapp.vue.shared.getExtraVShowHidden
import io.dcloud.uniapp.vue.shared.getExtraVueEventInvokers
import io.dcloud.uniapp.vue.shared.hyphenate
import io.dcloud.uniapp.vue.shared.isArray
import io.dcloud.uniapp.vue.shared.isFunction
import io.dcloud.uniapp.vue.shared.isMap
import io.dcloud.uniapp.vue.shared.isOn
import io.dcloud.uniapp.vue.shared.isRegExp
import io.dcloud.uniapp.vue.shared.isReservedProp
import io.dcloud.uniapp.vue.shared.isSame
import io.dcloud.uniapp.vue.shared.isString
import io.dcloud.uniapp.vue.shared.normalizeProps
import io.dcloud.uniapp.vue.shared.setExtraClassStyle
import io.dcloud.uniapp.vue.shared.setExtraParentStyles
import io.dcloud.uniapp.vue.shared.setExtraStyle
import io.dcloud.uniapp.vue.shared.setExtraVNode
import io.dcloud.uniapp.vue.shared.setExtraVShowHidden
import io.dcloud.uniapp.vue.shared.setExtraVueEventInvokers
import io.dcloud.uniapp.vue.shared.warn
import io.dcloud.uts.IUTSObject
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.Set
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import io.dcloud.uts.parseFloat
import io.dcloud.uts.toString_number_nullable

// ---- vnode types and records ----

/** A vnode type that is neither a tag nor a component. */
open class VNodeType(private val name: String) {
    override fun toString(): String = name
}

val fragment: Any = VNodeType("Fragment")
val comment: Any = VNodeType("Comment")
val textVNodeType: Any = VNodeType("Text")

/** Keeps vnodes out of the reactive system. */
open class VSkip : IUTSReactiveSkip {
    override var __v_skip: Boolean = true
}

typealias VNodeArrayChildren = UTSArray<Any?>

/** A template ref: owner instance i, ref r (name, Ref or function), ref_key k, ref_for f. */
open class VNodeNormalizedRefAtom(open var i: ComponentInternalInstance?, open var r: Any?, open var k: String? = null, open var f: Boolean = false)

/** One directive on a vnode: its hooks (created, mounted, updated, beforeUnmount...) and the bound value. */
open class DirectiveBinding(
    open var dir: Map<String, Any?>,
    open var instance: VueComponent?,
    open var value: Any?,
    open var oldValue: Any? = null,
    open var arg: String? = null,
    open var modifiers: Map<String, Boolean> = Map()
)

val vShow: Map<String, Any?> = _uM("created" to VShowCreated, "mounted" to VShowMounted, "updated" to VShowUpdated)
val vModelDynamic: Map<String, Any?> = _uM("created" to VModelDynamicCreated, "mounted" to VModelDynamicMounted, "updated" to VModelDynamicUpdated)

/** Adds [directive, value, arg, modifiers] entries to the vnode. */
fun withDirectives(vnode: VNode, directives: UTSArray<UTSArray<Any?>>): VNode {
    val instance = currentRenderingInstance?.proxy
    for (d in directives) {
        val dir = d.getOrNull(0) as Map<String, Any?>? ?: continue
        vnode.dirs.push(DirectiveBinding(dir, instance, d.getOrNull(1), null, d.getOrNull(2) as String?, (d.getOrNull(3) as Map<String, Boolean>?) ?: Map()))
    }
    return vnode
}

private fun invokeDirectiveHook(vnode: VNode, prevVNode: VNode?, instance: ComponentInternalInstance?, name: String) {
    val bindings = vnode.dirs
    val oldBindings = prevVNode?.dirs
    for (i in 0 until bindings.size) {
        val binding = bindings[i]
        if (oldBindings != null && i < oldBindings.size) {
            binding.oldValue = oldBindings[i].value
        }
        val hook = binding.dir.get(name) ?: continue
        pauseTracking()
        callWithAsyncErrorHandling(hook, instance, ERROR_CODES_DIRECTIVE_HOOK, _uA(vnode.el, binding, vnode, prevVNode))
        resetTracking()
    }
}

fun invokeVNodeHook(hook: Any, instance: ComponentInternalInstance?, vnode: VNode, prevVNode: VNode? = null) {
    callWithAsyncErrorHandling(hook, instance, ERROR_CODES_VNODE_HOOK, _uA(vnode, prevVNode))
}

fun isVNode(value: Any?): Boolean = value is VNode

/** Same type (tags compare as strings) and same key. */
fun isSameVNodeType(n1: VNode, n2: VNode): Boolean = (n1.type === n2.type || (n1.type is String && n1.type == n2.type)) && isSame(n1.key, n2.key)

// ---- creating vnodes ----

private fun normalizeRef(props: Map<String, Any?>?): VNodeNormalizedRefAtom? {
    val r = props?.get("ref") ?: return null
    return VNodeNormalizedRefAtom(currentRenderingInstance, r, props.get("ref_key") as String?, props.get("ref_for") == true)
}

private fun normalizeChildren(vnode: VNode, children: Any?) {
    if (children == null) {
        vnode.children = null
        return
    }
    val isComponent = (vnode.shapeFlag and SHAPE_FLAGS_STATEFUL_COMPONENT) != 0
    when {
        children is UTSArray<*> -> {
            vnode.children = children
            vnode.shapeFlag = vnode.shapeFlag or SHAPE_FLAGS_ARRAY_CHILDREN
        }
        children is Map<*, *> || children is UTSJSONObject -> {
            vnode.children = if (children is UTSJSONObject) children.toMap() else children
            vnode.shapeFlag = vnode.shapeFlag or SHAPE_FLAGS_SLOTS_CHILDREN
        }
        isFunction(children) -> {
            vnode.children = _uM<String, Any?>("default" to children)
            vnode.shapeFlag = vnode.shapeFlag or SHAPE_FLAGS_SLOTS_CHILDREN
        }
        isComponent -> {
            vnode.children = _uA<Any?>(createTextVNode(children.toString_number_nullable()))
            vnode.shapeFlag = vnode.shapeFlag or SHAPE_FLAGS_ARRAY_CHILDREN
        }
        else -> {
            vnode.children = children.toString_number_nullable()
            vnode.shapeFlag = vnode.shapeFlag or SHAPE_FLAGS_TEXT_CHILDREN
        }
    }
}

/** A vnode of a tag, a component or one of the special types; props may be a Map or a JSON object. */
fun createVNode(type: Any, props: Any? = null, children: Any? = null, patchFlag: Int = 0, dynamicProps: UTSArray<String>? = null): VNode {
    // a tag that names a component registered on the app (framework, module) is that component
    val type = (type as? String)?.let { name -> currentRenderingInstance?.run { appContext.components.get(name) } } ?: type
    val shapeFlag = when {
        type is String -> SHAPE_FLAGS_ELEMENT
        type is CreateVueComponent -> if (IsTeleportCheck(type)) SHAPE_FLAGS_TELEPORT else SHAPE_FLAGS_STATEFUL_COMPONENT
        else -> 0
    }
    val vnode = VNode(type, shapeFlag, patchFlag)
    val normalizedProps = normalizeProps(if (props is UTSJSONObject) Map<String, Any?>().also { m -> props.toMap().forEach { v, k -> m.set(k, v) } } else props)
    vnode.props = normalizedProps as Map<String, Any>?
    vnode.key = normalizedProps?.get("key")
    vnode.ref = normalizeRef(normalizedProps)
    vnode.dynamicProps = dynamicProps
    vnode.hostInstance = currentRenderingInstance
    normalizeChildren(vnode, children)
    return vnode
}

/** createElementVNode of compiled templates. */
fun _cE(type: Any, props: Map<String, *>? = null, children: Any? = null, patchFlag: Int = 0, dynamicProps: UTSArray<String>? = null): VNode =
    createVNode(type, props, children, patchFlag, dynamicProps)

/** createCommentVNode of compiled templates (v-if without an else). */
fun _cC(text: String = "", asBlock: Boolean = false): VNode {
    val vnode = VNode(comment, 0, 0)
    vnode.children = text
    return vnode
}

fun createTextVNode(text: String = " ", flag: Int = 0): VNode {
    val vnode = VNode(textVNodeType, 0, flag)
    vnode.children = text
    return vnode
}

fun cloneVNode(vnode: VNode, extraProps: Map<String, *>? = null): VNode {
    val cloned = VNode(vnode.type, vnode.shapeFlag, vnode.patchFlag)
    cloned.renderer = vnode.renderer
    cloned.appContext = vnode.appContext
    cloned.key = vnode.key
    cloned.component = vnode.component
    cloned.anchor = vnode.anchor
    cloned.target = vnode.target
    cloned.targetAnchor = vnode.targetAnchor
    cloned.el = vnode.el
    cloned.props = vnode.props
    if (extraProps != null) {
        val merged = Map<String, Any>()
        vnode.props?.let { mergeProp(merged, it) }
        mergeProp(merged, extraProps)
        cloned.props = merged
    }
    cloned.dynamicProps = vnode.dynamicProps
    cloned.ref = vnode.ref
    cloned.scopeId = vnode.scopeId
    cloned.children = vnode.children
    cloned.hostInstance = vnode.hostInstance
    cloned.dirs = vnode.dirs
    cloned.shareStylesVForKey = vnode.shareStylesVForKey
    return cloned
}

/** What a render function or slot may return, as one vnode: null and booleans as comments, arrays as fragments, the rest as text. */
fun normalizeVNode(child: Any?): VNode {
    return when (child) {
        null, is Boolean -> _cC()
        is UTSArray<*> -> createVNode(fragment, null, child.slice())
        is VNode -> if (child.el == null) child else cloneVNode(child)
        else -> createTextVNode(child.toString_number_nullable())
    }
}

/** Display text of an interpolation: "" for null, JSON for arrays, maps and objects. */
fun _tD(value: Any?): String {
    return when {
        value == null -> ""
        value is String -> value
        value is Ref<*> -> _tD(value.value)
        value is UTSArray<*> || value is Map<*, *> || value is Set<*> || value is UTSJSONObject -> JSON.stringify(toDisplayValue(value))
        else -> value.toString_number_nullable()
    }
}

private fun toDisplayValue(value: Any?): Any? {
    val v = replacer("", value)
    return when (v) {
        is UTSArray<*> -> UTSArray<Any?>().also { a -> for (item in v) a.push(toDisplayValue(item)) }
        is Map<*, *> -> Map<Any?, Any?>().also { m -> (v as Map<Any?, Any?>).forEach { item: Any?, k: Any? -> m.set(k, toDisplayValue(item)) } }
        else -> v
    }
}

/** JSON replacer of display strings: refs read as their value, sets as arrays. */
fun replacer(_key: Any, value: Any?): Any? {
    return when (value) {
        is Ref<*> -> replacer(_key, value.value)
        is Set<*> -> UTSArray<Any?>().also { a -> for (item in value) a.push(item) }
        else -> value
    }
}

// ---- props options ----

fun getTypeIndex(name: String, type: Any?): Int {
    if (type is UTSArray<*>) {
        return type.indexOf(name)
    }
    return if (type == name) 0 else -1
}

/** normalizePropsOptions: marks the props that cast to Boolean. */
fun _nP(props: Map<String, out Map<String, *>>): Map<String, Map<String, Any?>> {
    val options = props as Map<String, Map<String, Any?>>
    options.forEach { prop: Map<String, Any?>, _: String -> PropCastFlagsSetter(prop) }
    return options
}

/** normalizeCssStyles: merges the style groups, "!"-prefixed entries winning. */
fun _nCS(styles: UTSArray<out Map<String, out Map<String, out Map<String, Any>>>>, parentStyles: Map<String, Map<String, Map<String, Any>>>? = null): Map<String, Map<String, Map<String, Any>>> {
    val normalized = Map<String, Map<String, Map<String, Any>>>()
    val groups = UTSArray<Map<String, Map<String, Map<String, Any>>>>()
    if (parentStyles != null) groups.push(parentStyles)
    for (group in styles) groups.push(group as Map<String, Map<String, Map<String, Any>>>)
    for (group in groups) {
        group.forEach { value: Map<String, Map<String, Any>>, className: String ->
            val target = kotlin.jvm.internal.Ref.ObjectRef<Map<String, Map<String, Any>>?>()
            target.element = normalized.get(className) ?: Map<String, Map<String, Any>>().also { normalized.set(className, it) }
            value.forEach(NormalizeStyleSelectorAction(target))
        }
    }
    return normalized
}

fun isInternalKey(key: String): Boolean = key.startsWith("_") || key == "\$stable"

/** mergeProps of one source: class and style are joined, listeners collected, the rest overwritten. */
fun mergeProp(ret: Map<String, Any>, toMerge: Map<String, *>) {
    toMerge.forEach { entry ->
        val key = entry.key
        val value = entry.value
        if (key == "class") {
            val existing = ret.get("class")
            if (existing != value) ret.set("class", _nC(_uA(existing, value)))
        } else if (key == "style") {
            val merged = Map<String, Any?>()
            ret.get("style")?.let { _nS(it).forEach { v, k -> merged.set(k, v) } }
            if (value != null) _nS(value).forEach { v, k -> merged.set(k, v) }
            ret.set("style", merged)
        } else if (isOn(key)) {
            val existing = ret.get(key)
            if (value != null && existing != null && existing !== value) {
                val list = UTSArray<Any>()
                if (existing is UTSArray<*>) { for (item in existing) if (item != null) list.push(item) } else list.push(existing)
                list.push(value)
                ret.set(key, list)
            } else if (value != null) {
                ret.set(key, value)
            }
        } else if (key != "") {
            if (value != null) ret.set(key, value) else ret.delete(key)
        }
    }
}

// ---- slots ----

/** A slot or render function bound to the instance whose render it belongs to. */
open class ContextualRenderFn(open var fn: Any, open var ctx: ComponentInternalInstance?) : (Any?) -> Any? {
    open var _c: Boolean = true
    override fun invoke(arg: Any?): Any? {
        val prev = currentRenderingInstance
        currentRenderingInstance = ctx ?: prev
        try {
            return callFunction(fn, _uA(arg))
        } finally {
            currentRenderingInstance = prev
        }
    }
}

fun withCtx(fn: Any, ctx: ComponentInternalInstance? = currentRenderingInstance): ContextualRenderFn {
    if (fn is ContextualRenderFn) return fn
    return ContextualRenderFn(fn, ctx)
}

fun normalizeSlot(key: String, rawSlot: Any, ctx: Any?): ContextualRenderFn = SlotNormalizerFn().invoke(key, rawSlot, ctx)

fun normalizeSlotValue(value: Any): UTSArray<VNode> {
    if (value is UTSArray<*>) {
        return (value as UTSArray<Any>).map(SlotValueMapperFn())
    }
    return _uA(normalizeVNode(value))
}

/** The vnodes unless they render nothing but comments (or fragments of comments). */
fun ensureValidVNode(vnodes: VNodeArrayChildren): VNodeArrayChildren? {
    return if (vnodes.some { it != null && ValidVNodeFilter(it) }) vnodes else null
}

/** Renders slot name of slots with props as a keyed fragment, or fallback when the slot renders nothing. */
fun renderSlot(slots: Map<String, Any?>, name: String, props: Map<String, Any?> = Map(), fallback: (() -> UTSArray<Any?>)? = null): VNode {
    val slot = slots.get(name)
    var content: UTSArray<Any?>? = null
    if (slot != null) {
        val result = callFunction(slot, _uA(props))
        if (result != null) {
            content = ensureValidVNode(normalizeSlotValue(result) as VNodeArrayChildren)
        }
    }
    val children = content ?: fallback?.invoke() ?: UTSArray()
    val fragmentProps = Map<String, Any?>()
    fragmentProps.set("key", "_" + name)
    return createVNode(fragment, fragmentProps, children)
}

private fun initSlots(instance: ComponentInternalInstance, children: Any?) {
    instance.slots = Map()
    if (children is Map<*, *>) {
        ObjectSlotsNormalizerFn().invoke(children as Map<String, Any?>, instance.slots as Map<String, Any?>, instance)
    } else if (children != null) {
        VNodeSlotsFn().invoke(instance, children)
    }
}

// ---- render lists (v-for) ----

private fun <T> renderItems(items: List<T>, renderItem: (T, Number, Number, Any?) -> Any, keyOf: (T, Int) -> Any, cache: UTSArray<Any>?, index: Number?): UTSArray<Any> {
    val result = UTSArray<Any>()
    for (i in items.indices) {
        val cached = if (cache != null && index != null) (cache.getOrNull(index.toInt()) as UTSArray<Any?>?)?.getOrNull(i) else null
        result.push(renderItem(items[i], keyOf(items[i], i) as Number, i, cached))
    }
    if (cache != null && index != null) {
        while (cache.size <= index.toInt()) cache.push(UTSArray<Any?>())
        cache[index.toInt()] = result
    }
    return result
}

fun <T> renderArrayList(source: UTSArray<T>?, renderItem: (item: T, key: Number, index: Number, cached: Any?) -> Any, cache: UTSArray<Any>? = null, index: Number? = null): UTSArray<Any> {
    if (source == null) return UTSArray()
    val items = ArrayList<T>()
    for (item in source) items.add(item)
    return renderItems(items, renderItem, { _, i -> i }, cache, index)
}

fun renderStringList(source: String?, renderItem: (item: String, key: Number, index: Number, cached: Any?) -> Any, cache: UTSArray<Any>? = null, index: Number? = null): UTSArray<Any> {
    if (source == null) return UTSArray()
    return renderItems(source.map { it.toString() }, renderItem, { _, i -> i }, cache, index)
}

fun renderNumberList(source: Number?, renderItem: (item: Number, key: Number, index: Number, cached: Any?) -> Any, cache: UTSArray<Any>? = null, index: Number? = null): UTSArray<Any> {
    if (source == null) return UTSArray()
    return renderItems((1..source.toInt()).map { it as Number }, renderItem, { _, i -> i }, cache, index)
}

fun <K, V> renderMapList(source: Map<K, V>?, renderItem: (item: UTSArray<Any>, key: Number, index: Number, cached: Any?) -> Any, cache: UTSArray<Any>? = null, index: Number? = null): UTSArray<Any> {
    if (source == null) return UTSArray()
    val items = ArrayList<UTSArray<Any>>()
    source.forEach { v: V, k: K -> items.add(UTSArray<Any>(k as Any, v as Any)) }
    return renderItems(items, renderItem, { _, i -> i }, cache, index)
}

fun <T> renderSetList(source: Set<T>?, renderItem: (item: T, key: Number, index: Number, cached: Any?) -> Any, cache: UTSArray<Any>? = null, index: Number? = null): UTSArray<Any> {
    if (source == null) return UTSArray()
    val items = ArrayList<T>()
    for (item in source) items.add(item)
    return renderItems(items, renderItem, { _, i -> i }, cache, index)
}

/** v-for over an object: item is the value, key the field name. */
fun <T : IUTSObject> renderObjectList(source: T?, renderItem: (item: Any, key: String, index: Number, cached: Any?) -> Any, cache: UTSArray<Any>? = null, index: Number? = null): UTSArray<Any> {
    val result = UTSArray<Any>()
    if (source == null) return result
    val keys: List<String> = when (source) {
        is UTSJSONObject -> ArrayList(toRaw(source).toMap().keys)
        else -> source::class.java.declaredFields.map { it.name }.filter { !it.contains("$") }
    }
    for (i in keys.indices) {
        val value = source.get(keys[i]) ?: continue
        val cached = if (cache != null && index != null) (cache.getOrNull(index.toInt()) as UTSArray<Any?>?)?.getOrNull(i) else null
        result.push(renderItem(value, keys[i], i, cached))
    }
    return result
}

// ---- host operations on the document ----

private fun hostInsert(child: UniElement, parent: UniElement, anchor: UniElement?) {
    if (anchor != null) {
        parent.insertBefore(child, anchor)
    } else {
        parent.appendChild(child)
    }
}

private fun hostRemove(child: UniElement) {
    child.remove()
}

private fun hostSetElementText(el: UniElement, text: String) {
    el.setAttribute("value", text)
}

private fun hostParentNode(el: UniElement): UniElement? = el.parentNode as UniElement?

private fun hostNextSibling(el: UniElement): UniElement? = el.nextSibling

private fun createCommentElement(document: UniDocument, text: String): UniElement = document.createComment(text) as UniElement

// ---- style and class ----

val WEIGHT_IMPORTANT = 1000

private fun parentSelectorMatches(el: UniElement, selector: String): Boolean {
    val parts = selector.trim().split(Regex("[\\s>]+")).filter { it.isNotEmpty() }
    var node: UniElement? = hostParentNode(el)
    for (i in parts.indices.reversed()) {
        val name = parts[i].removePrefix(".")
        var found = false
        while (node != null) {
            val classes = try { node.classList } catch (e: Throwable) { null }
            node = hostParentNode(node)
            if (classes != null && classes.includes(name)) {
                found = true
                break
            }
        }
        if (!found) return false
    }
    return true
}

/** The declarations the element's classes select in the given component and app styles, by weight. */
private fun computeClassStyle(el: UniElement, classes: UTSArray<String>, instance: ComponentInternalInstance?): Map<String, Any?> {
    val result = Map<String, Any?>()
    if (classes.size == 0 || instance == null) return result
    val weights = Map<String, Int>()
    val groups = UTSArray<Pair<Map<String, Map<String, Map<String, Any?>>>, Int>>()
    val appStyles = try { instance.appContext.app?.type?.options?.styles } catch (e: UninitializedPropertyAccessException) { null }
    if (appStyles != null) groups.push(Pair(appStyles as Map<String, Map<String, Map<String, Any?>>>, 0))
    val styles = try { instance.styles } catch (e: UninitializedPropertyAccessException) { null }
    if (styles != null) groups.push(Pair(styles as Map<String, Map<String, Map<String, Any?>>>, 100))
    // a component's root also takes the classes its tag has in the parent's styles
    getExtraParentStyles(el)?.let { groups.push(Pair(it, 100)) }
    for ((group, base) in groups) {
        for (className in classes) {
            val rules = group.get(className) ?: continue
            rules.forEach { decls: Map<String, Any?>, selector: String ->
                if (selector.isEmpty() || parentSelectorMatches(el, selector)) {
                    val weight = base + 1 + selector.count { it == '.' }
                    (decls as Map<String, Any>).forEach(ClassNameStyleFn(weights, weight, result))
                }
            }
        }
    }
    return transitionLonghands(result)
}

/** The transition shorthand as its longhands, the only form the native transition reads. */
private fun transitionLonghands(style: Map<String, Any?>): Map<String, Any?> {
    val shorthand = style.get("transition") as? String ?: return style
    style.delete("transition")
    for (decl in TransitionTransform(createDecl("transition", shorthand, false, null, null))) style.set(decl.prop, decl.value)
    return style
}

/** Applies class style overlaid by inline style, sending only what changed ("" for what went away). */
private fun applyStyle(el: UniElement, classStyle: Map<String, Any?>, inlineStyle: Map<String, Any?>, previous: Map<String, Any?>) {
    val next = Map<String, Any?>()
    classStyle.forEach { v, k -> if (v != null) next.set(k, v) }
    inlineStyle.forEach { v, k -> if (v != null) next.set(k, v) }
    if (getExtraVShowHidden(el) == true) next.set("display", "none")
    val changes = Map<String, Any?>()
    previous.forEach { _, k -> if (!next.has(k)) changes.set(k, "") }
    next.forEach { v, k -> if (!isSame(previous.get(k), v)) changes.set(k, v!!) }
    if (changes.size > 0) {
        el.updateStyle(changes)
    }
}

private fun mergedStyle(el: UniElement): Map<String, Any?> {
    val merged = Map<String, Any?>()
    getExtraClassStyle(el)?.forEach { v, k -> merged.set(k, v) }
    getExtraStyle(el)?.forEach { v, k -> merged.set(k, v) }
    if (getExtraVShowHidden(el) == true) merged.set("display", "none")
    return merged
}

private fun patchClass(el: UniElement, next: Any?, instance: ComponentInternalInstance?) {
    val previous = mergedStyle(el)
    val classes = UTSArray<String>()
    if (next != null) {
        for (name in _nC(next).split(" ")) if (name.isNotEmpty()) classes.push(name)
    }
    el.classList = classes
    val classStyle = computeClassStyle(el, classes, instance)
    setExtraClassStyle(el, classStyle)
    applyStyle(el, classStyle, getExtraStyle(el) ?: Map(), previous)
}

private fun patchStyle(el: UniElement, next: Any?) {
    val previous = mergedStyle(el)
    val style = transitionLonghands(if (next == null) Map<String, Any?>() else Map<String, Any?>().also { m -> _nS(next).forEach { v, k -> m.set(k, v) } })
    setExtraStyle(el, style)
    applyStyle(el, getExtraClassStyle(el) ?: Map(), style, previous)
}

/** v-show: "none" while hidden, the element's own display again when shown. */
fun setDisplay(el: UniElement, value: Boolean) {
    val previous = mergedStyle(el)
    setExtraVShowHidden(el, !value)
    applyStyle(el, getExtraClassStyle(el) ?: Map(), getExtraStyle(el) ?: Map(), previous)
}

// ---- events ----

val modifierGuards: Map<String, Any?> = _uM("stop" to StopPropagationGuard, "prevent" to PreventDefaultGuard, "self" to SelfTargetGuard)

/** Several listeners of one event run one after another. */
fun patchStopImmediatePropagation(value: Any): Any {
    if (value is UTSArray<*>) {
        val handlers = value.slice()
        return { e: Any? ->
            for (handler in handlers) {
                if (handler != null) callFunction(handler, _uA(e))
            }
        }
    }
    return value
}

private fun patchEvent(el: UniElement, key: String, next: Any?, instance: ComponentInternalInstance?) {
    var invokers = getExtraVueEventInvokers<Map<String, Any>>(el)
    if (invokers == null) {
        invokers = Map()
        setExtraVueEventInvokers(el, invokers)
    }
    val name = key.substring(2).lowercase()
    val existing = invokers.get(key) as Invoker?
    if (next != null && existing != null) {
        existing.value = next
    } else if (next != null) {
        val invoker = Invoker(instance)
        invoker.value = next
        invokers.set(key, invoker)
        invokers.set("$key#wrapper", el.addEventListener(name, fun(e: UniEvent): Any? { return invoker.invoke(e) }))
    } else if (existing != null) {
        val wrapper = invokers.get("$key#wrapper")
        if (wrapper is io.dcloud.uts.UniCallbackWrapper) el.removeEventListener(name, wrapper)
        invokers.delete(key)
        invokers.delete("$key#wrapper")
    }
}

private fun patchProp(el: UniElement, key: String, prev: Any?, next: Any?, vnode: VNode, instance: ComponentInternalInstance?) {
    when {
        key == "class" -> patchClass(el, next, vnode.hostInstance ?: instance)
        key == "style" -> patchStyle(el, next)
        isOn(key) -> if (!key.startsWith("onVnode")) patchEvent(el, key, next, instance)
        isReservedProp(key) -> {}
        next == null -> el.removeAttribute(key)
        else -> el.setAnyAttribute(key, next)
    }
}

private fun patchProps(el: UniElement, vnode: VNode, oldProps: Map<String, Any>?, newProps: Map<String, Any>?, instance: ComponentInternalInstance?) {
    oldProps?.forEach { value: Any?, key ->
        if (newProps == null || !newProps.has(key)) patchProp(el, key, value, null, vnode, instance)
    }
    newProps?.forEach { value: Any?, key ->
        val prev = oldProps?.get(key)
        if (oldProps == null || !isSame(prev, value) || key == "class") patchProp(el, key, prev, value, vnode, instance)
    }
}

fun getModelAssigner(vnode: VNode): (Any) -> Unit = ModelAssignerFactory(vnode)

fun looseToNumber(a: Any?): Number {
    if (a is Number) return a
    return parseFloat(a?.toString())
}

// ---- refs ----

private fun setRef(rawRef: VNodeNormalizedRefAtom?, vnode: VNode?, unmounting: Boolean) {
    if (rawRef == null) return
    val owner = rawRef.i ?: return
    val value: Any? = if (unmounting || vnode == null) null else (vnode.component?.proxy ?: vnode.el)
    val r = rawRef.r
    if (owner.refs === EMPTY_OBJ) owner.refs = Map()
    when {
        isString(r) -> {
            val name = r as String
            if (rawRef.f) {
                var list = owner.refs.get(name) as UTSArray<Any>?
                if (list == null) {
                    list = UTSArray()
                    owner.refs.set(name, list)
                }
                if (value != null) list.push(value) else vnode?.let { v -> list.remove(v.component?.proxy ?: v.el) }
            } else if (value != null) {
                owner.refs.set(name, value)
            } else {
                owner.refs.delete(name)
            }
        }
        r is Ref<*> -> (r as Ref<Any?>).value = value
        isFunction(r) -> callWithErrorHandling(r!!, owner, ERROR_CODES_VNODE_HOOK, _uA(value, owner.refs))
    }
}

// ---- patch ----

/** Renders vnode into container (null unmounts what is there), then runs the post-render callbacks. */
fun render(document: UniDocument, vnode: VNode?, container: UniElement) {
    val prev = getExtraVNode<VNode>(container)
    if (vnode == null) {
        if (prev != null) unmount(document, prev, null, true)
    } else {
        patch(document, prev, vnode, container, null, null)
    }
    flushPostFlushCbs()
    setExtraVNode(container, vnode)
}

fun patch(document: UniDocument, oldVNode: VNode?, n2: VNode, container: UniElement, reassignedAnchor: UniElement?, parentComponent: ComponentInternalInstance?) {
    var n1 = oldVNode
    var anchor = reassignedAnchor
    if (n1 === n2) return
    if (n1 != null && !isSameVNodeType(n1, n2)) {
        anchor = getNextHostNode(n1)
        unmount(document, n1, parentComponent, true)
        n1 = null
    }
    val type = n2.type
    when {
        type === textVNodeType -> {
            if (n1 == null) {
                val el = document.createElement("text")
                hostSetElementText(el, n2.children as String)
                n2.el = el
                hostInsert(el, container, anchor)
            } else {
                n2.el = n1.el
                if (n1.children != n2.children) hostSetElementText(n2.el!!, n2.children as String)
            }
        }
        type === comment -> {
            if (n1 == null) {
                n2.el = createCommentElement(document, (n2.children as String?) ?: "")
                hostInsert(n2.el!!, container, anchor)
            } else {
                n2.el = n1.el
            }
        }
        type === fragment -> processFragment(document, n1, n2, container, anchor, parentComponent)
        (n2.shapeFlag and SHAPE_FLAGS_ELEMENT) != 0 -> {
            if (n1 == null) mountElement(document, n2, container, anchor, parentComponent) else patchElement(document, n1, n2, parentComponent)
        }
        (n2.shapeFlag and SHAPE_FLAGS_TELEPORT) != 0 -> processTeleport(document, n1, n2, container, anchor, parentComponent)
        (n2.shapeFlag and SHAPE_FLAGS_COMPONENT) != 0 -> processComponent(document, n1, n2, container, anchor, parentComponent)
        else -> if (__DEV__) warn("Invalid VNode type: " + type)
    }
    if (n2.ref != null) {
        if (n1?.ref != null && n1.ref!!.r != n2.ref!!.r) setRef(n1.ref, n1, true)
        setRef(n2.ref, n2, false)
    }
}

private fun normalizeChildrenAt(children: UTSArray<Any?>): UTSArray<VNode> {
    for (i in 0 until children.size) {
        val child = children[i]
        children[i] = if (child is VNode && child.el == null) child else normalizeVNode(child)
    }
    return children as UTSArray<VNode>
}

private fun mountChildren(document: UniDocument, children: UTSArray<Any?>, container: UniElement, anchor: UniElement?, parentComponent: ComponentInternalInstance?) {
    for (child in normalizeChildrenAt(children)) {
        patch(document, null, child, container, anchor, parentComponent)
    }
}

private fun mountElement(document: UniDocument, vnode: VNode, container: UniElement, anchor: UniElement?, parentComponent: ComponentInternalInstance?) {
    val el = document.createElement(vnode.type as String)
    vnode.el = el
    if (parentComponent?.subTree === vnode) parentComponent.parent?.let { setExtraParentStyles(el, it.styles as Map<String, Map<String, Map<String, Any?>>>) }
    hostInsert(el, container, anchor)
    invokeDirectiveHook(vnode, null, parentComponent, "created")
    patchProps(el, vnode, null, vnode.props, parentComponent)
    if ((vnode.shapeFlag and SHAPE_FLAGS_TEXT_CHILDREN) != 0) {
        hostSetElementText(el, vnode.children as String)
    } else if ((vnode.shapeFlag and SHAPE_FLAGS_ARRAY_CHILDREN) != 0) {
        mountChildren(document, vnode.children as UTSArray<Any?>, el, null, parentComponent)
    }
    invokeDirectiveHook(vnode, null, parentComponent, "beforeMount")
    if (vnode.dirs.size > 0) {
        queuePostRenderEffect(SchedulerJob({ invokeDirectiveHook(vnode, null, parentComponent, "mounted") }))
    }
}

private fun patchElement(document: UniDocument, n1: VNode, n2: VNode, parentComponent: ComponentInternalInstance?) {
    val el = n1.el!!
    n2.el = el
    invokeDirectiveHook(n2, n1, parentComponent, "beforeUpdate")
    patchChildren(document, n1, n2, el, null, parentComponent)
    patchProps(el, n2, n1.props, n2.props, parentComponent)
    if (n2.dirs.size > 0) {
        queuePostRenderEffect(SchedulerJob({ invokeDirectiveHook(n2, n1, parentComponent, "updated") }))
    }
}

private fun patchChildren(document: UniDocument, n1: VNode, n2: VNode, container: UniElement, anchor: UniElement?, parentComponent: ComponentInternalInstance?) {
    val c1 = n1.children
    val c2 = n2.children
    val prevFlag = n1.shapeFlag
    if ((n2.shapeFlag and SHAPE_FLAGS_TEXT_CHILDREN) != 0) {
        if ((prevFlag and SHAPE_FLAGS_ARRAY_CHILDREN) != 0) UnmountChildren(document, c1 as UTSArray<VNode>, parentComponent, true, 0)
        if (c1 != c2) hostSetElementText(container, c2 as String)
    } else if ((n2.shapeFlag and SHAPE_FLAGS_ARRAY_CHILDREN) != 0) {
        if ((prevFlag and SHAPE_FLAGS_ARRAY_CHILDREN) != 0) {
            patchKeyedChildren(document, c1 as UTSArray<VNode>, c2 as UTSArray<Any?>, container, anchor, parentComponent)
        } else {
            if ((prevFlag and SHAPE_FLAGS_TEXT_CHILDREN) != 0) hostSetElementText(container, "")
            mountChildren(document, c2 as UTSArray<Any?>, container, anchor, parentComponent)
        }
    } else {
        if ((prevFlag and SHAPE_FLAGS_ARRAY_CHILDREN) != 0) UnmountChildren(document, c1 as UTSArray<VNode>, parentComponent, true, 0)
        else if ((prevFlag and SHAPE_FLAGS_TEXT_CHILDREN) != 0) hostSetElementText(container, "")
    }
}

/** Longest increasing run of the old indexes (-1 = new); its positions need no move. */
private fun getSequence(arr: IntArray): HashSet<Int> {
    val p = IntArray(arr.size) { -1 }
    val result = ArrayList<Int>()
    for (i in arr.indices) {
        val v = arr[i]
        if (v < 0) continue
        if (result.isEmpty() || arr[result[result.size - 1]] < v) {
            p[i] = if (result.isEmpty()) -1 else result[result.size - 1]
            result.add(i)
            continue
        }
        var lo = 0
        var hi = result.size - 1
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            if (arr[result[mid]] < v) lo = mid + 1 else hi = mid
        }
        if (v < arr[result[lo]]) {
            p[i] = if (lo > 0) result[lo - 1] else -1
            result[lo] = i
        }
    }
    val stay = HashSet<Int>()
    var k = if (result.isEmpty()) -1 else result[result.size - 1]
    while (k >= 0) {
        stay.add(k)
        k = p[k]
    }
    return stay
}

/**
 * Matches new children to old ones by key (unkeyed ones by type, in order), patches the matches,
 * unmounts the rest, mounts the new ones and moves only what is outside the longest kept run.
 */
private fun patchKeyedChildren(document: UniDocument, c1: UTSArray<VNode>, rawC2: UTSArray<Any?>, container: UniElement, parentAnchor: UniElement?, parentComponent: ComponentInternalInstance?) {
    val c2 = normalizeChildrenAt(rawC2)
    val oldUsed = BooleanArray(c1.size)
    val keyToOld = HashMap<Any, Int>()
    for (j in 0 until c1.size) {
        val key = c1[j].key
        if (key != null) keyToOld[if (key is Number) key.toDouble() else key] = j
    }
    val newToOld = IntArray(c2.size) { -1 }
    var unkeyedStart = 0
    for (i in 0 until c2.size) {
        val nv = c2[i]
        var j = -1
        val key = nv.key
        if (key != null) {
            j = keyToOld[if (key is Number) key.toDouble() else key] ?: -1
        } else {
            for (k in unkeyedStart until c1.size) {
                if (!oldUsed[k] && c1[k].key == null && isSameVNodeType(c1[k], nv)) {
                    j = k
                    unkeyedStart = k + 1
                    break
                }
            }
        }
        if (j >= 0 && !oldUsed[j] && isSameVNodeType(c1[j], nv)) {
            oldUsed[j] = true
            newToOld[i] = j
        }
    }
    for (j in 0 until c1.size) {
        if (!oldUsed[j]) unmount(document, c1[j], parentComponent, true)
    }
    for (i in 0 until c2.size) {
        if (newToOld[i] >= 0) patch(document, c1[newToOld[i]], c2[i], container, null, parentComponent)
    }
    val stay = getSequence(newToOld)
    var anchor = parentAnchor
    for (i in c2.size - 1 downTo 0) {
        val nv = c2[i]
        if (newToOld[i] < 0) {
            patch(document, null, nv, container, anchor, parentComponent)
        } else if (!stay.contains(i)) {
            move(nv, container, anchor)
        }
        anchor = firstHostNode(nv) ?: anchor
    }
}

private fun firstHostNode(vnode: VNode): UniElement? {
    val component = vnode.component
    if (component != null && (vnode.shapeFlag and SHAPE_FLAGS_COMPONENT) != 0) return firstHostNode(component.subTree)
    return vnode.el
}

private fun getNextHostNode(vnode: VNode): UniElement? {
    val component = vnode.component
    if (component != null && (vnode.shapeFlag and SHAPE_FLAGS_COMPONENT) != 0) return getNextHostNode(component.subTree)
    val last = vnode.anchor ?: vnode.el ?: return null
    return hostNextSibling(last)
}

private fun move(vnode: VNode, container: UniElement, anchor: UniElement?) {
    val component = vnode.component
    if (component != null && (vnode.shapeFlag and SHAPE_FLAGS_COMPONENT) != 0) {
        move(component.subTree, container, anchor)
        return
    }
    if (vnode.type === fragment) {
        hostInsert(vnode.el!!, container, anchor)
        for (child in vnode.children as UTSArray<VNode>) move(child, container, anchor)
        hostInsert(vnode.anchor!!, container, anchor)
        return
    }
    if ((vnode.shapeFlag and SHAPE_FLAGS_TELEPORT) != 0) {
        hostInsert(vnode.el!!, container, anchor)
        if (IsTeleportDisabledCheck(vnode.props as Map<String, Any?>?)) {
            for (child in (vnode.children as UTSArray<VNode>?) ?: UTSArray()) move(child, container, anchor)
        }
        hostInsert(vnode.anchor!!, container, anchor)
        return
    }
    hostInsert(vnode.el!!, container, anchor)
}

private fun processFragment(document: UniDocument, n1: VNode?, n2: VNode, container: UniElement, anchor: UniElement?, parentComponent: ComponentInternalInstance?) {
    if ((n2.shapeFlag and SHAPE_FLAGS_ARRAY_CHILDREN) == 0) {
        n2.children = if (n2.children == null) UTSArray<Any?>() else _uA<Any?>(n2.children)
        n2.shapeFlag = n2.shapeFlag or SHAPE_FLAGS_ARRAY_CHILDREN
    }
    if (n1 == null) {
        val start = createCommentElement(document, "")
        val end = createCommentElement(document, "")
        n2.el = start
        n2.anchor = end
        hostInsert(start, container, anchor)
        hostInsert(end, container, anchor)
        mountChildren(document, n2.children as UTSArray<Any?>, container, end, parentComponent)
    } else {
        n2.el = n1.el
        n2.anchor = n1.anchor
        patchKeyedChildren(document, n1.children as UTSArray<VNode>, n2.children as UTSArray<Any?>, container, n2.anchor, parentComponent)
    }
}

// ---- teleport ----

val isTeleportDisabled: (Map<String, Any?>?) -> Boolean = IsTeleportDisabledCheck

/** The Teleport component a page renders: its children go under the element its "to" prop names. */
val Teleport: CreateVueComponent = CreateVueComponent(UniTeleport::class.java, TeleportOptionsFactory, TeleportInstanceFactory)

private fun processTeleport(document: UniDocument, n1: VNode?, n2: VNode, container: UniElement, anchor: UniElement?, parentComponent: ComponentInternalInstance?) {
    val props = n2.props as Map<String, Any?>?
    val disabled = IsTeleportDisabledCheck(props)
    val children = (n2.children as UTSArray<Any?>?) ?: UTSArray<Any?>().also { n2.children = it }
    if (n1 == null) {
        val placeholder = createCommentElement(document, "teleport start")
        val mainAnchor = createCommentElement(document, "teleport end")
        n2.el = placeholder
        n2.anchor = mainAnchor
        hostInsert(placeholder, container, anchor)
        hostInsert(mainAnchor, container, anchor)
        val target = ResolveTargetFn().invoke(document, props)
        n2.target = target
        if (target != null) {
            val targetAnchor = createCommentElement(document, "")
            n2.targetAnchor = targetAnchor
            hostInsert(targetAnchor, target, null)
        }
        if (disabled) {
            mountChildren(document, children, container, mainAnchor, parentComponent)
        } else if (target != null) {
            mountChildren(document, children, target, n2.targetAnchor, parentComponent)
        }
    } else {
        n2.el = n1.el
        n2.anchor = n1.anchor
        // a target that was removed (its anchor went with it) is dropped, as a missing one
        n2.target = n1.target?.takeIf { n1.targetAnchor?.parentNode === it }
        n2.targetAnchor = n1.targetAnchor?.takeIf { n2.target != null }
        val wasDisabled = IsTeleportDisabledCheck(n1.props as Map<String, Any?>?)
        // children in a target that was removed went with it: they are unmounted, and mounted again where they go next
        if (!wasDisabled && n1.target != null && n2.target == null) UnmountChildren(document, n1.children as UTSArray<VNode>, parentComponent, false, 0)
        // children mounted at home while disabled stay there when no target takes them
        val home = wasDisabled || (n1.target == null && (n1.children as UTSArray<VNode>).firstOrNull()?.el != null)
        val currentContainer = if (home) container else n2.target
        val currentAnchor = if (home) n1.anchor else n2.targetAnchor
        if (currentContainer != null) {
            patchKeyedChildren(document, n1.children as UTSArray<VNode>, children, currentContainer, currentAnchor, parentComponent)
        }
        // a "to" that changed, now or while disabled, is resolved again: the children and the target's anchor go to a new target
        val nextTarget = if (!disabled && (wasDisabled || props?.get("to") != n1.props?.get("to"))) ResolveTargetFn().invoke(document, props)?.takeIf { it !== n1.target } else null
        if (nextTarget != null) {
            n2.target = nextTarget
            n2.targetAnchor = n2.targetAnchor ?: createCommentElement(document, "")
            hostInsert(n2.targetAnchor!!, nextTarget, null)
        }
        if (disabled != wasDisabled || nextTarget != null) {
            val toContainer = if (disabled) container else n2.target
            val toAnchor = if (disabled) n2.anchor else n2.targetAnchor
            if (toContainer != null) {
                // children left unmounted for want of a target are mounted where they go now
                if (currentContainer == null) mountChildren(document, children, toContainer, toAnchor, parentComponent)
                else for (child in children as UTSArray<VNode>) move(child, toContainer, toAnchor)
            }
        }
    }
}

// ---- components ----

private fun processComponent(document: UniDocument, n1: VNode?, n2: VNode, container: UniElement, anchor: UniElement?, parentComponent: ComponentInternalInstance?) {
    if (n1 == null) {
        if ((n2.shapeFlag and COMPONENT_KEPT_ALIVE) != 0) {
            parentComponent?.`$activate`?.invoke(n2, container, anchor)
        } else {
            mountComponent(document, n2, container, anchor, parentComponent)
        }
    } else {
        val instance = n1.component!!
        n2.component = instance
        if (shouldUpdateComponent(n1, n2)) {
            instance.next = n2
            invalidateJob(instance.update)
            instance.update.invoke()
        } else {
            n2.el = n1.el
            instance.vnode = n2
        }
    }
}

private fun shouldUpdateComponent(n1: VNode, n2: VNode): Boolean {
    if (n1.children != null || n2.children != null || n1.dirs.size > 0 || n2.dirs.size > 0) return true
    val prev = n1.props
    val next = n2.props
    if (prev === next) return false
    if (prev == null || next == null) return true
    if (prev.size != next.size) return true
    var changed = false
    next.forEach { v: Any?, k -> if (!isSame(prev.get(k), v)) changed = true }
    return changed
}

private fun resolvePropValue(opt: Map<String, Any?>?, props: Map<String, Any?>, key: String, reassignedValue: Any?, isAbsent: Boolean): Any? {
    var value = reassignedValue
    if (opt == null) return value
    if (opt.has("default") && isAbsent) {
        val defaultValue = opt.get("default")
        value = if (isFunction(defaultValue) && opt.get("type") != "Function") callFunction(defaultValue!!, _uA(props)) else defaultValue
    }
    if (opt.get("shouldCast") == true) {
        if (isAbsent && !opt.has("default")) {
            value = false
        } else if (opt.get("shouldCastTrue") == true && (value == "" || value == hyphenate(key))) {
            value = true
        }
    }
    return value
}

private fun isEmitListener(emits: Map<String, Any?>, key: String): Boolean {
    if (!isOn(key)) return false
    val name = key.substring(2).replace("Once", "")
    return emits.has(name) || emits.has(name.replaceFirstChar { it.lowercase() }) || emits.has(hyphenate(name))
}

/** Splits the raw props into declared props (with defaults and Boolean casting) and attrs; writes through the reactive props. */
private fun setFullProps(instance: ComponentInternalInstance, rawProps: Map<String, Any>?) {
    val options = instance.propsOptions
    val props = instance.props as Map<String, Any?>
    val attrs = Map<String, Any?>()
    val declared = Map<String, Any?>()
    rawProps?.forEach { value: Any?, key ->
        if (isReservedProp(key)) return@forEach
        val camelKey = camelize(key)
        if (options.has(camelKey)) {
            declared.set(camelKey, value)
        } else if (!isEmitListener(instance.emitsOptions, key)) {
            attrs.set(key, value)
        }
    }
    // every declared prop has its key, null when absent without a default, so property delegates find it
    options.forEach { opt: Map<String, Any?>, key: String ->
        val value = resolvePropValue(opt, declared, key, declared.get(key), !declared.has(key))
        if (!props.has(key) || !isSame(props.get(key), value)) props.set(key, value)
    }
    val attrsChanged = instance.attrs.size != attrs.size || attrs.any { (k, v) -> !isSame(instance.attrs.get(k), v) }
    instance.attrs = attrs
    if (attrsChanged && instance.isMounted) {
        trigger(instance, TRIGGER_OP_TYPES_SET, "\$attrs")
    }
}

private fun setupInstance(document: UniDocument, vnode: VNode, parentComponent: ComponentInternalInstance?): ComponentInternalInstance {
    val type = vnode.type as CreateVueComponent
    val instance = ComponentInternalInstance()
    instance.uid = nextUid()
    instance.type = type
    instance.vnode = vnode
    vnode.component = instance
    instance.parent = parentComponent
    instance.root = parentComponent?.root ?: instance
    val appContext = vnode.appContext ?: parentComponent?.appContext ?: createAppContext()
    instance.appContext = appContext
    vnode.appContext = appContext
    instance.document = document
    instance.renderer = vnode.renderer ?: parentComponent?.renderer
    instance.options = type.options
    instance.styles = type.options.styles as Map<String, Map<String, Map<String, Any>>>
    instance.provides = (parentComponent?.provides ?: appContext.provides) as Map<String, Any>
    instance.refs = Map()
    instance.props = shallowReactive(Map<String, Any?>())
    setFullProps(instance, vnode.props)
    initSlots(instance, vnode.children)
    return instance
}

/** Creates the instance, its public instance and setup, then renders it in an effect queued on changes. */
fun mountComponent(document: UniDocument, vnode: VNode, container: UniElement, anchor: UniElement?, parentComponent: ComponentInternalInstance?) {
    val instance = setupInstance(document, vnode, parentComponent)
    val prevInstance = currentInstance
    setCurrentInstance(instance)
    pauseTracking()
    try {
        val proxy = instance.type.createInstance(instance, instance.renderer ?: "component")
        instance.proxy = proxy
        proxy.`$initInstance`(instance.options)
        val setup = instance.options.setup
        if (setup != null) {
            val result = callWithErrorHandling(setup, instance, ERROR_CODES_SETUP_FUNCTION, _uA(proxy, SetupContext(instance)))
            if (isFunction(result)) {
                instance.render = { callFunction(result!!, _uA()) ?: _cC() }
            } else if (isMap(result)) {
                instance.setupState = result as Map<String, Any?>
            }
        }
    } finally {
        resetTracking()
        if (prevInstance != null) setCurrentInstance(prevInstance) else unsetCurrentInstance()
    }
    invokeLifecycle(instance, LIFECYCLE_HOOKS_CREATED)
    setupRenderEffect(document, instance, vnode, container, anchor)
}

/** Runs the instance's render with it as the rendering instance; attrs fall through to the root. */
fun renderComponentRoot(instance: ComponentInternalInstance): VNode {
    val prev = currentRenderingInstance
    currentRenderingInstance = instance
    var result: VNode
    try {
        val render = instance.render
        val raw = if (render != null) render() else instance.proxy?.`$render`()
        result = normalizeVNode(raw)
    } catch (err: Throwable) {
        handleError(err, instance, ERROR_CODES_RENDER_FUNCTION)
        result = _cC()
    } finally {
        currentRenderingInstance = prev
    }
    val attrs = instance.attrs
    if (instance.inheritAttrs && attrs.size > 0 && (result.shapeFlag and (SHAPE_FLAGS_ELEMENT or SHAPE_FLAGS_COMPONENT)) != 0) {
        result = cloneVNode(result, attrs)
    }
    return result
}

private fun updateComponentPreRender(instance: ComponentInternalInstance, nextVNode: VNode) {
    nextVNode.component = instance
    instance.vnode = nextVNode
    instance.next = null
    setFullProps(instance, nextVNode.props)
    initSlots(instance, nextVNode.children)
}

private fun setupRenderEffect(document: UniDocument, instance: ComponentInternalInstance, initialVNode: VNode, container: UniElement, anchor: UniElement?) {
    val componentUpdateFn: () -> Any = {
        if (!instance.isMounted) {
            invokeLifecycle(instance, LIFECYCLE_HOOKS_BEFORE_MOUNT)
            val subTree = renderComponentRoot(instance)
            instance.subTree = subTree
            patch(document, null, subTree, container, anchor, instance)
            initialVNode.el = subTree.el
            instance.isMounted = true
            instance.lifecycles.get(LIFECYCLE_HOOKS_MOUNTED)?.let { queuePostRenderEffect(it) }
        } else {
            var next = instance.next
            if (next != null) {
                next.el = instance.vnode.el
                updateComponentPreRender(instance, next)
            } else {
                next = instance.vnode
            }
            invokeLifecycle(instance, LIFECYCLE_HOOKS_BEFORE_UPDATE)
            val nextTree = renderComponentRoot(instance)
            val prevTree = instance.subTree
            instance.subTree = nextTree
            val prevEl = firstHostNode(prevTree)
            val parent = if (prevEl != null) hostParentNode(prevEl) else null
            patch(document, prevTree, nextTree, parent ?: container, getNextHostNode(prevTree), instance)
            next.el = nextTree.el
            instance.lifecycles.get(LIFECYCLE_HOOKS_UPDATED)?.let { queuePostRenderEffect(it) }
        }
        Unit
    }
    val effect = ReactiveEffect(componentUpdateFn, { queueJob(instance.update) }, instance.scope)
    instance.effect = effect
    val update = SchedulerJob({ if (effect.active) effect.run() }, instance.uid)
    update.ownerInstance = instance
    update.allowRecurse = true
    effect.allowRecurse = true
    instance.update = update
    update.invoke()
}

private fun unmountComponent(document: UniDocument, instance: ComponentInternalInstance, doRemove: Boolean) {
    invokeLifecycle(instance, LIFECYCLE_HOOKS_BEFORE_UNMOUNT)
    instance.scope.stop()
    if (instance.isMounted) {
        instance.update.active = false
        unmount(document, instance.subTree, instance, doRemove)
    }
    instance.lifecycles.get(LIFECYCLE_HOOKS_UNMOUNTED)?.let { queuePostRenderEffect(it) }
    queuePostRenderEffect(SchedulerJob({ instance.isUnmounted = true }))
}

/** Takes vnode out of the tree (doRemove removes its elements too), running unmount hooks. */
fun unmount(document: UniDocument, vnode: VNode, parentComponent: ComponentInternalInstance?, doRemove: Boolean = false) {
    setRef(vnode.ref, vnode, true)
    if ((vnode.shapeFlag and COMPONENT_SHOULD_KEEP_ALIVE) != 0) {
        parentComponent?.`$deactivate`?.invoke(vnode)
        return
    }
    if (vnode.dirs.size > 0) invokeDirectiveHook(vnode, null, parentComponent, "beforeUnmount")
    val component = vnode.component
    if (component != null && (vnode.shapeFlag and SHAPE_FLAGS_COMPONENT) != 0) {
        unmountComponent(document, component, doRemove)
        return
    }
    val children = vnode.children
    if ((vnode.shapeFlag and SHAPE_FLAGS_TELEPORT) != 0) {
        if (children is UTSArray<*>) UnmountChildren(document, children as UTSArray<VNode>, parentComponent, true, 0)
        vnode.targetAnchor?.let { hostRemove(it) }
    } else if (children is UTSArray<*> && (vnode.shapeFlag and SHAPE_FLAGS_ARRAY_CHILDREN) != 0) {
        UnmountChildren(document, children as UTSArray<VNode>, parentComponent, vnode.type === fragment, 0)
    }
    if (doRemove) {
        vnode.el?.let { hostRemove(it) }
        vnode.anchor?.let { hostRemove(it) }
    }
    if (vnode.dirs.size > 0) {
        queuePostRenderEffect(SchedulerJob({ invokeDirectiveHook(vnode, null, parentComponent, "unmounted") }))
    }
}

// ---- keep-alive ----

/** The KeepAlive component a page renders around switched children, to keep the state of the hidden ones. */
val KeepAlive: CreateVueComponent = CreateVueComponent(UniKeepAlive::class.java, KeepAliveOptionsFactory, KeepAliveInstanceFactory)

fun getInnerChild(vnode: VNode): VNode = vnode

fun resetShapeFlag(vnode: VNode) {
    vnode.shapeFlag = vnode.shapeFlag and (COMPONENT_SHOULD_KEEP_ALIVE or COMPONENT_KEPT_ALIVE).inv()
}

fun unmountKeepAliveSubTree(document: UniDocument, instance: ComponentInternalInstance, vnode: VNode) {
    resetShapeFlag(vnode)
    unmount(document, vnode, instance, true)
}

/** include/exclude of keep-alive: a comma list, a RegExp or an array of them. */
fun matches(pattern: Any?, name: String): Boolean {
    return when {
        pattern is UTSArray<*> -> pattern.any { matches(it, name) }
        isString(pattern) -> (pattern as String).split(",").any { it.trim() == name }
        isRegExp(pattern) -> (pattern as UTSRegExp).test(name)
        else -> false
    }
}

/**
 * Setup of keep-alive: renders its one default-slot component and, instead of unmounting it, moves
 * it to a detached container, to move it back when it is rendered again.
 */
fun keepAliveSetup(props: UniKeepAlive): Any? {
    val instance = props.`$`
    val document = instance.document
    val cache = Map<Any, VNode>()
    val keys = UTSArray<Any>()
    var pendingCacheKey: Any? = null
    val storageContainer = document.createElement("view")
    instance.`$activate` = { vnode, container, anchor ->
        val child = vnode.component!!
        move(vnode, container, anchor)
        patch(document, child.vnode, vnode, container, anchor, instance)
        queuePostRenderEffect(SchedulerJob(KeepAliveMountedHook(child, vnode)))
    }
    instance.`$deactivate` = { vnode ->
        move(vnode, storageContainer, null)
        queuePostRenderEffect(SchedulerJob(KeepAliveUnmountedHook(vnode.component!!, vnode)))
    }
    fun pruneCacheEntry(key: Any) {
        val cached = cache.get(key)
        if (cached != null && (!instance.isMounted || cached.type !== getInnerChild(instance.subTree).type)) {
            unmountKeepAliveSubTree(document, instance, cached)
        } else if (cached != null) {
            resetShapeFlag(getInnerChild(instance.subTree))
        }
        cache.delete(key)
        keys.remove(key)
    }
    val cacheSubtree = {
        val key = pendingCacheKey
        if (key != null) cache.set(key, getInnerChild(instance.subTree))
    }
    injectHook(LIFECYCLE_HOOKS_MOUNTED, cacheSubtree, instance)
    injectHook(LIFECYCLE_HOOKS_UPDATED, cacheSubtree, instance)
    injectHook(LIFECYCLE_HOOKS_BEFORE_UNMOUNT, { cache.forEach(KeepAliveCacheCheck(instance, document)) }, instance)
    return {
        pendingCacheKey = null
        val slot = instance.slots.get("default")
        val children = if (slot != null) callFunction(slot, _uA(null))?.let { normalizeSlotValue(it) } else null
        if (children == null || children.size == 0) {
            null
        } else if (children.size > 1) {
            if (__DEV__) warn("KeepAlive should contain exactly one component child.")
            children
        } else {
            val vnode = children[0]
            val name = getComponentName(vnode.type)
            val include = props.include
            val exclude = props.exclude
            if ((vnode.shapeFlag and SHAPE_FLAGS_STATEFUL_COMPONENT) == 0 ||
                (include != null && (name == null || !matches(include, name))) ||
                (exclude != null && name != null && matches(exclude, name))) {
                vnode
            } else {
                val key = vnode.key ?: vnode.type
                val cached = cache.get(key)
                if (cached != null) {
                    vnode.el = cached.el
                    vnode.component = cached.component
                    vnode.shapeFlag = vnode.shapeFlag or COMPONENT_KEPT_ALIVE
                    keys.remove(key)
                    keys.push(key)
                } else {
                    keys.push(key)
                    val max = props.max?.toString()?.toDoubleOrNull()?.toInt()
                    if (max != null && keys.size > max) pruneCacheEntry(keys[0])
                }
                vnode.shapeFlag = vnode.shapeFlag or COMPONENT_SHOULD_KEEP_ALIVE
                pendingCacheKey = key
                vnode
            }
        }
    }
}

// ---- queries of the public instance ----

private fun matchesSelector(el: UniElement, selector: String): Boolean {
    val s = selector.trim()
    return when {
        s.startsWith(".") -> try { el.classList.includes(s.substring(1)) } catch (e: Throwable) { false }
        s.startsWith("#") -> el.getAttribute("id") == s.substring(1)
        else -> el.tagName.equals(s, ignoreCase = true) || el.nodeName.equals(s, ignoreCase = true)
    }
}

/** Collects el and its descendants matching a simple selector (.class, #id or tag); stops at the first unless all. */
fun getValidNodes(el: UniElement, selector: String, result: UTSArray<UniElement>, all: Boolean = false) {
    if (!all && result.size > 0) return
    if (matchesSelector(el, selector)) {
        result.push(el)
        if (!all) return
    }
    for (child in el.childNodes) {
        getValidNodes(child, selector, result, all)
        if (!all && result.size > 0) return
    }
}

/** Resets the framework's global state when the app exits. */
fun clearVueRuntimeCore() {
    clearScheduler()
    currentInstance = null
    currentRenderingInstance = null
    activeEffect = null
    activeEffectScope = null
    shouldTrack = true
    effectTrackDepth = 0
    trackOpBit = 1
}
