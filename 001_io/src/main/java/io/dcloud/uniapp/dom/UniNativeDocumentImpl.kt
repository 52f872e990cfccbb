/*
 * Implements a page's document on top of a PageNode. Most element-style reads and writes
 * (attributes, style, scrolling, children, events, selector queries) are forwarded to the page's
 * body node. Document-level values such as visibility, direction, location, URL and ready state
 * are only stored in fields. Each element or comment created here is recorded in a registry keyed
 * by its node id; id and tag-name lookups read that registry, and destroy clears it. Rendering
 * goes through the dom manager's batch call: startRender runs a first batch on the DOM queue, and
 * notifyLayout starts later batches only when the body has pending work, guarded by an atomic flag
 * that the batch callback clears.
 */
package io.dcloud.uniapp.dom

import android.app.Activity
import android.util.Pair
import android.view.MotionEvent
import android.view.View
import io.dcloud.transition.UniAppInstance
import io.dcloud.animation.NodeFactory
import io.dcloud.animation.UniDomManager
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.UniAppFramePage
import io.dcloud.uniapp.dom.node.CommentNode
import io.dcloud.uniapp.dom.node.NodeData
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.IBatchCallBack
import io.dcloud.uniapp.interfaces.IDomManager
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.CSSStyleDeclaration
import io.dcloud.uniapp.runtime.DOMRect
import io.dcloud.uniapp.runtime.DrawableContext
import io.dcloud.uniapp.runtime.GetBoundingClientRectAsyncOptions
import io.dcloud.uniapp.runtime.IUniNativeElement
import io.dcloud.uniapp.runtime.RequestFullscreenOptions
import io.dcloud.uniapp.runtime.TakeSnapshotOptions
import io.dcloud.uniapp.runtime.UniAnimation
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uniapp.runtime.UniPage
import io.dcloud.uniapp.util.AppTimeTrace
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.utsMapOf
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.UniCallbackWrapper
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.NotImplementedError

open class UniNativeDocumentImpl : IUniNativeDocument {
    /**
     * Replaceable through setPage; the constructor reads app, domManager and the PageNode from the
     * page it is given.
     */
    private var page : UniAppFramePage;
    private var app: UniAppInstance;

    private val TAG: String = "UniNativeDocument"
    /**
     * Source of generated node ids, used by createElement(tagName), createElement(tagName, data)
     * and createComment; destroy resets it to 0. On a fresh document, createElement("view") gets
     * id "0" and the next generated id is "1".
     */
    private var idCounter: Int = 0;
    /**
     * Registry of every node created through this document, keyed by node data id. A second node
     * with the same id replaces the earlier entry. removeNode removes single entries and destroy
     * clears the whole map; detaching a node from the tree does not remove it.
     */
    private var nodes: Map<String, IUniNativeElement> = utsMapOf();
    private var domManager : IDomManager;
    internal var pageNode : PageNode;
    private var ext: Map<String, Any> = utsMapOf();
    private var characterSet : String = "";
    private var activeElement : UniElement? = null;
    private var hidden : Boolean = false;
    private var visibilityState : String? = null;
    private var dir : String? = null;
    private var location : String? = null;
    private var readyState : String? = null;
    private var URL : String? = null;

    private var parentNode : UniElement? = null;
    private var parentElement : UniElement? = null;
    private var previousSibling : UniElement? = null;
    private var nextSibling : UniElement? = null;
    /**
     * Filled in the constructor from the body's getAttributes(). setAttribute and removeAttribute
     * go to the body and do not touch this field; setAttributes swaps the whole map.
     */
    private var attributes : Map<String, Any>
    private var nextElementSibling : UniElement? = null;
    /**
     * Makes startRenderBatch run once. Only destroy sets it back to false, so later startRender
     * calls do nothing until then.
     */
    private var isRender : Boolean = false;
    /**
     * True while a batch started by notifyLayout is pending. renderCallBack clears it;
     * startRenderBatch never sets it.
     */
    private var isRenderStart : AtomicBoolean = AtomicBoolean(false)

    /**
     * Stored by the first startRenderBatch and run by onFirstCalculateLayoutComplete; destroy
     * drops it.
     */
    private var calculatedCallback: (() -> Unit)? = null
    
