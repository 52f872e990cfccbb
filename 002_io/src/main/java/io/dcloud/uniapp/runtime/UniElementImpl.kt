/*
 * Implements a page element that is both a DOM-style node and a flex layout node. Style and
 * attribute changes go through the style-transition filter and `StyleApplier`. The results go to
 * `pageNode.domManager` once the component has rendered; until then they are parked in
 * `componentStyle` and `componentAttrs`. Listeners are kept per event type and run on the DOM
 * thread, bubbling through parents. Tree edits go through the dom manager. Bounding-rect requests
 * wait in queues until `updateDomRect` supplies a rect. `markUpdated` raises an update flag that
 * climbs to ancestors until layout code clears it with `markUpdateSeen`.
 */
package io.dcloud.uniapp.runtime

import android.app.Activity
import android.view.View
import io.dcloud.transition.ElementAnimation
import io.dcloud.transition.ElementAnimation2
import io.dcloud.transition.FullscreenManager
import io.dcloud.transition.MarkerInterface
import io.dcloud.animation.StyleApplier
import io.dcloud.animation.UniDomManager
import io.dcloud.transition.StyleTransition
import io.dcloud.animation.camelizeKeys
import io.dcloud.animation.toCamelCase
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.dom.flexbox.CSSBoxSizing
import io.dcloud.uniapp.dom.flexbox.FlexNode
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle
import io.dcloud.uniapp.dom.flexbox.FlexPositionType
import io.dcloud.uniapp.dom.node.BodyNode
import io.dcloud.uniapp.dom.node.NodeData
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.dom.node.PropsNode
import io.dcloud.uniapp.dom.node.canvas.DrawableCanvas
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.ui.component.BasicComponent
import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uniapp.util.AppTimeTrace
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.UniCallbackWrapper
import io.dcloud.uts.substring
import io.dcloud.uts.toUpperCase
import io.dcloud.uts.utsMapOf
import java.util.Locale

/**
 * Setup order matters here. The init block below copies the node data's camel-cased style and
 * attrs, then calls `__initCustomElement`. That call runs before the properties declared after the
 * block (`component`, `eventListeners`, `classList`, `resizeObserver` and the rest) are
 * initialized, and before any subclass fields exist. An override must therefore not touch them.
 */
open class UniElementImpl(data: INodeData, pageNode: PageNode,levelType :FlexNode.Level = FlexNode.Level.DEFALUT) : PropsNode(pageNode,levelType), IUniNativeElement {

    var nodeTypeName:String = ""

    /**
     * Read once from the app config. Dispatch uses it so that listeners may run inline on the UI
     * thread as well as on the DOM thread.
     */
    val singleThread = pageNode.page.app.appConfig.singleThread

    var nodeType = "node"

    /**
     * Filled by `StyleApplier` in `initProps`, in `notifyNodeData`, and in `setStyleMap` when the
     * component has not finished rendering, so the pending style props wait here.
     */
    val componentStyle:Map<String, Any?> = utsMapOf()
    val componentAttrs:Map<String, Any?> = utsMapOf()
    /**
     * Handed unchanged to every `StyleApplier` style call made in this class, alongside the target
     * map.
     */
    val lockStyle:Map<String, Any?> = utsMapOf()
    internal val lockAttrs: Map<String, Any?> = utsMapOf()
    var nodeMeasured: Boolean = false
    var isJustLayout = false
    var isVirtualNode = false
    override var isInitProps = false
    var lastLayoutWidth: Float = 0f
    var lastLayoutHeight: Float = 0f

    /**
     * Starts true, so a new node reports updates until `markUpdateSeen` clears it; `markUpdated`
     * only climbs to the parent on a false-to-true change.
     */
    private var nodeUpdated: Boolean = true
    /**
     * Set by `markUpdateNewLayout` and cleared by `markLayoutSeen`. While set, `hasNewLayout` is
     * true whatever the layout node itself reports.
     */
    private var nodeUpdateLayout: Boolean = false
    /**
     * Taken from the node data. `getNodeId` and `get__id` both return it, and `set__id` can
     * replace it later.
     */
    internal var __id:String = data.id
    private var ext: Map<String, Any> = utsMapOf()
    private val isRecycler: Boolean = true
    private var isRendererAppendParnet = false
    internal var style:CSSStyleDeclaration = CSSStyleDeclaration(this)
    internal var attributes = utsMapOf<String, Any?>()
    /**
     * Keyed by the part of a `data-` attribute name after the prefix, lowercased; only
     * `setAnyAttribute` and `removeAttribute` change it.
     */
    private val dataset:Map<String, Any> = utsMapOf()

    init {
        // Keys are camel-cased before storing, so later lookups such as `getAnyAttribute` and
        // `hasAttribute` must camel-case too.
        style.putAll(data.style.camelizeKeys())
        attributes.putAll(data.attrs.camelizeKeys())
        __initCustomElement()
    }

    internal var component: IComponent? = null
    val domRect: DOMRect = DOMRect()

    /**
     * False until the first `updateDomRect`; while false, async rect requests are queued instead
     * of answered. `destroy` sets it back to false.
     */
    private var hasUpdateDomRect: Boolean = false
    private var mLazy:Boolean = false
    private var classList: UTSArray<String> = UTSArray()
    /**
     * Event type to its wrappers in registration order. A type key is removed when its last
     * wrapper goes, so the key set doubles as the list of native events wanted.
     */
    private val eventListeners = mutableMapOf<String, MutableList<UniCallbackWrapper>>()
    private val resizeObserver: UTSArray<UniResizeObserver> = UTSArray()
    var destroy = false
    private var uniTransition: StyleTransition? = null

    /**
     * Same list object as `mChildren`, seen as elements; `getChildren` and `getChildNodes` return
     * the same list.
     */
    private val children = mChildren as UTSArray<UniElement>

    private var clientLeft: Float? = null
    private var clientTop: Float? = null
    private var clientWidth: Float? = null
    private var clientHeight: Float? = null
    private var innerHTML: String? = null
    /**
     * Option callbacks and promise resolvers waiting for the first rect;
     * `invokeGetClientRectOption` answers and empties both.
     */
    private val getClientRectOptionsArray = ArrayList<GetBoundingClientRectAsyncOptions>()
    private val getClientRectResolve = ArrayList<((rect: DOMRect) -> Unit)>()
    var canvas: DrawableCanvas? = null
        private set
    var fullscreen: FullscreenManager? = null

    /**
     * Only custom elements get the callback. The old value is read from `attributes`, so this must
     * run before the diff is written there; otherwise both values match. Missing or null values
     * reach the callback as empty strings.
     */
    internal fun attributeChanged(diffAttrs: Map<String, Any?>) {
        if (this is UniCustomElement) {
            diffAttrs.entries.forEach {
                val key = it.key
                val fromVal = UniUtil.getString(this@UniElementImpl.attributes.get(key),"") ?: ""
                val toValue = UniUtil.getString(it.value,"") ?: ""
                attributeChangedCallback(key, fromVal, toValue)
            }
        }

    }

