/*
 * Keeps a registry of native pages by id and runs their show and close transitions through two
 * FIFO queues, one for dialog pages and one for ordinary pages. createPage and createDialogPage
 * put pages into the cache, and showPage and closePage add a RouteTask to the matching queue and
 * then try to run it. Each queue runs one task at a time: its busy flag is cleared only in the
 * completion callback, which then starts the next task. pauseRoute stops new tasks from starting,
 * and resumeRoute starts both queues again. frameList and dialogPageList record the pages that are
 * shown, and getTopPage reads them.
 */
package io.dcloud.uniapp.appframe

import io.dcloud.transition.DialogPage
import io.dcloud.transition.NativePageImpl
import io.dcloud.transition.UniAppInstance
import io.dcloud.uniapp.runtime.UniNativePage
import io.dcloud.uts.Map

class UniPageManagerImpl (var app : UniAppInstance) : IUniNativePageManager {
    private val SHOW = "SHOW"
    private val HIDE = "HIDE"
    private val CLOSE = "CLOSE"
    /**
     * Map keyed by pageId; adding a page whose id is already present replaces the old entry
     * without destroying it.
     */
    class PageCache {
        var pageMap : MutableMap<String, UniNativePage> = mutableMapOf()
        /**
         * Destroys each cached page that implements IUniNativePage, then empties the map.
         */
        fun destroyAll(){
            pageMap.forEach { (_, v) ->
                (v as? IUniNativePage)?.destroy()
            }
            pageMap.clear()
        }
        fun addPage(page:UniNativePage){
            pageMap[page.pageId] = page
        }
        fun findPage(pageId: String):UniNativePage?{
            return pageMap[pageId]
        }

        /**
         * Returns a new list, so later adds and removes do not change a list a caller already
         * holds.
         */
        fun getAllPages2(): List<UniNativePage> {
            return ArrayList(pageMap.values)
        }
        fun removePage(page:UniNativePage){
            pageMap.remove(page.pageId)
        }
    }
    private var pageCacheMap :PageCache = PageCache()

    /**
     * 页面队列
     */
    private val frameList: MutableList<UniNativePage> = mutableListOf<UniNativePage>();

    /**
     * 弹窗页面队列
     */
    private val dialogPageList: MutableList<DialogPage> = mutableListOf<DialogPage>();
    private var isPause = false
    /**
     * One queued transition: type is SHOW or CLOSE, and callback runs once the transition
     * completes.
     */
    class RouteTask(val page:UniNativePage,val type:String,
                    val options: Map<String, Any?>?,val callback: (() -> Unit)?)
    private val dialogRouteQueue = ArrayDeque<RouteTask>()
    private var dialogRouteQueueing = false
    /**
     * Starts the next dialog task only when the queue is not empty, no task is running and routing
     * is not paused.
     */
    private fun exeDialogRouteQueue(){
        if(dialogRouteQueue.isNotEmpty() && !dialogRouteQueueing && !isPause){
            val task = dialogRouteQueue.removeFirst()
            // Set before the UI work starts, so calls to showPage or closePage made during the
            // transition only enqueue their task.
            dialogRouteQueueing = true
            if(task.type==SHOW){
                val dialog = task.page as? DialogPage
                dialog?.let {
                    dialogPageList.add(it)
                    // The completion callback clears the flag and calls this method again, so
                    // queued tasks run one after another in the order they were added.
                    it.showDialogOnUI(task.options) {
                        dialogRouteQueueing = false
                        task.callback?.invoke()
                        exeDialogRouteQueue()
                    }
                }
            }else if(task.type==CLOSE){
                val dialog = task.page as? DialogPage
                dialog?.let {
                    dialogPageList.remove(it)
                    // After the dialog is hidden, the page is removed from the cache and the
                    // caller's callback runs before the page is destroyed; only then does the next
                    // task start.
                    it.hideDialog(task.options) {
                        pageCacheMap.removePage(task.page)
                        dialogRouteQueueing = false
                        task.callback?.invoke()
                        (task.page as IUniNativePage).destroy()
                        exeDialogRouteQueue()
                    }
                }
            }
        }
    }