    /**
     * The order of assignments matters. domManager must be set before the PageNode is built with
     * it, and attributes comes last because getBody reads pageNode.bodyNode. The cast throws
     * ClassCastException if page.app is not a UniAppInstance.
     */
    constructor(page: UniAppFramePage): super() {
        this.page = page;
        this.app = page.app as UniAppInstance;
        this.nodes = utsMapOf();
        this.domManager = page.app.domManager;
        this.pageNode = PageNode(page, this, domManager as UniDomManager);
        this.ext = utsMapOf();
        this.characterSet = "";
        this.attributes = this.getBody().getAttributes()

    }

    /**
     * Stores the callback, writes the render start time into the page's time-trace entry, then
     * batches the page node with a null callback. Because no callback is passed, isRenderStart is
     * neither set nor cleared by this first batch.
     */
    private fun startRenderBatch(callback: (() -> Unit)?) {
        if (isRender) {
            return;
        }
        isRender = true;
        calculatedCallback = callback;
        val startRenderTime = AppTimeTrace.getTimeMillis()
        AppTimeTrace.getAppTimeInfo(app.appid).getPageTimeInfo(page.pageId).startRenderTime = startRenderTime
        domManager.batch(pageNode, null)
    }
    /**
     * Passed only by notifyLayout. Both completion and cancellation clear isRenderStart so the
     * next notifyLayout can batch again. If the dom manager reports neither outcome, notifyLayout
     * stays blocked.
     */
    private val renderCallBack : IBatchCallBack = object : IBatchCallBack {
            override fun complete() {
                isRenderStart.set(false)
            }
            override fun cancel() {
                isRenderStart.set(false)
            }
        };

    fun getPageFrame(): UniAppFramePage {
        return page;
    }
    fun setPage(value: UniAppFramePage){
        page = value;
    }

    fun getApp(): UniAppInstance {
        return app;
    }
    fun setApp(value: UniAppInstance){
        app = value;
    }

    fun getTAG(): String {
        return TAG;
    }

    fun getPageNode(): PageNode {
        return pageNode;
    }

    override fun getExt() : Map<String, Any>{
       return ext
    }
    fun setExt(value: Map<String, Any>){
        ext = value;
    }
    override fun getTagName() : String{
        return this.getBody().getTagName();
    }
    override fun getNodeName() : String {
        return this.getBody().getNodeName();
    }
    override fun getClassList() :UTSArray<String>{
        return this.getBody().getClassList();
    }
    override fun setClassList(value: UTSArray<String>) {
        this.getBody().setClassList(value);
    }
    override fun takeSnapshot(options: TakeSnapshotOptions) {
        this.getBody().takeSnapshot(options);
    }
    override fun getBody() : UniElement {
        return this.pageNode.bodyNode;
    }
    override fun getCharacterSet() : String{
        return this.characterSet;
    }
    override fun setCharacterSet(value: String) {
        this.characterSet = value;
    }
    override fun getActiveElement() : UniElement?{
        return this.activeElement;
    }
    override fun setActiveElement(value: UniElement?) {
        this.activeElement = value;
    }
    override fun getFirstElementChild() : UniElement{
        return this.getBody().getFirstChild();
    }
    override fun getLastElementChild() : UniElement{
        return this.getBody().getLastChild();
    }
    override fun getChildElementCount() : Int{
        return this.getChildren().size;
    }
    override fun getChildren() : UTSArray<UniElement>{
        return this.getBody().getChildren();
    }
    override fun getHidden() : Boolean{
        return this.hidden;
    }
    override fun setHidden(value: Boolean) {
        this.hidden = value;
    }
    override fun getVisibilityState() : String?{
        return this.visibilityState;
    }
    override fun setVisibilityState(value: String?) {
        this.visibilityState = value;
    }
    override fun getDefaultView() : View?{
        return this.pageNode.frameView;
    }
    override fun getDir() : String?{
        return this.dir;
    }
    override fun setDir(value: String?) {
        this.dir = value;
    }
    override fun getLocation() : String?{
        return this.location;
    }
    override fun setLocation(value: String?) {
        this.location = value;
    }
    override fun getReadyState() : String?{
        return this.readyState;
    }
    override fun setReadyState(value: String?) {
        this.readyState = value;
    }
    override fun getURL() : String?{
        return this.URL;
    }
    override fun setURL(value: String?) {
        this.URL = value;
    }
    /**
     * Throws NullPointerException when the page has no uniPage yet; getPage returns the same value
     * as nullable.
     */
    override fun getUniPage() : UniPage {
        return this.page.uniPage!!;
    }