    /**
     * Applies a style diff without writing it into the style declaration. The transition filter
     * goes first, then `StyleApplier` collects the props to apply in `needUpdateMap`. A rendered
     * component gets them at once through `updateStyles`. If the component is missing or not
     * rendered yet, they are merged into `componentStyle` to wait.
     */
    internal fun setStyleMap(style:Map<String, Any?>, styleUpdateReason: UniDomManager.VarState = UniDomManager.VarState.Defalut){
        if (style.isNotEmpty()) {
            val needUpdateMap = utsMapOf<String, Any?>()

            var existAnimationStyle = startTransitionAnimation(style)
            if(existAnimationStyle.isNotEmpty())
            {
                StyleApplier.updateStyle(this, existAnimationStyle, lockStyle, needUpdateMap, styleUpdateReason)
                if (needUpdateMap.isNotEmpty()) {
                    if (component!=null && component?.isRenderFinish == true) {
                        // Inside this branch the component has finished rendering, so the inner
                        // `if` always yields false. `hasUpdate` is then just whether the body has
                        // pending updates: with none, the last argument passed is true.
                        val hasUpdate = pageNode.bodyNode.hasUpdates() || if (component != null) {
                            !component!!.isRenderFinish
                        } else {
                            true
                        }
                        pageNode.domManager.updateStyles(pageNode.pageId,this, needUpdateMap, !hasUpdate)
                    } else {
                        componentStyle.putAll(needUpdateMap)
                    }
                }
            }

        }
    }

    /**
     * Depth-first, pre-order walk that skips the root element itself. In single mode a match stops
     * the descent into that match's own subtree, but later siblings are still visited and may be
     * pushed too. `querySelector` reads only index 0, the first match in document order.
     */
    private fun getSelectorNodes(
        node: UniElement,
        selector:String,
        selectorNodes: UTSArray<UniElement>,
        isAll:Boolean = false){
        if(node!= this && checkSelectorNode(node,selector)){
            selectorNodes.push(node)
            if (!isAll){
                return
            }
        }
        for (i in node.childNodes.indices){
            getSelectorNodes(node.childNodes[i],selector,selectorNodes,isAll)
        }
    }

    /**
     * Only three plain forms are understood, with no combinators. ".btn" checks for "btn" in the
     * class list and "#main" compares the id attribute. Anything else compares tag names
     * case-insensitively, so "view" matches a "VIEW" tag.
     */
    private fun checkSelectorNode(target: UniElement, selector: String): Boolean {
        if(selector.startsWith(".")){
            return target.classList.includes(selector.substring(1))
        }else if(selector.startsWith("#")){
            return target.getAttribute("id") == selector.substring(1)
        }else{
            return target.tagName.toUpperCase() == selector.toUpperCase()
        }
    }

    /**
     * Hook for subclasses, called from the init block; see the note on the class about which
     * fields exist by then.
     */
    open fun __initCustomElement(){}

    /**
     * Rebuilds the transition from the whole current style map, replacing any transition created
     * earlier by `startTransitionAnimation`.
     */
    private fun parseAnimation() {
        uniTransition = StyleTransition.create(getStyle().getStyleMap(), this)
    }

    /**
     * Returns the map that should be applied. With an existing transition, the styles are copied
     * and passed to `applyStyleConfig`. When the copy contains a transition property, the
     * transition is started on it and the copy is returned; otherwise the original styles are
     * returned. Without a transition, one is created from these styles, handed to the component,
     * and the styles pass through unchanged.
     */
    private fun startTransitionAnimation(styles: Map<String, Any?>): Map<String, Any?> {
        val uniTransition = uniTransition
        if (uniTransition != null) {
            val map: Map<String, Any?> = utsMapOf<String, Any?>()
            map.putAll(styles)
            uniTransition.applyStyleConfig(map)

            // Without a component there is nothing to animate, so the styles are applied directly,
            // though the config above has already been updated.
            if (component == null) {
                return styles
            }

            // The component's transition is set only once, so a component that already holds one
            // keeps it.
            if (component is BasicComponent<*>) {
                if ((component as BasicComponent<*>).mUniTransition == null) {
                    (component as BasicComponent<*>).mUniTransition = this.uniTransition
                }
            }
            if (uniTransition.containsTransitionProperty(map)) {
                uniTransition.startTransition(map)
                return map
            }
        } else {
            this.uniTransition = StyleTransition.create(styles, this)
            if (component is BasicComponent<*>) {
                (component as BasicComponent<*>).mUniTransition = this.uniTransition
            }
        }
        return styles
    }

    /**
     * Copies into the existing `domRect` instead of replacing it, keeping the same object for
     * readers, then flushes every queued rect request with the new values.
     */
    fun updateDomRect(rect: DOMRect) {
        domRect.x = rect.x
        domRect.y = rect.y
        domRect.width = rect.width
        domRect.height = rect.height
        hasUpdateDomRect = true
        invokeGetClientRectOption()
    }

    /**
     * The base getter builds a new map on every read. `initProps` and `resetHoverStyle` can
     * therefore fill the result without changing what later reads return.
     */
    open val defaultStyle: Map<String, Any?>
        get() = utsMapOf()

    /**
     * Declared styles are laid over the defaults (declared values win), camel-cased, and resolved
     * into `componentStyle`; attributes go into `componentAttrs`. The transition is rebuilt last,
     * from the declared styles. `notifyNodeData` calls this again for a full refresh.
     */
    fun initProps() {
        isInitProps = true
        val defaultStyle = defaultStyle
        defaultStyle.putAll(getStyle().getStyleMap())
        StyleApplier.updateStyle(this, defaultStyle.camelizeKeys(), lockStyle, componentStyle)
        StyleApplier.updateAttr(this, attributes, lockAttrs, componentAttrs)
        parseAnimation()
    }

    fun setComponent(component: IComponent?) {
        this.component = component
    }

    override fun getComponent(): IComponent? {
        return component
    }

    override fun getLazy(): Boolean {
        return mLazy;
    }

    /**
     * The flag is pushed down to every descendant, so a whole subtree is always switched together.
     */
    override fun setLazy(value: Boolean) {
        mLazy = value
        for ( i in 0 until getChildCount()){
            getChildNodeAt(i)?.setLazy(value)
        }
    }

    override fun getPageId(): String {
        return pageNode.pageId
    }

    override fun getNodeId(): String {
        return __id
    }

    override fun get__id(): String {
        return __id
    }

    override fun set__id(s: String) {
        __id = s
    }

    override fun getExt(): Map<String, Any> {
        return ext
    }

    open fun setExt(ext: Map<String, Any>) {
        this.ext = ext
    }

    override fun getUniPage(): UniPage {
        // Throws if the page has no `uniPage` yet; `getPage` below returns null instead.
        return pageNode.page.uniPage!!
    }

    override fun isRecycler(): Boolean {
        return isRecycler
    }

    /**
     * 返回当前此Element是否直接向父级的Component中直接添加View
     */
    override fun isRendererAppendParnet(): Boolean {
        return isRendererAppendParnet
    }

