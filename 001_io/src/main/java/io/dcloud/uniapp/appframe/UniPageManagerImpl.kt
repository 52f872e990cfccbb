/*
 * Keeps every page it creates in a cache keyed by pageId and runs show and close requests one at a
 * time. Ordinary pages go through routeQueue, which opens or closes activities via
 * app.activityManager. Dialog pages without a parent go through dialogRouteQueue, and dialogs with
 * a parent are handed to that parent's own queue. Each queue marks itself busy and runs its head
 * route; the completion callback clears the flag, runs the caller's callback and starts the next
 * route. frameList and dialogPageList record stacking order for getTopPage, and pauseRoute halts
 * dequeuing until resumeRoute.
 */
package io.dcloud.uniapp.appframe

import io.dcloud.transition.UniAppInstance
import io.dcloud.transition.DialogPage
import io.dcloud.uniapp.runtime.UniNativePage
import io.dcloud.uts.Map

class UniPageManagerImpl(var app: UniAppInstance) : IUniNativePageManager {

    /**
     * Route types are compared with ==, which in Kotlin compares string content.
     */
    private val SHOW = "SHOW";
    private val HIDE = "HIDE";
    private val CLOSE = "CLOSE";

    private var pageCacheMap = PageCache()

    /**
     * Holds non-dialog pages in show order. A page is appended when its SHOW route starts and
     * removed when its CLOSE route starts, before the activity call completes.
     */
    private var frameList: MutableList<UniNativePage> = mutableListOf()
    /**
     * Holds dialogs shown through exeDialogRoute, newest last; getTopPage reads only the last
     * entry.
     */
    private var dialogPageList: MutableList<DialogPage> = mutableListOf()


    /**
     * LinkedHashMap keeps creation order for getPages. Putting an existing pageId replaces its
     * page but keeps its original position.
     */
    class PageCache() {
        @JvmField
        var pageMap: MutableMap<String, UniNativePage> = LinkedHashMap()
        // Only entries implementing IUniNativePage are destroyed, but every entry is removed.
        fun clear() {
            pageMap.forEach {
                val page = it.value
                if (page is IUniNativePage) {
                    page.destroy()
                }
            }
            pageMap.clear()
        }

        fun put(page: UniNativePage) {
            pageMap.put(page.pageId, page)
        }

        fun get(pageId: String): UniNativePage? {
            return pageMap.get(pageId)
        }

        fun getPages(): List<UniNativePage> {
            return pageMap.values.toList()
        }

        fun remove(page: UniNativePage) {
            pageMap.remove(page.pageId)
        }
    }

    /**
     * The page is only cached here; nothing is shown until a SHOW route for it runs.
     */
    override fun createPage(
        pageUrl: String,
        pageId: String,
        pageStyle: Map<String, Any>,
        pageOptions: Map<String, Any>?
    ): UniNativePage {
        //创建一个页面
        var page = UniAppFramePage(app, pageUrl, pageId, pageStyle as Map<String, Any?>)
        pageCacheMap.put(page)
        return page
    }

    override fun createDialogPage(
        pageUrl: String,
        pageId: String,
        pageStyle: Map<String, Any>,
        parentPage: UniNativePage?,
        dialogOptions: Map<String, Any>?,
        pageOptions: Map<String, Any>?
    ): UniNativePage {
        var dialogPage =
            DialogPage(
                app,
                pageUrl,
                pageId,
                pageStyle,
                parentPage as? IUniNativePage,
                dialogOptions
            )
        pageCacheMap.put(dialogPage)
        return dialogPage
    }

    override fun findPageById(pageId: String): UniNativePage? {
        return pageCacheMap.get(pageId)
    }

    fun showPage(
        pageId: String,
        op: Map<String, Any?>?
    ) {
        val page = findPageById(pageId)
        if (page != null) {
            showPage(page, op, null)
        }
    }