    override fun append(vararg nodes: UniElement)  {
    }
    override fun prepend(vararg nodes: UniElement){
    }
    override fun getStyle() : CSSStyleDeclaration {
        return this.getBody().getStyle();
    }
    override fun getChildNodes() :UTSArray<UniElement> {
        return this.getBody().getChildNodes();
    }
    override fun getFirstChild() : UniElement {
        return this.getBody().getFirstChild();
    }
    override fun getLastChild() :UniElement {
        return this.getBody().getLastChild();
    }
    override fun getParentNode() : UniElement? {
        return this.parentNode;
    }
    fun setParentNode(value: UniElement?) {
        this.parentNode = value;
    }
    override fun getParentElement() : UniElement? {
        return this.parentElement;
    }
    fun setParentElement(value: UniElement?) {
        this.parentElement = value;
    }
    override fun getPreviousSibling() :UniElement?{
        return this.previousSibling;
    }
    override fun getNextSibling() : UniElement?{
        return this.nextSibling;
    }
    override fun getAttributes() : Map<String, Any> {
        return this.attributes;
    }
    fun setAttributes(value: Map<String, Any>) {
        this.attributes = value;
    }
    override fun getOffsetLeft() :Number {
        return this.getBody().getOffsetLeft();
    }
    override fun getOffsetTop() :Number {
        return this.getBody().getOffsetTop();
    }
    override fun getOffsetWidth() :Number{
        return this.getBody().getOffsetWidth();
    }
    override fun getOffsetHeight() :Number{
        return this.getBody().getOffsetHeight();
    }
    override fun getNextElementSibling() : UniElement? {
        return this.nextElementSibling;
    }
    override fun getDataset() :Map<String, Any>{
        return this.getBody().getDataset();
    }
    override fun getScrollHeight() :Number{
        return this.getBody().getScrollHeight();
    }
    override fun getScrollLeft() :Number{
        return this.getBody().getScrollLeft();
    }
    override fun setScrollLeft(value: Number) {
        this.getBody().setScrollLeft(value);
    }
    override fun getScrollTop() :Number{
        return this.getBody().getScrollTop();
    }
    override fun setScrollTop(value: Number) {
        this.getBody().setScrollTop(value);
    }
    override fun getScrollWidth() : Number{
        return this.getBody().getScrollWidth();
    }
    override fun getInnerHTML() :String? {
        return this.pageNode.bodyNode.getInnerHTML();
    }
    override fun scrollTo( x: Number,  y: Number) {
         this.getBody().scrollTo(x, y);
    }

    override fun scrollBy(x: Number, y: Number) {
         this.getBody().scrollBy(x, y);
    }