    /**
     * 设置当前Element是否需要向父级的Component中直接添加View
     */
    override fun setRendererAppendParnet(isRendererAppendParnet: Boolean){
        this.isRendererAppendParnet = isRendererAppendParnet
    }

    override fun getParentNode(): UniElementImpl? {
        return mParent as? UniElementImpl
    }

    override fun getParentElement(): UniElement? {
        return mParent as? UniElement
    }

    /**
     * Returns null when there is no parent, or when this is the first child or is not found (index
     * 0 or -1).
     */
    override fun getPreviousSibling(): UniElement? {
        mParent?.run {
            val childIndex = indexOf(this@UniElementImpl)
            return if(childIndex <=0){
                null
            }else{
                getChildAt(childIndex-1) as? UniElement
            }
        }
        return null
    }

    /**
     * Returns null when there is no parent, or when this is the last child or is not found.
     */
    override fun getNextSibling(): UniElement? {
        getParent()?.run {
            val childIndex = indexOf(this@UniElementImpl)
            return if(childIndex >=0 && childIndex +1 < getChildCount()){
                getChildNodeAt(childIndex + 1) as? UniElement
            }else{
                null
            }
        }
        return null
    }

    final override fun getStyle(): CSSStyleDeclaration {
        return style
    }

    fun setStyle(style: CSSStyleDeclaration) {
        this.style = style
    }

    final override fun getAttributes(): Map<String, Any?> {
        return attributes
    }

    fun setAttributes(attributes: Map<String, Any?>) {
        this.attributes = attributes
    }

    override fun getDataset(): Map<String, Any> {
        return dataset
    }

    override fun updateAttrs(attrs: Map<String, Any?>) {
        // Empty diffs and destroyed elements are ignored before anything is counted.
        if (attrs.isEmpty()||destroy) return
            pageNode.runUpdateAttrsCount+=1
        // The work itself is done by `UpdateAttrsAction`; its running time is added to the page's
        // attribute-update totals.
        val duration = AppTimeTrace.recordTimeMethod(UpdateAttrsAction(attrs,this@UniElementImpl))
        pageNode.runUpdateAttrsTotalTime+=duration
    }

    /**
     * Goes straight to `setStyleMap`: the values are not stored in the style declaration, are not
     * counted, and skip the fullscreen filtering that `updateStyle` does.
     */
    fun updateDefaultStyle(style: Map<String, Any?>) {
        if (style.isEmpty()||destroy) return
            setStyleMap(style)
    }

    /**
     * Example of the fullscreen path: given {width: "100px", color: "red"}, width is moved to the
     * saved style and only color is stored and applied.
     */
    override fun updateStyle(map: Map<String, Any?>) {
        if (map.isEmpty()||destroy) return
            pageNode.runUpdateStyleCount+=1
        val duration = AppTimeTrace.recordTimeMethod({
            //是否加载的全屏模式,如果全屏模式需要单独处理对应style的更改 otherwise直接应用
            if(fullscreen?.isFullscreen == true){
                // Keys are copied first because matching entries are deleted from map inside the
                // loop. In fullscreen, box and geometry keys are stored in the saved style under
                // their own name and are not applied.
                val keys = map.keys.toList()
                for(key in keys){
                    // Matching is case-insensitive, so "marginTop", "paddingLeft" and
                    // "transitionDuration" are all caught by the prefix checks.
                    val oriKey = key!!.lowercase(Locale.ENGLISH)
                    if(oriKey.startsWith("margin") || oriKey.startsWith("padding")
                        || oriKey == "width" || oriKey == "height"
                        || oriKey == "left" || oriKey == "top"
                        || oriKey == "right" || oriKey == "bottom"
                        || oriKey.startsWith("transform") || oriKey.startsWith("transition")){
                        fullscreen!!.savedStyle.put(key,map.get(key))
                        map.delete(key)
                    }
                }
            }
            // The declaration is updated before applying, so `getStyleMap` already shows the new
            // values even when the component is not rendered yet.
            style.putAll(map)
            setStyleMap(map)

        })
        pageNode.runUpdateStyleTotalTime+=duration
    }

    override fun getStyleMap(): Map<String, Any?> {
        return this.getStyle().getStyleMap()
    }

    override fun getAttributeMap(): Map<String, Any?> {
        return attributes
    }

    /**
     * Routes a style prop to the layout node's `updateProps` and returns its answer; subclasses
     * override this to handle their own keys.
     */
    open fun setStyleProp(key: String, value: Any?, componentProps: MutableMap<String, Any?>?): Boolean {
        return updateProps(key, value, componentProps)
    }

    /**
     * The base class handles no attribute keys and reports false; subclasses override this.
     */
    open fun setAttrProp(key: String, value: Any?, componentProps: MutableMap<String, Any?>?): Boolean {
        return false
    }

    /**
     * Every call appends a new wrapper, so adding the same callback twice makes it run twice. The
     * native event is registered only for the first listener of a type, and only when the
     * component already has a host view. The returned wrapper is what `removeEventListener(type,
     * wrapper)` expects.
     */
    override fun <T : UniEvent, R> addEventListener(type: String, callback: (T) -> R): UniCallbackWrapper {
        var arrs: MutableList<UniCallbackWrapper>? = null
        var isAdd = false
        if(!eventListeners.containsKey(type)){
            eventListeners.put(type,ArrayList())
            isAdd = true
        }
        arrs = eventListeners[type]
        val wrapper = UniCallbackWrapper(callback)
        arrs?.add(wrapper)
        if(isAdd && component != null && component!!.hasHostView() ){
            pageNode.domManager.addEvent(this, type)
            this.markUpdated()
        }
        return wrapper
    }

    /**
     * Same registration steps as `addEventListener`, with the type fixed to "click".
     */
    override fun addClickEventListener(listener: (UniPointerEvent) -> Unit): UniCallbackWrapper {
        var arrs: MutableList<UniCallbackWrapper>? = null
        var isAdd = false
        val type = "click"
        if(!eventListeners.containsKey(type)){
            eventListeners.put(type,ArrayList())
            isAdd = true
        }
        arrs = eventListeners[type]
        val wrapper = UniCallbackWrapper(listener)
        arrs?.add(wrapper)
        if(isAdd && component != null && component!!.hasHostView() ){
            pageNode.domManager.addEvent(this, type)
            this.markUpdated()
        }
        return wrapper
    }

    /**
     * Same registration steps as `addEventListener`, for a caller-chosen touch event type.
     */
    override fun addTouchEventListener(type: String, listener: (UniTouchEvent) -> Unit): UniCallbackWrapper {
        var arrs: MutableList<UniCallbackWrapper>? = null
        var isAdd = false
        if(!eventListeners.containsKey(type)){
            eventListeners.put(type,ArrayList())
            isAdd = true
        }
        arrs = eventListeners[type]
        val wrapper = UniCallbackWrapper(listener)
        arrs?.add(wrapper)
        if(isAdd && component != null && component!!.hasHostView() ){
            pageNode.domManager.addEvent(this, type)
            this.markUpdated()
        }
        return wrapper
    }

