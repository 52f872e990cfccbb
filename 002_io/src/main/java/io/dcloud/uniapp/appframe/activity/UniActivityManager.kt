/*
 * Opens and closes native pages as Android activities for one app. startPageActivity moves to the
 * main thread, then either loads the page into a launch or restarted activity that has no page
 * yet, or starts a new activity chosen by page type and orientation, using a custom or
 * shared-element animation. Open callbacks are kept by page id and run by onActivityShow after the
 * page's animDuration. closePageActivity dispatches onUnload and closes on the UI thread, choosing
 * the close animation from the given data or from the options cached at open. The stack filled
 * through push and pop locates the page below a closing one and drives finishAllActivity.
 */
package io.dcloud.uniapp.appframe.activity

import android.app.Activity
import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Intent
import android.util.Pair
import android.view.View
import io.dcloud.transition.AnimationHelper
import io.dcloud.transition.MainThreadHandler
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.IUniNativePage
import io.dcloud.uniapp.appframe.constant.IntentConst
import io.dcloud.uniapp.appframe.ui.PageFrameView
import io.dcloud.uniapp.runtime.UniNativePage
import io.dcloud.uniapp.util.EventDataHelper
import io.dcloud.uniapp.util.UniUtil
import java.lang.ref.WeakReference
import java.util.Stack

/**
 * singleThread only affects closePageActivity, where it allows a synchronous close when already on
 * the UI thread.
 */
class UniActivityManager(var appid: String, var singleThread: Boolean) {
    //当前页面
    private var topActivityRef: WeakReference<Activity>? = null