    /**
     * The node gets the next counter value as its id. The elapsed time is measured in nanoseconds
     * and multiplied by 1e-6 to add milliseconds to pageNode.createNodeTotalTime: for example,
     * 2,500,000 ns adds 2.5.
     */
    override fun createElement( tagName: String): UniElement{
        val start = AppTimeTrace.getNanoTime()
        var nodeData = NodeData(tagName);
        nodeData.id = (idCounter++).toString();
        var node : UniElement =  this.createElement(nodeData);
        pageNode.createNodeTotalTime = (pageNode.createNodeTotalTime + (AppTimeTrace.getNanoTime() - start)  * 1e-6)
        return node;
    }
    /**
     * The caller supplies the id and the counter is not advanced. An id such as "3" can therefore
     * match a generated id and replace that node's registry entry.
     */
    override fun createElement( id: String,  tagName: String): UniElement{
        val start = AppTimeTrace.getNanoTime()
        var nodeData = NodeData(id, tagName);
        var node : UniElement =  this.createElement(nodeData);
        pageNode.createNodeTotalTime = (pageNode.createNodeTotalTime + (AppTimeTrace.getNanoTime() - start) * 1e-6)
        return node;
    }
    /**
     * Every createElement overload ends here. The dom manager builds the node for this page and
     * the result is registered under data.id.
     */
    override fun createElement( data: INodeData) : UniElement {
        var node = domManager.createNode(this.pageNode, data);
        this.nodes.set(data.id,node);
        return node;

    }
    /**
     * The node data is built by NodeFactory with a counter id. Unlike the two overloads above,
     * this path does not add to createNodeTotalTime.
     */
    override fun createElement( tagName: String,  data: Map<String, Any?>) : UniElement{
        var node = NodeFactory.createNodeData((idCounter++).toString(),tagName,data)
        return this.createElement(node);
    }
    override fun createTextNode( data: String) : UniElement{
        throw NotImplementedError("An operation is not implemented: " + "Not yet implemented");
    }
    /**
     * Comments skip domManager.createNode: the CommentNode is built directly with the tag
     * "comment", given the counter id, and registered like any element.
     */
    override fun createComment( text: String) :CommentNode{
        val nodeData = NodeData("comment");
        nodeData.id = (idCounter++).toString();
        val comment = CommentNode(nodeData, this.pageNode);
        comment.text = text;
        this.nodes.set(nodeData.id,comment);
        return comment;
    }
    override fun remove() {

    }
    override fun getAttribute(attributeName: String): String?{
        return this.getBody().getAttribute(attributeName);
    }
    override fun getAnyAttribute(attributeName: String): Any? {
        return this.getBody().getAnyAttribute(attributeName);
    }
    override fun getBoundingClientRect(): DOMRect{
        return this.getBody().getBoundingClientRect();
    }
    override fun getBoundingClientRectAsync(clientRectObject: GetBoundingClientRectAsyncOptions): UTSPromise<DOMRect> {
        return this.getBody().getBoundingClientRectAsync(clientRectObject);
    }
    override fun hasAttribute( attName: String): Boolean{
        return this.getBody().hasAttribute(attName);
    }
    override fun removeAttribute( attrName: String) {
        this.getBody().removeAttribute(attrName);
    }
    override fun setAttribute(name: String, value: String){
        this.getBody().setAttribute(name, value);
    }
    override fun setAnyAttribute(name: String, value: Any){
        this.getBody().setAnyAttribute(name, value);
    }
    override fun blur() {
        this.getBody().blur();
    }
    override fun <T : View> getAndroidView(): T {
        // 选择的是 document.body 对应的原生 View
        return this.getBody().getAndroidView();
    }
    override fun getAndroidActivity(): Activity? {
        return page.pageActivity;
    }
    override fun animate( keyframes: Any,  options: Any) : UniAnimation? {
        return null
    }
    override fun requestFullscreen( option: RequestFullscreenOptions){
    }
    override fun getPage(): UniPage? {
        return this.page.uniPage
    }
    override fun focus() {
        this.getBody().focus();
    }

    override fun updateStyle(style: Map<String, Any>){
        this.getBody().updateStyle(style);
    }

    override fun getDrawableContext(): DrawableContext {
        throw NotImplementedError("An operation is not implemented: " + "Not yet implemented");
    }

    override fun getNodeId() : String {
        return this.getBody().getNodeId();
    }
    /**
     * First looks up the registry key. On a miss, it scans the registry for a node whose "id"
     * attribute, converted with UniUtil.getString, equals the argument. For example, a node
     * registered as "5" with id attribute "header" is found by "header" through the scan. A key
     * hit wins over any attribute match, and detached nodes can be returned.
     */
    override fun getNativeElementById(id: String): IUniNativeElement? {
       var element = nodes.get(id)
        if (element == null) {
            for((k,v) in nodes) {
                if (v.getAttributes().containsKey("id")) {
                    val iNodeId = v.getAttributes().get("id")
                    val _iNodeId = UniUtil.getString(iNodeId)
                    if (_iNodeId == id) {
                        return v
                    }
                }

            }
        }
        return element
    }
    /**
     * Compares tag names ignoring case, so "VIEW" matches "view". Every registered node is
     * checked, including ones no longer in the body's tree, unlike getElementById.
     */
    override fun getElementsByTagName(name: String): List<UniElement> {
        val list = mutableListOf<UniElement>()
        for(key in nodes.keys) {
            val uniElement = nodes[key]
            val tagName = uniElement?.getTagName()
            if (name.equals(tagName,true)) {
            val node = nodes[key]
                if (node != null) {
                    list.add(node)
                }
        }

        }
        return list
    }