    fun getUniCallbackWrapper(type: String): UniCallbackWrapper? {
        // First wrapper registered for the type, or null when the type has no listeners.
        return eventListeners.get(type)?.get(0)
    }

    /**
     * Drops every listener of the type at once and tells the component to stop delivering that
     * event.
     */
    override fun removeEventListener(type: String) {
        eventListeners.remove(type)
        component?.removeEvent(type)
    }

    /**
     * Each wrapper's stored function is compared to `listener` by equality, so the same function
     * object must be passed. When several wrappers hold it, only the last one found is removed per
     * call. Emptying the list removes the whole type, including the component's native event.
     */
    override fun <T : UniEvent, R> removeEventListener(type: String, listener: (T) -> R) {
        var arrs: MutableList<UniCallbackWrapper>?
        arrs = this.eventListeners[type]
        if(arrs != null){
            var removedWrapper:UniCallbackWrapper? = null
            for (w in arrs) {
                if(w.holderFun ==  listener){
                    removedWrapper = w
                }
            }
            if(removedWrapper != null){
                arrs?.remove(removedWrapper)
            }
            if(arrs?.size == 0){
                removeEventListener(type)
            }
        }
    }

    /**
     * Removes one exact wrapper; when it was the last for the type, the type is dropped as in
     * `removeEventListener(type)`.
     */
    override fun removeEventListener(type: String, callbackWrapper: UniCallbackWrapper) {
        var arrs: MutableList<UniCallbackWrapper>?
        arrs = this.eventListeners[type]
        if(arrs != null){
            arrs?.remove(callbackWrapper)
            if(arrs?.size == 0){
                removeEventListener(type)
            }
        }
    }

    override fun getEvents(): MutableSet<String> {
        // A live view of the registered types; it changes as listeners are added or removed.
        return eventListeners.keys
    }

    /**
     * Climbs only when the flag goes from false to true, so propagation stops at the first
     * ancestor that is already flagged.
     */
    open fun markUpdated(){
        if (nodeUpdated != true) {
            nodeUpdated = true
            getParent()?.markUpdated()
        }
    }

    open fun hasUpdates(): Boolean {
        // True if this node was flagged, has a new layout from either source, or is dirty in
        // layout.
        return nodeUpdated || hasNewLayout() || isDirty || nodeUpdateLayout
    }

    /**
     * Clears only this node's flags, children are left as they are; layout flags are cleared only
     * when a new layout is present.
     */
    open fun markUpdateSeen() {
        nodeUpdated = false
        if (hasNewLayout()) {
            markLayoutSeen()
        }
    }

    open fun markUpdateNewLayout() {
        nodeUpdateLayout = true
    }

    override fun hasNewLayout(): Boolean = nodeUpdateLayout || super.hasNewLayout()

    override fun markLayoutSeen() {
        nodeUpdateLayout = false
        super.markLayoutSeen()
    }

    /**
     * The target and current target are filled in only when the caller left them empty. Because
     * `&&` binds tighter than `||`, delivery is inline when on the DOM thread, or on the UI thread
     * in single-thread mode. Otherwise it is posted to the DOM queue, and this returns before any
     * listener runs.
     */
    override fun dispatchEvent(type: String, `value`: UniEvent) {
        if(value.target == null){
            value.target = this
        }
        if(value.currentTarget == null){
            value.currentTarget = this
        }
        if(singleThread && UniSDKEngine.queueManager.isOnUIThread() || UniSDKEngine.queueManager.isOnDomThread()){
            dispatchEventWithBubble(type, value)
        }else{
            UniSDKEngine.queueManager.runOnDomQueue {
                dispatchEventWithBubble(type, value)
            }
        }
    }

    /**
     * Values that are not `UniEvent`s go only to this element's own listeners; nothing bubbles.
     * The same thread rule as above applies.
     */
    override fun dispatchEvent(type: String, value: Any?) {
        if (value is UniEvent) {
            dispatchEvent(type, value)
        } else {
            if(singleThread && UniSDKEngine.queueManager.isOnUIThread() || UniSDKEngine.queueManager.isOnDomThread()){
                eventListeners[type]?.forEach {
                    val wrapper = it as UniCallbackWrapper
                    wrapper.invoke(value)
                }
            }else{
                UniSDKEngine.queueManager.runOnDomQueue {
                    eventListeners[type]?.forEach {
                        val wrapper = it as UniCallbackWrapper
                        wrapper.invoke(value)
                    }
                }
            }
        }
    }

    override fun dispatchEvent(`value`: UniEvent) {
        dispatchEvent(value.type,value)
    }

    /**
     * Runs this element's listeners in order, then, if the event bubbles and was not stopped,
     * moves `currentTarget` to the parent and repeats there. `target` keeps the original element,
     * and the chain ends at an element with no parent node.
     */
    override fun dispatchEventWithBubble(type: String, `value`: UniEvent) {
        eventListeners.get(type)?.forEach {
            it.invoke(value)
        }
        if(value.bubbles && !value.isStopPropagation()){
            value.currentTarget =  this.parentNode
            this.parentNode?.dispatchEventWithBubble(type,value)
        }
    }

    override fun removeChild(aChild: UniElement) : UniElement?{
        return removeChild(aChild,false,null)
    }

    /**
     * The child must be a `UniElementImpl`, or the cast throws. When it is a child, it leaves the
     * layout tree, the dom manager removes its view (the callback is handed on), and a custom
     * element gets `disconnectedCallback`. When it is not a child, only the callback runs, at
     * once. Both paths mark this element updated and sync the page's tabs node.
     */
    override fun removeChild(child: UniElement, destroy: Boolean, callback: (()->Unit)?) : UniElement?{
        var item: UniElementImpl? = null
        val position = indexOf(child as UniElementImpl)
        child.setRendererAppendParnet(false)
        if (position >= 0) {
            item = removeChildAt(position) as UniElementImpl
            pageNode.domManager.removeChild(pageNode.pageId, child, this,destroy, callback)
            if (child is UniCustomElement) {
                child.disconnectedCallback()
            }
        }else{
            callback?.invoke()
        }
        markUpdated()
        syncTabsStateOnPage(child, removed = true)
        return item
    }

    /**
     * Appends at the end; returns null for a non-`UniElementImpl` or for a tag `checkChildrenTag`
     * rejects. A child already attached anywhere is detached first, and the index is read after
     * that. Moving a child within this same parent therefore counts one fewer child.
     */
    override fun insertBefore(newChild: UniElement): UniElement? {
        if(newChild !is UniElementImpl || !checkChildrenTag(newChild.getTypeName())){
            return null;
        }
        if (newChild.isConnected()) {
            newChild.getParentNode()?.removeChild(newChild)
        }
        val index = getChildCount()
        pageNode.domManager.insertChild(pageNode, newChild, this, index, null)
        if (newChild is UniCustomElement) {
            newChild.connectedCallback()
        }
        markUpdated()
        syncTabsStateOnPage(newChild, removed = false)
        return newChild
    }