    /**
     * The reference is weak so a finished activity is not kept alive; onActivityResumed sets it.
     */
    fun setTopActivity(activity: Activity) {
        topActivityRef?.clear()
        topActivityRef = WeakReference(activity)
    }
    //页面栈
    private val activityStack = Stack<Activity>()
    //页面打开完成回调
    private val showCallbackMap: MutableMap<String, (() -> Unit)?> = linkedMapOf()
    //开启页面
    private fun startActivity(
        page: IUniNativePage,
        options: io.dcloud.uts.Map<String, Any?>?,
        callback: (() -> Unit)?
    ) {
        //子页面不开新的activity
        if (page.isChild) {
            // Child pages get no activity of their own. A zero duration makes showFinish run the
            // stored callback without delay.
            showCallbackMap[page.pageId] = callback
            page.animDuration = 0L
            return
        }
        val intent = Intent()
        intent.putExtra(IntentConst.PAGE_ID, page.pageId)
        intent.putExtra(IntentConst.PAGE_URL, page.pageUrl)
        intent.putExtra(IntentConst.APPID, appid)
        val isDialogPage = page.type == "dialog"
        val topActivity = getTopActivity()
        // Without a live top activity, the else branch starts the first page from the application
        // context.
        if (null != topActivity && !topActivity.isDestroyed) {
            //设置回调
            showCallbackMap[page.pageId] = callback
            val pageActivity = topActivity as? UniPageActivity
            // A UniPageActivity with no page, which is either the launch activity or restarted,
            // takes the page directly instead of starting a new activity.
            if (pageActivity != null && !pageActivity.hasPage()
                && (pageActivity.isLaunch() || pageActivity.activityRestart)
            ) {
                pageActivity.pageId = page.pageId
                pageActivity.appId = appid
                //首页不加载动画
                page.animDuration = 0L
                //不开新activity
                pageActivity.loadPage(page)
                return
            }
            //根据页面配置选择UniPageActivity
            if (isDialogPage) {
                intent.setComponent(
                    ComponentName(
                        topActivity,
                        UniDialogPageActivity::class.java
                    )
                )
            } else {
                val screenOrientation = page.pageOrientation
                if (screenOrientation == "portrait") {
                    intent.setComponent(
                        ComponentName(
                            topActivity,
                            UniPortraitPageActivity::class.java
                        )
                    )
                } else if (screenOrientation == "landscape") {
                    intent.setComponent(
                        ComponentName(
                            topActivity,
                            UniLandscapePageActivity::class.java
                        )
                    )
                } else {
                    intent.setComponent(
                        ComponentName(
                            topActivity,
                            UniPageActivity::class.java
                        )
                    )
                }
            }
            //auto 动画默认使用 pop-in
            var openAnimation = "none"
            // Null options mean "none". "auto" is also rewritten inside options, so the cached
            // startAnimationOption later holds "pop-in".
            if (options != null) {
                openAnimation = UniUtil.getString(options["animationType"]) ?: "none"
                if (openAnimation == "auto") {
                    openAnimation = "pop-in"
                    options["animationType"] = openAnimation
                }
            }
            //缓存原本的打开参数，关闭时使用
            page.startAnimationOption = options
            //设置动画时长
            page.animDuration = 300L
            // Views stay null unless there is an animation, at least one share key and a
            // UniPageActivity on top.
            var views: List<Pair<View, String>>? = null
            //加载共享元素配置
            val shareElementKeys = page.shareElementKeys
            //有共享元素
            if (openAnimation != "none" && shareElementKeys.isNotEmpty() && pageActivity != null) {
                //去获取这些共享元素
                views = pageActivity?.findShareElementViewsByKeys(shareElementKeys)
            }
            // The shared-element path runs only when at least one view was found; otherwise a
            // custom animation is used.
            if (views != null && !views.isEmpty()) {
                // slide-in-right 时使用透明的activity进行启动
                if (openAnimation=="slide-in-right") {
                    intent.setComponent(
                        ComponentName(
                            topActivity,
                            UniTranslucentActivity::class.java
                        )
                    )
                }
                page.isShareElementAnimation = true
                intent.putExtra("isShareElementAnimation", true)
                // Views are keyed by transition name; closeActivity later looks up these keys in
                // the activity below.
                val map: MutableMap<String, Any?> = LinkedHashMap()
                for (viewPair in views) {
                    map[viewPair.second] = viewPair.first
                }
                pageActivity?.setEnterSharedElementParentPage(page)
                page.enterSharedElementParentPage?.shareElementAnimationType = "enter"
                page.enterSharedElementViewMap = map
                topActivity.startActivity(
                    intent,
                    ActivityOptions.makeSceneTransitionAnimation(
                        topActivity, *views.toTypedArray()
                    ).toBundle()
                )
            } else {
                page.isShareElementAnimation = false
                // Opening passes 1 to AnimationHelper; closeActivity passes 2.
                var animation = AnimationHelper
                topActivity.startActivity(
                    intent,
                    ActivityOptions.makeCustomAnimation(
                        topActivity,
                        animation.getEnterAnim(
                            1,
                            openAnimation
                        ),
                        animation.getExitAnim(
                            1,
                            openAnimation
                        )
                    ).toBundle()
                )
            }
        } else {
            //第一次打开页面时
            showCallbackMap[page.pageId] = callback
            //首个页面使用默认动画
            intent.setComponent(
                ComponentName(
                    UniSDKEngine.mApplication,
                    UniPageActivity::class.java
                )
            )
            // NEW_TASK is required when starting an activity from a non-Activity context such as
            // the Application.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            UniSDKEngine.mApplication.startActivity(intent)
        }
    }

    /**
     * The callback runs on the DOM queue after animDuration: 0 for child or reused pages and 300
     * ms for new activities. A null callback is skipped, but the container is still notified.
     */
    private fun showFinish(page: IUniNativePage, callback: (() -> Unit)?) {
        val dom = page.containerView as? PageFrameView
        if (null != dom) {
            dom.onShowFinish()
        }
        //动画完成调用页面完成回调
        UniSDKEngine.getQueueManager().runOnDomQueueDelay(
            { if (null != callback) callback() },
            page.animDuration
        )
    }