    override fun <T : UniEvent, R> addEventListener(type: String,callback: ((event: T) -> R)): UniCallbackWrapper {
        return this.getBody().addEventListener(type, callback);
    }
    override fun removeEventListener(type: String, fn: UniCallbackWrapper) {
        this.getBody().removeEventListener(type, fn);
    }
    override fun dispatchEvent(type: String, event: UniEvent) {
        this.getBody().dispatchEvent(type, event);
    }

    override fun dispatchEvent(event: UniEvent) {
        this.getBody().dispatchEvent(event.type, event);
    }

    override fun appendChild( node: UniElement ) {
         this.getBody().appendChild(node);
    }
    override fun insertBefore( child: UniElement,  anchor: UniElement?) : UniElement {
        return this.getBody().insertBefore(child, anchor);

    }
    override fun insertBefore( newChild: UniElement) : UniElement {
        return this.getBody().insertBefore(newChild);
    }
    override fun removeChild( child: UniElement ) :UniElement{
        return this.getBody().removeChild(child);
    }

    /**
     * Unchecked cast of the registry lookup; a wrong T fails only where the caller uses the
     * result.
     */
    override fun <T> getRealDomNodeById(id: String): T? {
        return this.getNativeElementById(id) as T
    }

    override fun getContainerView(): View? {
        return this.getDefaultView();
    }

    /**
     * 绘制所有的节点
     */
    override fun startRender() {
        startRender(null)
    }
    /**
     * Runs the batch inline when already on the DOM thread and otherwise posts it to the DOM
     * queue, so startRenderBatch always runs there.
     */
    override fun startRender(callback: (() -> Unit)?) {
        if (UniSDKEngine.queueManager.isOnDomThread()) {
            startRenderBatch(callback)
        } else {
            UniSDKEngine.queueManager.runOnDomQueue {
                startRenderBatch(callback)
            }
        }

    }
    /**
     * Runs the stored callback on every call, not just the first; the callback is cleared only by
     * destroy.
     */
    fun onFirstCalculateLayoutComplete() {
        calculatedCallback?.invoke()
    }
    /**
     * A batch starts only when none is pending, the page is not paused, there is some pending work
     * (body updates, custom variables, queued dom tasks or a dirty descendant), and the body has
     * children. The flag is set before the batch is run or posted, so repeated calls before the
     * batch completes are ignored. The batch runs inline on the DOM thread, or on the UI thread
     * when the app is configured single-threaded; otherwise it is posted to the DOM queue.
     */
    override fun notifyLayout() {
        if (!isRenderStart.get() && !pageNode.isPause && (pageNode.bodyNode.hasUpdates() || pageNode.isCustomVarNeedUpdate() || domManager.hasDomTask(pageNode) || pageNode.bodyNode.isDescendantDirty())) {
            if (pageNode.bodyNode.hasChildNodes()) {
                isRenderStart.set(true)
                if ((app.appConfig.singleThread && UniSDKEngine.queueManager.isOnUIThread()) || UniSDKEngine.queueManager.isOnDomThread()) {
                    domManager.batch(pageNode, renderCallBack)
                } else {
                    UniSDKEngine.queueManager.runOnDomQueue {
                        domManager.batch(pageNode, renderCallBack)
                    }
                }
            }
        }
    }

    /**
     * 释放并销毁资源
     */
    override fun destroy() {
        // Resetting the counter makes ids start again at "0". Clearing isRender lets startRender
        // batch again on this instance.
        idCounter = 0
        calculatedCallback = null
        isRender = false
        this.pageNode.destroy()
        this.nodes.clear()
    }

    /***
     * 在dom线程中执行任务
     */
    override fun runAsyncDomTask(task: () -> Any?, callback: (result: Any?) -> Unit) {
        // Hands the task and its callback to the dom manager reached through the page node, not
        // the field cached in the constructor.
        this.pageNode.domManager.runAsyncDomTask(task, callback)
    }

    /**
     * 停止下拉刷新
     */
    fun stopPullDownRefresh() {
        this.pageNode.stopPullDownRefresh()
    }

    /**
     * 开始下拉刷新
     */
    fun startPullDownRefresh() {
        this.pageNode.startPullDownRefresh()
    }

    /**
     * 启用下拉刷新
     */
    fun setEnablePullDownRefresh(enable: Boolean) {
        this.pageNode.setEnablePullDownRefresh(enable)
    }