    /**
     * Example: with children [a, b, c], inserting x before b uses index 1. A `refChild` that is
     * null or not a child of this element makes this an append.
     */
    override fun insertBefore(newChild: UniElement, refChild: UniElement?): UniElement? {
        if(newChild !is UniElementImpl || !checkChildrenTag(newChild.getTypeName())){
            return null;
        }
        if (newChild.isConnected()) {
            newChild.getParentNode()?.removeChild(newChild)
        }
        val oldNode  =  refChild as? UniElementImpl
        // The index is computed after the detach above, so moving b before c within [a, b, c]
        // first yields [a, c], then index 1, giving [a, b, c].
        val index = if(refChild!=null && childNodes.indexOf(refChild) != -1) indexOf(refChild as UniElementImpl)else getChildCount()
        pageNode.domManager.insertChild(pageNode, newChild, this, index, oldNode)
        if (newChild is UniCustomElement) {
            newChild.connectedCallback()
        }
        markUpdated()
        syncTabsStateOnPage(newChild, removed = false)
        return newChild
    }

    /**
     * Sets only this node's flag directly, without `markUpdated`, so ancestors are not flagged
     * from here.
     */
    open fun layoutBefore() {
        if (isDirty) {
            nodeUpdated = true;
        }
    }

    open fun layoutAfter() {
    }

    /**
     * The base element accepts any child tag; subclasses narrow this to reject children in both
     * `insertBefore` forms.
     */
    open fun checkChildrenTag(name:String):Boolean{
        return true
    }

    /**
     * With `isOnlyRPX`, only values containing "rpx" are resolved again. For style, only keys
     * listed in `nativeRenderStyleArray` count; for attributes, any key does. So fontSize "32rpx"
     * is applied again but width "32rpx" is not. Without the flag the full `initProps` runs.
     * Either way every descendant gets the same call.
     */
    fun notifyNodeData(isOnlyRPX: Boolean = false) {
        if (isOnlyRPX == true) {
            val newStylesMap = utsMapOf<String, Any?>()
            val styles = getStyle().getStyleMap()
            for(item in styles.entries){
                val key = item.key
                val value = item.value
                if (nativeRenderStyleArray.contains(key) && value is String && value.contains("rpx")) {
                    newStylesMap.put(key, value)
                }
            }
            val newAttrsMap = utsMapOf<String, Any?>()
            val attrs = getAttributes()
            for(item in attrs.entries){
                val key = item.key
                val value = item.value
                if(value is String && value.contains("rpx")){
                    newAttrsMap.put(key, value)
                }
            }
            StyleApplier.updateStyle(this, newStylesMap.camelizeKeys(), lockStyle, componentStyle)
            StyleApplier.updateAttr(this, newAttrsMap, lockAttrs, componentAttrs)
        } else {
            initProps()
        }
        getChildNodes().forEach {
            (it as UniElementImpl).notifyNodeData(isOnlyRPX)
        }
    }

    override fun getScrollHeight(): Float? {
        // A NaN layout height (not laid out yet) gives 0; otherwise the value is converted by
        // `value2dip`.
        val height = getLayoutHeight()
        return if (height.isNaN()) 0f else UniUtil.value2dip(height)
    }

    /**
     * The base element does not scroll: both offsets read as 0, and the setters, `scrollTo` and
     * `scrollBy` do nothing.
     */
    override fun getScrollLeft(): Number {
        return 0f
    }

    override fun setScrollLeft(number: Number) {

    }

    override fun getScrollTop(): Number {
        return 0f
    }

    override fun setScrollTop(number: Number) {

    }

    override fun getScrollWidth(): Float? {
        val width = getLayoutWidth()
        return if (width.isNaN()) 0f else UniUtil.value2dip(width)
    }

    override fun scrollTo(x: Number, y: Number) {

    }

    override fun scrollBy(x: Number, y: Number) {

    }

    override fun getAttribute(key: String): String?{
        val ret = getAnyAttribute(key)
        // Missing keys give null; non-string values come back through `toString`.
        return if(ret is String?) ret else ret?.toString()
    }

    override fun setAttribute(key: String, value: String){
        setAnyAttribute(key,value)
    }

    /**
     * The attribute map gets the camel-cased key, but the dataset gets the raw suffix lowercased:
     * "data-userName" is stored in the dataset as "username".
     */
    override fun setAnyAttribute(key: String, value: Any) {
        val attrs = utsMapOf<String, Any?>(key.toCamelCase() to value)
        updateAttrs(attrs)
        if (key.startsWith("data-", ignoreCase = true)) {
            getDataset().put(key.substring(5).lowercase(Locale.ROOT), value)
        }
    }

    override fun getAnyAttribute(key: String):Any?{
        return getAttributes().get(key.toCamelCase())
    }

    override fun removeAttribute(key: String){
        val attrs = utsMapOf<String, Any?>(key to null)
        updateAttrs(attrs)
        if (key.startsWith("data-", ignoreCase = true)) {
            getDataset().delete(key.substring(5).lowercase(Locale.ROOT))
        }
    }

    /**
     * Only writes the camel-cased keys into the map. Nothing goes through `StyleApplier`, no
     * counter moves, and destroyed elements are not rejected.
     */
    fun updateAttrsWithoutRender(attrs: Map<String, Any?>) {
        if (attrs.isEmpty()) return
        val normalizeAttrs = attrs.camelizeKeys()
        this.attributes.putAll(normalizeAttrs)
    }

    override fun cloneNode(): IUniNativeElement {
        // The clone is made by the document as createElement makes an element (its own id and its
        // component) and copies tag, style and attributes, but has no children or listeners.
        return pageNode.document.createElement(nodeTypeName, utsMapOf<String, Any?>("style" to style.getStyleMap(), "attrs" to attributes)) as IUniNativeElement
    }

    override val isDestroy: Boolean
        get() = destroy || super.isDestroy

    /**
     * Animations are cancelled before the layout node is torn down, then every per-element store
     * is emptied. Setting `destroy` makes later `updateAttrs`, `updateStyle` and
     * `updateDefaultStyle` calls no-ops.
     */
    open override fun destroy() {
        animates.forEach {
            it.cancel()
        }
        super.destroy()
        eventListeners?.clear()
        uniTransition?.cancelStyleAnimation()
        canvas?.destroy()
        resizeObserver.clear()
        getClientRectResolve.clear()
        getClientRectOptionsArray.clear()
        ext.clear()
        // 未经 removeChild 直接销毁时，断开与父节点的关联
        mParent = null
        destroy = true
        component = null
        hasUpdateDomRect = false
        fullscreen?.reset(this)
    }

    /**
     * Only animations made by `animate(keyframes: Any, ...)` that started are added, so `destroy`
     * can cancel them.
     */
    private val animates = ArrayList<ElementAnimation2>()
    /**
     * This overload returns an `ElementAnimation` bound to this element and does not record it in
     * `animates`.
     */
    fun animate(keyframes: List<Map<String, Any?>>, options: Any): MarkerInterface {
        return ElementAnimation(keyframes,options,this)
    }