    private fun closeActivity(
        page: IUniNativePage,
        data: io.dcloud.uts.Map<String, Any?>?,
        function: () -> Unit
    ) {
        //子页面或没有activity时直接在dom线程回调
        if (page.pageActivity == null || page.isChild) {
            // Nothing is finished here; the callback only runs on the DOM queue.
            UniSDKEngine.getQueueManager().runOnDomQueue { function() }
            return
        }
        val pageActivity = page.pageActivity
        if (null == pageActivity) {
            return
        }
        var closeAnimation = "none"
        // Without close data, the animation cached at open is reused, or "none" if there is none.
        // Example: a page opened with "auto" cached "pop-in", so closing with no data or with
        // "auto" both give "pop-in".
        if (data == null || data.isEmpty()) {
            val hideAnimation = page.startAnimationOption
            if (hideAnimation != null && !hideAnimation.isEmpty()) {
                closeAnimation = UniUtil.getString(hideAnimation["animationType"]) ?: "none"
            }
        } else {
            closeAnimation = UniUtil.getString(data["animationType"]) ?: "none"
            if (closeAnimation == "auto") {
                closeAnimation = UniUtil.getString(page.startAnimationOption?.get("animationType"), "none") ?: "none"
            }
        }
        var shareElementCloseActivity = false
        // 判断当前是否在跳转到下一个activity时关联了共享元素动画
        if (page.isShareElementAnimation) {
            // This takes the entry below the closing activity in the stack, or none when it is
            // the bottom entry or is not in the stack.
            val closingIndex = activityStack.indexOf(pageActivity)
            // An index of 0 (bottom entry) or -1 (not in the stack) yields no previous activity.
            val previousActivity = if (closingIndex > 0) activityStack.get(closingIndex - 1) else null
            val previousActivityShareElementViewMap = page.enterSharedElementViewMap
            if (previousActivity is UniPageActivity && previousActivityShareElementViewMap != null) {
                val views =
                    previousActivity.findShareElementViewsByKeys(previousActivityShareElementViewMap!!.keys.toList())
                // A shared-element close happens only if the activity below still shows at least
                // one matching view.
                shareElementCloseActivity = views != null && !views.isEmpty()
            }
        }
        pageActivity.pageActivityFinish(function, shareElementCloseActivity)
        if (!shareElementCloseActivity) {
            // On a plain close, the shared-element flag is cleared and the transition is
            // overridden right after the finish call.
            page.isShareElementAnimation = false
            //手动实现activity关闭动画
            val pageActivity = page.pageActivity
            if (pageActivity != null) {
                val animation = AnimationHelper
                pageActivity.overridePendingTransition(
                    animation.getEnterAnim(
                        2,
                        closeAnimation
                    ), animation.getExitAnim(2, closeAnimation)
                )
            }
        }
    }

    fun getTopActivity(): Activity? {
        return topActivityRef?.get()
    }

    fun pushActivity(activity: Activity) {
        // Duplicates are ignored, so repeated create callbacks leave a single entry.
        if (!activityStack.contains(activity)) {
            this.activityStack.push(activity)
        }
    }

    fun popActivity(activity: Activity) {
        this.activityStack.remove(activity)
    }

    fun startPageActivity(
        page: UniNativePage,
        options: io.dcloud.uts.Map<String, Any?>?,
        callback: () -> Unit
    ) {
        // The start runs on the main thread because it touches activities and views.
        MainThreadHandler.post {
            startActivity(page as IUniNativePage, options, callback)
        }
    }

    fun onActivityShow(page: IUniNativePage) {
        val event = EventDataHelper.getPageEventData("onShow")
        //通知页面触发onShow
        page.dispatchPageEvent(event.type, event)
        //activity生命周期调用完成后执行展开页面回调
        showFinish(page, showCallbackMap.remove(page.pageId))
    }

    fun closePageActivity(
        page: UniNativePage,
        data: io.dcloud.uts.Map<String, Any?>?,
        function: () -> Unit
    ) {
        // Pages that are not IUniNativePage are ignored, and function is never called.
        if (page is IUniNativePage) {
            val event = EventDataHelper.getPageEventData("onUnload")
            page.dispatchPageEvent(event.type, event)
            //已在UI线程时直接关闭，否则切换到UI线程关闭
            if (singleThread && UniSDKEngine.getQueueManager().isOnUIThread()) {
                closeActivity(page, data, function)
            } else {
                UniSDKEngine.getQueueManager().runOnUIQueue(
                    { closeActivity(page, data) { UniSDKEngine.getQueueManager().runOnDomQueue { function() } } })
            }
        }
    }

    fun destroy() {
        // Pending open callbacks are dropped and the activity stack is left unchanged.
        topActivityRef?.clear()
        showCallbackMap.clear()
    }

    /**
     * 结束所有启动的activity
     */
    fun finishAllActivity() {
        // Activities are finished from the top down, each without a transition.
        while (!activityStack.isEmpty()) {
            val activity = activityStack.pop()
            if (activity is UniPageActivity) {
                (activity as UniPageActivity).pageActivityFinish()
            } else {
                activity.finish()
            }
            activity.overridePendingTransition(0, 0)
        }
        //销毁应用
        MainThreadHandler.postDelayed(Runnable {
            UniSDKEngine.getAppHost()?.destroyApp()
        }, 20L)
    }
}