    override fun showPage(
        page: UniNativePage,
        options: Map<String, Any?>?,
        function: (() -> Unit)?
    ) {
        // A page typed dialog that is not a DialogPage matches neither branch, so the request is
        // dropped and function is never called.
        if (page.type == "dialog") {
            var dialogPage = page as? DialogPage;
            if (dialogPage != null) {
                var parentPage: IUniNativePage? = dialogPage.getNativePage() as IUniNativePage?;
                var dialogPageRoute = PageRoute(page, SHOW, options, function)
                if (parentPage == null) {
                    //如果父页面为空，放在最外层执行。否则放到父页面的任务队列中等待执行
                    dialogRouteQueue.add(dialogPageRoute)
                    exeDialogRouteQueue();
                } else {
                    parentPage.dialogPageRouteQueue.add(dialogPageRoute);
                    parentPage.exeDialogRouteQueue();
                }
            }
        } else {
            routeQueue.add(PageRoute(page, SHOW, options, function))
            exeRouteQueue()
        }
    }

    /**
     * fucnction is the queue's continuation and runs last inside the UI completion, after the
     * route's own callback. For CLOSE, the page leaves the cache before the callback runs, so
     * findPageById already returns null there. The page is destroyed before the next route starts.
     */
    fun exeDialogRoute(dialogPageRoute: PageRoute, fucnction: (() -> Unit)?) {
        if (dialogPageRoute.type == SHOW) {
            if (dialogPageRoute.page is DialogPage) {
                dialogPageList.add(dialogPageRoute.page as DialogPage);
                (dialogPageRoute.page as DialogPage).showDialogOnUI(dialogPageRoute.options as Map<String, Any>?) {
                    dialogPageRoute.callback?.invoke();
                    fucnction?.invoke();
                }
            }
        } else if (dialogPageRoute.type == CLOSE) {
            if (dialogPageRoute.page is DialogPage) {
                dialogPageList.remove(dialogPageRoute.page as DialogPage);
                (dialogPageRoute.page as DialogPage).hideDialog(dialogPageRoute.options as Map<String, Any>?) {
                    pageCacheMap.remove(dialogPageRoute.page);
                    dialogPageRoute?.callback?.invoke();
                    (dialogPageRoute.page as IUniNativePage).destroy();
                    fucnction?.invoke();
                }
            }
        }
    }

    private var dialogRouteQueue = ArrayDeque<PageRoute>()
    /**
     * Stays true from the moment a dialog route is taken until its completion, so calls made
     * meanwhile only enqueue.
     */
    private var dialogRouteQueueing: Boolean = false

    /**
     * Does nothing while the queue is empty, busy or paused; a paused queue keeps its entries
     * until resumeRoute calls this again.
     */
    private fun exeDialogRouteQueue() {
        if (dialogRouteQueue.isEmpty() || dialogRouteQueueing || isPause) {
            return
        }
        val dialogPageRoute = dialogRouteQueue.removeFirst()
        dialogRouteQueueing = true;
        exeDialogRoute(dialogPageRoute) {
            dialogRouteQueueing = false;
            exeDialogRouteQueue();
        }
    }

    fun hidePage(pageId: String, options: Map<String, Any?>?) {
        val page = findPageById(pageId)
        if (page != null) {
            hidePage(page, options)
        }
    }

    override fun hidePage(page: UniNativePage, options: Map<String, Any?>?) {
    }

    fun closePage(pageId: String, options: Map<String, Any?>?) {
        val page = pageCacheMap.get(pageId)
        if (page != null) {
            closePage(page, options, null)
        }
    }

    override fun closePage(
        page: UniNativePage,
        options: Map<String, Any?>?,
        function: (() -> Unit)?
    ) {
        if (page.type == "dialog") {
            var dialogPage = page as? DialogPage;
            if (dialogPage != null) {
                var parentPage: IUniNativePage? = dialogPage.getNativePage() as IUniNativePage?;
                var dialogPageRoute = PageRoute(page, CLOSE, options, function);
                if (parentPage == null) {
                    dialogRouteQueue.add(dialogPageRoute);
                    exeDialogRouteQueue();
                } else {
                    parentPage.dialogPageRouteQueue.add(dialogPageRoute);
                    parentPage.exeDialogRouteQueue();
                }
            }
        } else {
            routeQueue.add(PageRoute(page, CLOSE, options, function))
            exeRouteQueue()
        }
    }