    open fun onComponentViewCreated(hostView: View){

    }

    override fun registerResizeObserver(observer: UniResizeObserver) {
        // An observer is kept once, even if registered repeatedly.
        if (!resizeObserver.contains(observer)) {
            resizeObserver.add(observer)
        }
    }

    override fun unregisterResizeObserver(observer: UniResizeObserver) {
        resizeObserver.remove(observer)
    }

    /**
     * Calls each registered observer with this element, in registration order; the layout code
     * calls this from outside.
     */
    fun executeResizeObserver() {
        if (resizeObserver.isNotEmpty()) {
            resizeObserver.forEach {
                it.elementResize(this@UniElementImpl)
            }
        }
    }

    override fun isConnected(): Boolean {
        // "Connected" means having a layout parent; `setConnected` below stores nothing, so only
        // tree edits change the answer.
        return getParent() != null
    }

    override fun setConnected(isConnected: Boolean) {
    }

    override fun querySelectorAll(selector: String): UTSArray<UniElement>? {
        val selectorNodes: UTSArray<UniElement> = UTSArray()
        getSelectorNodes(this, selector, selectorNodes, true)
        // Returns null instead of an empty array when nothing matches.
        return if (selectorNodes.isNotEmpty()) selectorNodes else null
    }

    override fun querySelector(selector: String): UniElement? {
        val selectorNodes: UTSArray<UniElement> = UTSArray()
        getSelectorNodes(this, selector, selectorNodes, false)
        return if (selectorNodes.isNotEmpty()) selectorNodes[0] else null
    }

    override fun appendChild(aChild: UniElement) {
        // The result of `insertBefore` is dropped, so a rejected child is ignored without any
        // sign.
        insertBefore(aChild)
    }

    override fun blur() {

    }

    /**
     * The callback may run later on the UI queue with the host view, or right away with null when
     * no host view exists. Callers must handle both timings.
     */
    override fun getContainerView(function: (View?) -> Unit) {
        if (component != null && component?.hasHostView() == true) {
            UniSDKEngine.queueManager.runOnUIQueue {
                val hostView = component!!.getHostView()!!
                function(hostView)
            }
        } else {
            function(null)
        }

    }

    override fun <T : View> getAndroidView(): T? {
        return component?.getAndroidView() as? T?
    }

    override fun getAndroidActivity(): Activity? {
        return pageNode.page.pageActivity
    }

    override fun click() {
        // The listeners get a click as a tap gives them, at no position.
        dispatchEvent("click", UniPointerEvent("click", 0, 0, 0, 0, 0, 0, 0, 0))
    }

    override fun contains(otherNode: UniElement): Boolean {
        // Checks direct children only; deeper descendants and the element itself give false.
        return childNodes.contains(otherNode)
    }

    override fun focus() {

    }

    override fun hasAttribute(key: String): Boolean{
        return getAttributes().containsKey(key.toCamelCase())
    }

    override fun takeSnapshot(options: TakeSnapshotOptions) {
        // The file goes under the external cache dir, or the internal one when there is none, in
        // "uni-snapshot", named by the current millisecond time.
        val pathFile = (pageNode.page.app.context.externalCacheDir ?: pageNode.page.app.context.cacheDir).toString() + "/uni-snapshot/" + System.currentTimeMillis() + ".png"
        getContainerView(TakeSnapshotViewCallback(pathFile,options))
    }

    override fun getChildNodes(): UTSArray<UniElement> {
        return mChildren as UTSArray<UniElement>
    }

    override fun getClassList(): UTSArray<String> {
        return classList
    }

    override fun setClassList(classList: UTSArray<String>) {
        this.classList = classList
    }

    override fun getTypeName(): String {
        return nodeTypeName
    }

    override fun getX(): Float {
        // Raw layout units, not converted to dip as `getBoundingClientRect` does.
        return layoutX
    }

    override fun getY(): Float {
        return layoutY
    }

    override fun getWidth(): Float {
        return getLayoutWidth()
    }

    override fun getHeight(): Float {
        return getLayoutHeight()
    }

    override fun getChildNodeAt(position: Int): IUniNativeElement? {
        return getChildAt(position) as? IUniNativeElement
    }

    override fun getParent(): UniElementImpl? {
        return super.getParent() as? UniElementImpl
    }

    override fun remove() {
        removeNode(null)
    }

    /**
     * Children are removed last to first so indices stay valid while the list shrinks. A node with
     * no parent is cleaned up at once and the callback runs immediately. Otherwise cleanup waits
     * in the callback given to `removeChild`, so it runs when the dom manager invokes it.
     */
    fun removeNode(callback: (() -> Unit)?){
        // 移除它的所有子节点
        val childCount = getChildCount()
        for (i in childCount - 1 downTo 0) {
            val child = getChildAt(i) as IUniNativeElement
            child.remove()
        }
        component?.isPreRemove = true
        if (getParent() == null) {
            // 是独立的节点，不在Layout的树中
            pageNode.removeNode(get__id())
            component?.destroy()
            destroy()
            syncTabsStateOnPage(this, removed = true)
            callback?.invoke()
            return
        }
        getParent()?.removeChild(this,true){
            pageNode.removeNode(get__id())
            destroy()
            syncTabsStateOnPage(this, removed = true)
            callback?.invoke()
        }
    }

    /**
     * With a component, which must be a `BasicComponent`, position comes from its view location
     * and size from layout. Without one, the stored `domRect` is used. All four values go through
     * `value2dip`.
     */
    override fun getBoundingClientRect(): DOMRect {
        if (component != null) {
            val location = (component as BasicComponent<*>).getViewLocation()
            if(location !=null){
                val left = location[0]
                val top = location[1]
                return DOMRect(UniUtil.value2dip(left), UniUtil.value2dip(top), UniUtil.value2dip(getLayoutWidth()), UniUtil.value2dip(getLayoutHeight()))
            }
        }
        return DOMRect(UniUtil.value2dip(domRect.left), UniUtil.value2dip(domRect.top), UniUtil.value2dip(domRect.width), UniUtil.value2dip(domRect.height))
    }

    override fun getBoundingClientRectAsync(clientRectObject: GetBoundingClientRectAsyncOptions?): UTSPromise<DOMRect>? {
        // clientRectObject有值的情况只执行option回调
        if (clientRectObject != null) {
            // A known rect answers at once; otherwise the options wait for `updateDomRect`. This
            // form always returns null.
            if (hasUpdateDomRect) {
                val clientRect = getBoundingClientRect()
                clientRectObject.success?.invoke(clientRect)
                clientRectObject.complete?.invoke(clientRect)
            } else {
                getClientRectOptionsArray.add(clientRectObject)
            }
            return null
        }

        // clientRectObject为空的情况只执行Promise状态变更
        return UTSPromise { resolve ->
            if (hasUpdateDomRect) {
                resolve(getBoundingClientRect())
            } else {
                getClientRectResolve.add(resolve)
            }
        }
    }