    fun initPageView(activity: Activity) {
        this.pageNode.initView(activity)
    }

    /**
     * Removes only the registry entry. The node stays wherever it is in the tree, but id and
     * tag-name lookups through the registry no longer find it.
     */
    fun removeNode(id: String) {
        this.nodes.remove(id)
    }
    /**
     * Spreads the varargs again so the page node receives them as separate arguments.
     */
    fun dispatchActivityState(act: Int, vararg ext: Any?) {
        this.pageNode.dispatchActivityState(act, *ext)
    }

    /**
     * Unlike getNativeElementById, this matches only the "id" attribute, never the internal map
     * key. A node without that attribute is never found here, nor one out of the page's tree (its
     * topmost ancestor is not the body, as after removeChild).
     */
    override fun getElementById(id: String): UniElement? {
        for((k,v) in nodes) {
            // generateSequence follows parentNode until it returns null, and last() gives the
            // topmost ancestor. The node counts as in the page only if that ancestor is the body
            // instance itself. The walk is repeated for each registered node that has an id
            // attribute.
            if (v.getAttributes().containsKey("id") && generateSequence(v as UniElement) { it.parentNode }.last() === getBody()) {
                val iNodeId = v.getAttributes().get("id")
                val _iNodeId = UniUtil.getString(iNodeId)
                if (_iNodeId == id) {
                    return v as UniElement
                }
            }
        }
        return null;
    }
    /**
     * Filled by waitNativeRender and drained first-in, first-out by onLayoutFinish.
     */
    private val waitNativeRenderCallBacks = ArrayList<() -> Unit>()
    override fun waitNativeRender(callback: () -> Unit) {
        // 没有待处理的更新时立即回调，否则等布局完成后回调
        if (!pageNode.bodyNode.hasUpdates() && !pageNode.bodyNode.isDescendantDirty()) {
            // When nothing is pending, the callback runs synchronously on the caller's thread
            // before waitNativeRender returns.
            callback.invoke()
        } else {
            waitNativeRenderCallBacks.add(callback)
        }
    }
    override fun onLayoutStart() {
    }
    override fun onLayoutFinish() {
        // Each callback is removed before it runs, and the size is checked again on every pass.
        // Callbacks added while draining, for example by a callback that calls waitNativeRender
        // again, run in this same loop.
        while (waitNativeRenderCallBacks.size > 0) {
            val callback = waitNativeRenderCallBacks.removeAt(0)
            callback.invoke()
        }
    }
    override fun updatePageStyle( data: Map<String, Any>) {
        pageNode.updatePageStyle(data)
    }

    override fun querySelector( selector: String): UniElement? {
        return this.getBody().querySelector(selector)
    }
    override fun querySelectorAll( selector: String) : UTSArray<UniElement>{
        return this.getBody().querySelectorAll(selector)
    }

    /**
     * 设置主动下拉刷新背景色
     */
    public fun setRefreshBackgroundColor(color: Int) {
        this.pageNode.setRefreshBackgroundColor(color)
    }
    public fun dispatchTouchEvent(context: Any, ev: MotionEvent?) {
        // Touch events go to the page node's proxy together with the caller-supplied context.
        this.pageNode.proxy.dispatchTouchEvent(context, ev);
    }

    public fun getDomJson(): String{
        return this.pageNode.bodyNode.domJson
    }

    /**
     * Falls back to an empty object when parsing yields null.
     */
    public fun getDomJsonObject(): UTSJSONObject {
        // The body's DOM JSON text, parsed.
        return JSON.parseObject(this.pageNode.bodyNode.domJson) ?: UTSJSONObject()
    }

    fun onRenderAfter() {
        this.pageNode.onRenderAfter()
    }

    override fun getShareElementsView(): List<Pair<View, String>>? {
        return pageNode.getShareElementsView()
    }

    override fun getShareElementKeys(): List<String>? {
        return pageNode.getShareElementKeys()
    }

    override fun findShareElementViewsByKeys(list: MutableList<String>): List<Pair<View, String>>? {
        return pageNode.findShareElementViewsByKeys(list)
    }

    override fun findShareElementMapByKeys(list: MutableList<String>): Map<String, View>? {
        return pageNode.findShareElementMapByKeys(list)
    }

    override fun findShareElementViewByKey(key: String): View? {
        return pageNode.findShareElementViewByKey(key)
    }
}