    open class PageRoute(
        val page: UniNativePage,
        val type: String,
        val options: Map<String, Any?>?,
        val callback: (() -> Unit)?
    ) {

    }

    /**
     * Looks only at the newest non-dialog frame. Without typeAll that frame is returned. With
     * typeAll, the last shown dialog wins when it has no parent page or its parent is that frame;
     * otherwise the frame is returned. For example, frames [A, B] with a last dialog whose parent
     * is A return B.
     */
    override fun getTopPage(typeAll: Boolean): UniNativePage? {
        if (frameList.isNotEmpty()) {
            for (i in frameList.reversed()) {
                if (!i.type.equals("dialog")) {
                    if (!typeAll) {
                        return i
                    } else {
                        if (dialogPageList.isNotEmpty()) {
                            val l = dialogPageList.last();
                            if (l.getNativePage() == null) {
                                return l;
                            } else if (l.getNativePage() == i) {
                                return l;
                            } else {
                                return i;
                            }
                        } else {
                            return i;
                        }
                    }
                }
            }
            return null;
        }
        return null;
    }

    override fun getAllPages(): List<UniNativePage> {
        return pageCacheMap.getPages();
    }

    /**
     * Clearing the cache also destroys the cached pages through PageCache.clear.
     */
    override fun destroy() {
        frameList.clear()
        pageCacheMap.clear()
    }

    /**
     * Set by setPageCloseCallback; onPageClose passes pageUrl first, the reverse of its own
     * parameter order.
     */
    private var function: ((pageUrl: String, pageId: String) -> Unit)? = null

    override fun setPageCloseCallback(function: (pageUrl: String, pageId: String) -> Unit) {
        this.function = function
    }

    override fun onPageClose(pageId: String, pageUrl: String) {
        function?.invoke(pageUrl, pageId)
    }

    /**
     * Checked only when a route is dequeued. A route already running still completes, and its
     * follow-up call then returns early.
     */
    private var isPause: Boolean = false
    override fun pauseRoute() {
        isPause = true
    }

    override fun resumeRoute() {
        isPause = false
        // Both routeQueue and the top-level dialogRouteQueue are restarted here.
        exeRouteQueue()
        exeDialogRouteQueue()
    }

    private var routeQueue = ArrayDeque<PageRoute>()
    private var routeQueueing: Boolean = false
    /**
     * The busy flag is cleared before the route callback, so a callback that queues another route
     * starts it at once. The trailing exeRouteQueue call then returns early if that route is still
     * running.
     */
    private fun exeRouteQueue() {
        if (routeQueue.isEmpty() || routeQueueing || isPause) {
            return;
        }
        val pageRoute = routeQueue.removeFirst();
        routeQueueing = true;
        if (pageRoute.type == SHOW) {
            frameList.add(pageRoute.page);
            app.activityManager.startPageActivity(pageRoute.page, pageRoute.options) {
                routeQueueing = false;
                pageRoute?.callback?.invoke();
                //循环查询
                exeRouteQueue();
            }
        } else if (pageRoute.type == CLOSE) {
            // On CLOSE the cache entry is removed and the page destroyed only in the completion,
            // and the callback runs before destroy.
            frameList.remove(pageRoute.page);
            app.activityManager.closePageActivity(pageRoute.page, pageRoute.options) {
                pageCacheMap.remove(pageRoute.page);
                routeQueueing = false;
                pageRoute?.callback?.invoke();
                (pageRoute.page as IUniNativePage).destroy();
                //循环查询
                exeRouteQueue();
            }
        }
    }

}