    private val routeQueue = ArrayDeque<RouteTask>()
    private var routeQueueing = false
    /**
     * Same scheme as the dialog queue, but for ordinary pages, which are opened and closed through
     * app.activityManager.
     */
    private fun exeRouteQueue(){
        if(routeQueue.isNotEmpty() && !routeQueueing && !isPause){
            val task = routeQueue.removeFirst()
            routeQueueing = true
            if(task.type==SHOW){
                // The page is added to frameList before its activity starts, so getTopPage already
                // sees it during the transition.
                frameList.add(task.page)
                app.activityManager.startPageActivity(task.page,task.options){
                    routeQueueing = false
                    task.callback?.invoke()
                    exeRouteQueue()
                }
            }else if(task.type==CLOSE){
                frameList.remove(task.page)
                app.activityManager.closePageActivity(task.page,task.options){
                    pageCacheMap.removePage(task.page)
                    routeQueueing = false
                    task.callback?.invoke()
                    (task.page as IUniNativePage).destroy()
                    exeRouteQueue()
                }
            }
        }
    }
    override fun createPage(pageUrl: String, pageId: String, pageStyle: Map<String, Any?>, pageOptions: Map<String, Any?>?
    ): UniNativePage {
        val page = NativePageImpl(app, pageUrl,pageId,pageStyle);
        pageCacheMap.addPage(page)
        return page;
    }

    override fun createDialogPage(pageUrl: String, pageId: String, pageStyle: Map<String, Any?>, parentPage: UniNativePage?, dialogOptions: Map<String, Any?>?, pageOptions: Map<String, Any?>?):UniNativePage {
        val dialogPage = DialogPage(app,pageUrl,pageId,pageStyle,parentPage = parentPage,dialogOptions = dialogOptions)
        pageCacheMap.addPage(dialogPage)
        return dialogPage
    }

    override fun findPageById(pageId: String): UniNativePage? {
        return pageCacheMap.findPage(pageId);
    }

    fun showPage(pageId: String, op: Map<String, Any?>?) {
        val page = findPageById(pageId)
        page?.let {
            showPage(it,op,null)
        }
    }

    /**
     * Pages whose type is "dialog" go to the dialog queue, and all other pages go to the page
     * queue.
     */
    override fun showPage(page: UniNativePage, options: Map<String, Any?>?, function: (()-> Unit)?) {
        if(page.type == "dialog"){
            dialogRouteQueue.add(RouteTask(page, SHOW, options, function))
            exeDialogRouteQueue()
        }else{
            routeQueue.add(RouteTask(page, SHOW, options, function))
            exeRouteQueue()
        }
    }

    fun hidePage(pageId: String, options: Map<String, Any?>?) {
        val page = findPageById(pageId)
        page?.let {
            hidePage(it,options)
        }
    }

    override fun hidePage(page: UniNativePage, options: Map<String, Any?>?) {
        //不支持
    }

    /**
     * An id that is not in the cache is ignored.
     */
    fun closePage(pageId: String, options: Map<String, Any?>?) {
        val page = pageCacheMap.findPage(pageId)
        page?.let {
            closePage(it,options,null)
        }
    }

    override fun closePage(page: UniNativePage, options: Map<String, Any?>?, function: (()-> Unit)?) {
        if(page.type == "dialog"){
            dialogRouteQueue.add(RouteTask(page, CLOSE, options, function))
            exeDialogRouteQueue()
        }else{
            routeQueue.add(RouteTask(page, CLOSE, options, function))
            exeRouteQueue()
        }
    }

    /**
     * Walks frameList from newest to oldest and stops at the first page that is not a dialog. When
     * typeAll is true, the last dialog in dialogPageList replaces that page if the dialog's
     * nativePage is null or is that page. Example: frameList [A, B] and dialog D with nativePage B
     * give D when typeAll is true and B when it is false. If D's nativePage were A, the result is
     * B either way.
     */
    override fun getTopPage(typeAll: Boolean): UniNativePage? {
       if(frameList.isEmpty()){
           return null
       }
        for (i in frameList.reversed()) {
            if (i.type != "dialog") {
                if (typeAll && dialogPageList.isNotEmpty()) {
                    val j = dialogPageList[dialogPageList.lastIndex]
                    if (j.nativePage == null || j.nativePage == i) {
                        return j
                    }
                }
                return i
            }
        }
        return null
    }

    override fun getAllPages(): List<UniNativePage> {
        return pageCacheMap.getAllPages2()
    }
    /**
     * Clears frameList and destroys every cached page.
     */
    override fun destroy() {
        frameList.clear()
        pageCacheMap.destroyAll()
    }

    private var pageCloseCallback : ((String, String) -> Unit)? = null;
    override fun setPageCloseCallback(function: (String,String)-> Unit) {
        pageCloseCallback = function
    }

    /**
     * The callback receives pageUrl first and pageId second, the reverse of this method's
     * parameter order.
     */
    override fun onPageClose(pageId:String,pageUrl:String) {
        pageCloseCallback?.invoke(pageUrl,pageId)
    }

    override fun pauseRoute() {
        isPause = true
    }

    override fun resumeRoute() {
        // The pause flag is cleared first so that both queue runners pass their pause check; the
        // page queue is resumed before the dialog queue.
        isPause = false
        exeRouteQueue()
        exeDialogRouteQueue()
    }

}