    /**
     * The rect is computed once and shared by every waiting caller; options are answered before
     * promises, and both queues are emptied.
     */
    private fun invokeGetClientRectOption() {
        val clientRect = getBoundingClientRect()
        getClientRectOptionsArray.forEach {
            it.success?.invoke(clientRect)
            it.complete?.invoke(clientRect)
        }
        getClientRectOptionsArray.clear()
        getClientRectResolve.forEach {
            it.invoke(clientRect)
        }
        getClientRectResolve.clear()
    }

    /**
     * Only tabs elements matter: the page holds a single tabs node, so adding one replaces it and
     * removing any tabs element clears it.
     */
    private fun syncTabsStateOnPage(node: UniElement, removed: Boolean = false) {
        if (node is UniTabsElement) {
            if (removed) {
                pageNode.page.tabsNode = null
            } else {
                pageNode.page.tabsNode = node
            }
        }
    }

    override fun getTagName(): String {
        // The `ROOT` locale keeps the uppercasing the same on every device language.
        return nodeTypeName.uppercase(Locale.ROOT)
    }

    override fun getNodeName(): String {
        return nodeTypeName.uppercase(Locale.ROOT)
    }

    override fun getChildren(): UTSArray<UniElement> {
        return children
    }

    override fun getFirstChild(): UniElement? {
        return if (childNodes.isEmpty()) {
            null
        } else childNodes[0]
    }

    override fun getLastChild(): UniElement? {
        return if (childNodes.isEmpty()) {
            null
        } else childNodes[childNodes.size - 1]
    }

    // The client box is the layout's border box less its borders, in the rect's units.
    override fun getClientLeft(): Float? {
        return UniUtil.px2dip(getBorder(FlexNodeStyle.Edge.EDGE_LEFT))
    }

    override fun setClientLeft(clientLeft: Float?) {
        this.clientLeft = clientLeft
    }

    override fun getClientTop(): Float? {
        return UniUtil.px2dip(getBorder(FlexNodeStyle.Edge.EDGE_TOP))
    }

    override fun setClientTop(clientTop: Float?) {
        this.clientTop = clientTop
    }

    override fun getClientWidth(): Float? {
        // Example: layout width 200 with left and right borders of 2 gives `px2dip(196)`.
        return UniUtil.px2dip(getLayoutWidth() - getBorder(FlexNodeStyle.Edge.EDGE_LEFT) - getBorder(FlexNodeStyle.Edge.EDGE_RIGHT))
    }

    override fun setClientWidth(clientWidth: Float?) {
        this.clientWidth = clientWidth
    }

    override fun getClientHeight(): Float? {
        return UniUtil.px2dip(getLayoutHeight() - getBorder(FlexNodeStyle.Edge.EDGE_TOP) - getBorder(FlexNodeStyle.Edge.EDGE_BOTTOM))
    }

    override fun setClientHeight(clientHeight: Float?) {
        this.clientHeight = clientHeight
    }

    override fun getInnerHTML(): String? {
        return innerHTML
    }

    override fun setInnerHTML(innerHTML: String?) {
        this.innerHTML = innerHTML
    }

    override fun replaceChild(newChild: UniElement, oldChild: UniElement): UniElement? {
        // The new child goes in right after the old one, then the old one is taken out: the
        // insert's anchor (the old one's next sibling) stays in place until the new view is added.
        insertBefore(newChild, oldChild.nextSibling) ?: return null
        // Runs only when the insert succeeded; returns the removed old child.
        return removeChild(oldChild)
    }

    override fun syncStyle(style: Map<String, Any?>) {
        // Goes through the full `updateStyle` path, including counters and fullscreen filtering.
        updateStyle(style)
    }

    override fun hasChildNodes(): Boolean {
        return childNodes.isNotEmpty()
    }

    override fun isEqualNode(otherNode: UniElement): Boolean {
        // Identity, not a structural comparison: a clone is never equal to its source.
        return this === otherNode
    }

    override fun getDrawableContext(): DrawableContext {
        // Created on first use and reused afterwards; `destroy` releases it.
        if (canvas == null) {
            canvas = DrawableCanvas(this@UniElementImpl)
        }
        return canvas!!
    }

    override fun getAttributeNames(): Array<String> {
        return getAttributes().keys.toTypedArray<String>()
    }

    /**
     * Rebuilt on every read by walking the whole subtree.
     */
    val domJson get() = buildDomJson(0)

    /**
     * Output shape: id, parent id (empty for no parent), type, attributes, style and children,
     * built by string concatenation.
     */
    private fun buildDomJson(deep:Int):String{
        var json = "{"
        json += "\"id\":\"${get__id()}\","
        json += "\"parentId\":\"${UniUtil.getString(parentNode?.get__id(), "")}\","
        json += "\"type\":\"${nodeTypeName}\","

        json += "\"attributes\":${serializeMap(getAttributes(), deep)},"
        json += "\"style\":${serializeMap(getStyle().getStyleMap(), deep)},"
        json += "\"children\":${buildChildrenDomJson(deep)}"

        json += "}"

        return json
    }

    /**
     * Applied only through `setStyleMap`, not into the declaration, so `resetHoverStyle` can still
     * read the base values from `getStyle`.
     */
    open fun setHoverStyle(hoverStyles: Map<String, Any?>?){
        if(hoverStyles?.isNotEmpty() == true) {
            setStyleMap(hoverStyles!!)
        }
    }

    /**
     * The base is the defaults overlaid with declared styles, except that an empty or null
     * declared value does not replace an existing default. Each hovered key is set back to its
     * base value, or to "" when it has none. Example: default color black, hover {color: red,
     * opacity: 0.5} gives color black and opacity "".
     */
    open fun resetHoverStyle(hoverStyles: Map<String, Any?>?){
        if(hoverStyles?.isNotEmpty() == true) {
            val defaultStyle = defaultStyle
            for(item in getStyle().getStyleMap().entries){
                if(defaultStyle.has(item.key) && (item.value == "" || item.value == null)){
                    continue
                }
                defaultStyle.put(item.key, item.value)
            }
            val newMap = Map<String, Any?>()
            for(item in hoverStyles.entries){
                if(defaultStyle.has(item.key) ){
                    newMap.put(item.key, defaultStyle.get(item.key))
                }else{
                    newMap.put(item.key, "")
                }
            }

            if(newMap?.isNotEmpty() == true) {
                setStyleMap(newMap)
            }
        }
    }
    /**
     * Keys are sorted so output is stable. Nested maps recurse and arrays become []. Everything
     * else is quoted via its string form, so 12 becomes "12" and null becomes "null". The comma is
     * added after every entry but the last.
     */
    private fun serializeMap(map: Map<String, Any?>, deep: Int): String {
        var jsonStr = "{"
        var index = 0
        val entries = map.toSortedMap().entries
        val size = entries.size
        for(entry in entries) {
            jsonStr += "\"" + entry.key + "\":"
            if(entry.value is Map<*, *>){
                jsonStr += serializeMap(entry.value as Map<String, Any?>, deep)
            }else{
                if (entry.value is Array<*> || entry.value is UTSArray<*>) {
                    jsonStr += "[]"
                }else{
                    jsonStr += "\"${entry.value}\""
                }
            }
            if (index < size - 1){
                jsonStr+=","
                index+=1
            }
        }
        jsonStr += "}"
        return jsonStr
    }

    /**
     * Children appear in tree order, each built by `buildDomJson`.
     */
    private fun buildChildrenDomJson(deep:Int):String{
        var children = "["
        val size = childNodes.size
        for (index in 0 until size){
            children += (childNodes[index] as UniElementImpl).buildDomJson(deep)
            if (index < size - 1){
                children+=","
            }
        }
        children += "]"
        return children
    }

    /**
     * Hidden elements have no offset parent. Static ones report the page body; others report their
     * parent node.
     */
    override fun getOffsetParent(): UniElement? {
        if (getDisplay() == FlexNodeStyle.Display.DISPLAY_NONE) {
            return null
        } else {
            if (getPositionType() == FlexPositionType.STATIC) {
                return pageNode.bodyNode
            }
            return parentNode
        }
    }

    /**
     * The body as offset parent uses the stored `domRect`, otherwise the layout x. The value is
     * converted and truncated: 10.7 dip becomes 10.
     */
    override fun getOffsetLeft(): Int? {
        return if (getOffsetParent() == null || getParentNode() == null) {
            0
        } else UniUtil.px2dip(if ((getOffsetParent() is BodyNode)) domRect.left else layoutX).toInt()
    }

    override fun getOffsetTop(): Int? {
        return if (getOffsetParent() == null || getParentNode() == null) 0 else {
            UniUtil.px2dip(if ((getOffsetParent() is BodyNode)) domRect.top else layoutY).toInt()
        }
    }

    /**
     * Layout width in dip, truncated toward zero.
     */
    override fun getOffsetWidth(): Int? {
        return UniUtil.px2dip(getLayoutWidth()).toInt()
    }

    override fun getOffsetHeight(): Int? {
        return UniUtil.px2dip(getLayoutHeight()).toInt()
    }

    /**
     * Returns null without a parent, when this is the last child, or when it is not in the
     * parent's list.
     */
    override fun getNextElementSibling(): UniElement? {
        val parentNode = getParentNode()
        if (parentNode != null && parentNode.childNodes.isNotEmpty()) {
            val index = parentNode.childNodes.indexOf(this)
            if (index < 0 || index == parentNode.childNodes.size - 1) {
                return null
            }
            return parentNode.childNodes[index + 1]
        }
        return null
    }

    override fun getPreviousElementSibling(): UniElement? {
        val parentNode = getParentNode()
        if (parentNode != null && parentNode.childNodes.isNotEmpty()) {
            val index = parentNode.childNodes.indexOf(this)
            if (index <= 0) {
                return null
            }
            return parentNode.childNodes[index - 1]
        }
        return null
    }

    // 内容区域：去掉边框与内边距后的尺寸
    override fun getContentRect(): DOMRect {
        val rect = DOMRect()
        rect.left = 0
        rect.top = 0
        val paddingLeft = getPadding(FlexNodeStyle.Edge.EDGE_LEFT)
        if (paddingLeft > 0f) {
            rect.left = UniUtil.value2dip(paddingLeft)
        }
        val paddingTop = getPadding(FlexNodeStyle.Edge.EDGE_TOP)
        if (paddingTop > 0f) {
            rect.top = UniUtil.value2dip(paddingTop)
        }
        // Border-box example: width 100, borders 1 each and padding 10 each leave 78 before
        // conversion. Content-box uses the layout size as is; any other box sizing leaves width
        // and height at the rect's defaults.
        if (getBoxSizing() == CSSBoxSizing.BORDER_BOX) {
            rect.width = UniUtil.value2dip(getLayoutWidth() - getBorder(FlexNodeStyle.Edge.EDGE_LEFT)
                    - getBorder(FlexNodeStyle.Edge.EDGE_RIGHT)
                    - getPadding(FlexNodeStyle.Edge.EDGE_LEFT) - getPadding(FlexNodeStyle.Edge.EDGE_RIGHT))
            rect.height = UniUtil.value2dip(getLayoutHeight() - getBorder(FlexNodeStyle.Edge.EDGE_TOP)
                    - getBorder(FlexNodeStyle.Edge.EDGE_BOTTOM)
                    - getPadding(FlexNodeStyle.Edge.EDGE_TOP) - getPadding(FlexNodeStyle.Edge.EDGE_BOTTOM))
        } else if (getBoxSizing() == CSSBoxSizing.CONTENT_BOX) {
            rect.width = UniUtil.value2dip(getLayoutWidth())
            rect.height = UniUtil.value2dip(getLayoutHeight())
        }
        return rect
    }

    override fun getPage(): UniPage? {
        return pageNode.page.uniPage
    }

    /**
     * `UniAnimationKeyframe` becomes JSON, a `UTSArray` is deep-copied through a JSON round trip,
     * and anything else passes as is. Null keyframes, or an animation that does not start, give
     * null and nothing is kept.
     */
    override fun animate(keyframes: Any, options: Any): UniAnimation? {
        val animation = ElementAnimation2(this)
        val uniKeyframes: Any?
        val uniOptions: Any?
        if (keyframes is UniAnimationKeyframe) {
            uniKeyframes = keyframes.toJson()
        } else if (keyframes is UTSArray<*>) {
            uniKeyframes = JSON.parse(JSON.stringify(keyframes))
        } else {
            uniKeyframes = keyframes
        }
        if (uniKeyframes != null) {
            uniOptions = if (options is UniAnimationOption) {
                options.toJson()
            } else {
                options
            }
            if (animation.animate(uniKeyframes, uniOptions)) {
                animates.add(animation)
                return animation;
            }
        }
        return null
    }

    /**
     * The base element always refuses: `fail` then `complete` receive the same error, followed by
     * a "fullscreenerror" event unless the element is destroyed.
     */
    override fun requestFullscreen(option: RequestFullscreenOptions?) {
        val error = FullscreenError(
            106601,
            "Element is not allowed to use the fullscreen feature"
        )
        option?.fail?.invoke(error)
        option?.complete?.invoke(error)
        if (!isDestroy) {
            dispatchEvent("fullscreenerror", UniEvent("fullscreenerror"))
        }
    }

    companion object {

        val camelCaseWhiteList = listOf<String>()
        val camelCasePrefixWhiteList = listOf<String>("data-")

        /**
         * Style keys that `notifyNodeData` applies again in rpx-only mode; all other style keys
         * are skipped there.
         */
        val nativeRenderStyleArray = arrayOf<String>(
            "lineSpacingExtra",
            "lineSpacingMultiplier",
            "lineHeight",
            "fontSize",
            "letterSpacing",
            "borderRadius",
            "borderTopLeftRadius",
            "borderTopRightRadius",
            "borderBottomRightRadius",
            "borderBottomLeftRadius",
            "boxShadow",
        )
    }

}
