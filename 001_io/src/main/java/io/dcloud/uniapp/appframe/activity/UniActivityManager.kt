/*
 * Opens, closes and tracks the Android activities that host native pages for one app.
 * startPageActivity hops to the main thread, where startActivity does one of three things: it
 * loads the page into an empty launch or restarted activity, starts an activity class chosen from
 * the page's settings, or starts one from the application in a new task. Each page's show callback
 * waits in showCallbackMap until onActivityShow removes it and runs it after the page's
 * animDuration. closePageActivity dispatches onUnload, then closes on the UI thread with a
 * shared-element or custom exit animation. pushActivity and popActivity keep the stack that
 * finishAllActivity drains before destroying the app.
 */
package io.dcloud.uniapp.appframe.activity

import android.app.Activity
import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Pair
import android.view.View
import io.dcloud.animation.AnimationResolver
import io.dcloud.animation.MainThreadHandler
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.IUniNativePage
import io.dcloud.uniapp.appframe.constant.IntentConst
import io.dcloud.uniapp.appframe.ui.PageFrameView
import io.dcloud.uniapp.runtime.UniNativePage
import io.dcloud.uniapp.util.EventDataHelper
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.Map
import java.lang.ref.WeakReference
import java.util.LinkedHashMap
import java.util.Stack

internal class UniActivityManager(var appid: String, var singleThread: Boolean) {

	/**
	 * Held weakly so the activity can still be collected; getTopActivity then returns null, the
	 * same as when nothing was set.
	 */
	private var topActivity: WeakReference<Activity>? = null
	/**
	 * Keeps push order, so closeActivity can find the activity below the one closing;
	 * finishAllActivity drains it.
	 */
	private val activityStack = Stack<Activity>();
	/**
	 * Keyed by pageId; starting the same pageId again replaces the earlier callback.
	 */
	private val showCallbackMap: MutableMap<String, () -> Unit> =
		mutableMapOf<String, () -> Unit>()

	private fun startActivity(
		page: IUniNativePage,
		options: Map<String, Any?>?,
		callback: () -> Unit,
	) {
		// 创建Intent来启动Activity
		if(page.isChild){
			// Child pages get no activity of their own: the callback is parked and the duration
			// set to zero, so showFinish runs it with no delay.
			showCallbackMap[page.pageId] = callback;
			page.animDuration = 0;
			return
		}
		val intent = Intent()
		intent.putExtra(IntentConst.PAGE_ID, page.pageId)
		intent.putExtra(IntentConst.APPID, appid)
		val isDialog = page.type == "dialog"
		val topActivity = getTopActivity()
		// 检查顶部Activity是否有效，然后将Intent发送出去
		if (null != topActivity && !topActivity.isDestroyed()) {
			showCallbackMap[page.pageId] = callback;
			// An empty UniPageActivity that was just launched or restarted loads the page in place
			// instead of starting another activity, so no transition plays and the duration is
			// zero.
			if (topActivity is UniPageActivity && !topActivity.hasPage() && (topActivity.isLaunch() || topActivity.activityRestart)) {
				topActivity.setPageId(page.pageId)
				topActivity.setAppId(appid)
				page.animDuration = 0;
				topActivity.loadPage(page)
				return;
			}
			val pageAndroidActivityName = page.pageAndroidActivityName
			// Chooses the component in this priority: dialog, then the page's declared activity if
			// the package manager resolves it, then portrait, then landscape, then
			// UniPageActivity; the block's value is unused.
			run {
				if (isDialog) {
					intent.setComponent(ComponentName(topActivity, UniDialogPageActivity::class.java))
					return@run true
				}
				if (null != pageAndroidActivityName) {
					intent.setComponent(ComponentName(topActivity, pageAndroidActivityName))
					// If the declared class does not resolve, a later branch overwrites the
					// component.
					if (isIntentAvailable(topActivity, intent)) {
						return@run true
					}
				}
				val screenOrientation = page.pageOrientation
				if (screenOrientation == "portrait") {
					intent.setComponent(
						ComponentName(
							topActivity,
							UniPortraitPageActivity::class.java,
						)
					)
					return@run true
				}
				if (screenOrientation == "landscape") {
					intent.setComponent(
						ComponentName(
							topActivity,
							UniLandscapePageActivity::class.java,
						)
					)
					return@run true
				}
				intent.setComponent(ComponentName(topActivity, UniPageActivity::class.java))
				return@run true
			}
			var animationType: String = "none"
			if (options != null) {
				animationType = UniUtil.getString(options["animationType"]) ?: "none"
				// "auto" becomes "pop-in" and is written back into options, so the stored start
				// option later read by closeActivity already holds "pop-in".
				if (animationType == "auto") {
					animationType = "pop-in"
					options["animationType"] = animationType
				}
			}
			page.setStartAnimationOption(options)
			// showFinish waits this many milliseconds before running the show callback.
			page.animDuration = 300L

			// 共享元素相关
			var sharedElementList: List<Pair<View, String>>? = null
			val shareElementKeys = page.shareElementKeys
			// Shared elements are only looked up when an animation is requested and the top
			// activity can search its views.
			if (animationType != "none" && shareElementKeys.isNotEmpty() && topActivity is UniPageActivity) {
				// 尝试查找共享元素
				sharedElementList = topActivity.findShareElementViewsByKeys(shareElementKeys)
			}

			// 启动新的Activity
			if (sharedElementList != null && sharedElementList.isNotEmpty()) {
				var isSlideIn = false
				// With shared elements, "slide-in-right" retargets the intent to
				// UniTranslucentActivity.
				if(animationType == "slide-in-right"){
					isSlideIn = true
				}
				if (isSlideIn) {
					intent.setComponent(
						ComponentName(topActivity, UniTranslucentActivity::class.java)
					)
				}
				page.isShareElementAnimation = true
				intent.putExtra("isShareElementAnimation", true)
				val viewMap = LinkedHashMap<String, View>()
				// map is used only for its side effect: each shared name is mapped to its view.
				sharedElementList.map { viewMap[it.second] = it.first }
				if (topActivity is UniPageActivity) {
					topActivity.enterSharedElementParentPage = page;
				}
				page.enterSharedElementParentPage?.shareElementAnimationType = "enter";
				page.enterSharedElementViewMap = viewMap
				// The scene-transition bundle gets an empty pair array; the matched views stay on
				// the page through enterSharedElementViewMap.
				val options =
					ActivityOptions.makeSceneTransitionAnimation(topActivity, *arrayOf<Pair<View, String>>()).toBundle();
				topActivity.startActivity(intent, options);
			} else {
				// 启动新的Activity
				page.isShareElementAnimation = false
				topActivity.startActivity(
					intent, ActivityOptions.makeCustomAnimation(
						topActivity,
						AnimationResolver.getEnterAnimRes(1, animationType),
						AnimationResolver.getExitAnimRes(1, animationType)
					).toBundle()
				);
			}
		} else {
			// 没有可用的顶部Activity时，通过Application启动
			showCallbackMap[page.pageId] = callback;
			intent.setComponent(
				ComponentName(
					UniSDKEngine.mApplication, UniPageActivity::class.java
				)
			)
			// Android requires a new-task flag when starting an activity from a non-activity
			// context.
			intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
			UniSDKEngine.mApplication.startActivity(intent)
		}
	}

	private fun showFinish(page: IUniNativePage, callback: (() -> Unit)?) {
		val containerView = page.getContainerView()
		val frameView = containerView as? PageFrameView
		frameView?.onShowFinish()
		// Delay is 0 for child or in-place pages and 300 otherwise.
		UniSDKEngine.getQueueManager().runOnDomQueueDelay({
			if (callback != null) {
				callback()
			}
		}, page.animDuration)
	}

	private fun closeActivity(
		page: IUniNativePage,
		options: Map<String, Any?>?,
		function: () -> Unit,
	) {
		// 检查页面是否有效
		if (null != page.pageActivity && !page.isChild) {
			// 自定义返回动画
			val mActivity = page.pageActivity
			if (mActivity != null) {
				var animationType: String = "none"
				// Resolution order: an explicit option; "auto" falls back to the start option;
				// with no options, the start option's type; otherwise "none". Example: a page
				// opened with "auto" stores "pop-in", and closing it with no options passes
				// "pop-in" to the mode-2 resolvers.
				if (options != null && options.isNotEmpty()) {
					animationType = UniUtil.getString(options["animationType"]) ?: "none"
					if (animationType == "auto") {
						val startAnimationOption: Map<String, Any?>? =
							page.startAnimationOption
						animationType = UniUtil.getString(
							startAnimationOption?.get("animationType"),
							"none"
						) ?: "none"
					}
				} else {
					val startAnimationOption: Map<String, Any?>? =
						page.startAnimationOption
					if (startAnimationOption != null && startAnimationOption.isNotEmpty()) {
						animationType = UniUtil.getString(startAnimationOption["animationType"]) ?: "none"
					}
				}

				// 判断是否需要共享动画
				var isShareElementAnimation = false
				val isShareElementAnimation1 = page.isShareElementAnimation
				if (isShareElementAnimation1) {
					// 取栈中倒数第二个Activity
					val closingIndex = activityStack.indexOf(mActivity)
					val enterSharedElementParentPage =
						if (closingIndex > 0) activityStack.get(closingIndex - 1) else null
					val enterSharedElementViewMap =
						page.enterSharedElementViewMap
					if (enterSharedElementParentPage is UniPageActivity && enterSharedElementViewMap != null) {
						// 尝试查找共享元素
						val sharedElementList =
							enterSharedElementParentPage.findShareElementViewsByKeys(
								enterSharedElementViewMap.keys.toList()
							)
						isShareElementAnimation =
							sharedElementList != null && sharedElementList.isNotEmpty()
					}
				}

				// 如果不需要共享动画，则使用自定义返回动画
				mActivity.pageActivityFinish(function, isShareElementAnimation)
				if (!isShareElementAnimation) {
					page.isShareElementAnimation = false
					val mActivity = page.pageActivity;
					if (mActivity != null) {
						// Applied right after finishing, so the return animation replaces the
						// default exit transition.
						mActivity.overridePendingTransition(
							AnimationResolver.getEnterAnimRes(2, animationType),
							AnimationResolver.getExitAnimRes(2, animationType)
						)
					}
				}
			}
		} else {
			// 直接关闭页面
			UniSDKEngine.getQueueManager().runOnDomQueue({ function() })
		}
	}

	private fun isIntentAvailable(context: Context, intent: Intent): Boolean {
		val packageManager = context.getPackageManager()
		val resolves = packageManager.queryIntentActivities(
			intent, PackageManager.MATCH_DEFAULT_ONLY
		)
		// True when at least one activity matches with the default category.
		return resolves.size > 0
	}

	fun getTopActivity(): Activity? {
		return if (topActivity != null) {
			topActivity!!.get()
		} else null
	}

	fun setTopActivity(activity: Activity) {
		if (topActivity != null) {
			topActivity!!.clear()
		}
		topActivity = WeakReference<Activity>(activity)
	}

	fun pushActivity(activity: Activity) {
		// Prevents duplicates, so each activity appears at most once.
		if (!activityStack.contains(activity)) {
			activityStack.push(activity)
		}
	}

	fun popActivity(activity: Activity) {
		activityStack.remove(activity)
	}

	/**
	 * 打开Activity
	 */
	fun startPageActivity(
		page: UniNativePage,
		options: Map<String, Any?>?,
		callback: () -> Unit,
	) {
		// Activity starts are posted to the main thread whatever thread calls this.
		MainThreadHandler.post(Runnable { startActivity(page as IUniNativePage, options, callback) })
	}

	/**
	 * 激活页面
	 */
	fun onActivityShow(page: IUniNativePage) {
		page.onShow()
		// Removing ensures the callback runs once; if none was stored, showFinish only notifies
		// the frame.
		val callback = showCallbackMap.remove(page.getPageId())
		showFinish(page, callback)
	}

	// 页面关闭逻辑
	fun closePageActivity(page: UniNativePage, options: Map<String, Any?>?, function: () -> Unit) {
		// Pages that are not IUniNativePage are ignored, and function is never called for them.
		if (page is IUniNativePage) {
			val pageEventData = EventDataHelper.getPageEventData("onUnload")
			val pageEvent = page as IUniNativePage
			pageEvent.dispatchPageEvent(
				pageEventData.type,
				pageEventData
			)

			// 在UI线程关闭页面
			if (singleThread && UniSDKEngine.getQueueManager().isOnUIThread) {
				closeActivity(page, options, function)
			} else {
				UniSDKEngine.getQueueManager().runOnUIQueue({
					closeActivity(page, options, { UniSDKEngine.getQueueManager().runOnDomQueue({ function() }) })
				})
			}
		}
	}

	/**
	 * 销毁逻辑
	 */
	fun destroy() {
		// Leaves activityStack untouched.
		topActivity?.clear()
		showCallbackMap.clear()
	}

	fun finishAllActivity() {
		// Every popped activity finishes with no transition; UniPageActivity finishes through
		// pageActivityFinish without a callback.
		while (!activityStack.isEmpty()) {
			val activity = activityStack.pop();
			if (activity is UniPageActivity) {
				activity.pageActivityFinish(null, false);
			} else {
				activity.finish();
			}
			activity.overridePendingTransition(0, 0);
		}
		// The app host, if one exists, is destroyed on the main thread 20 ms later.
		MainThreadHandler.postDelayed(Runnable {
			val mAppHostProvider = UniSDKEngine.getAppHost()
			if (mAppHostProvider != null) {
				mAppHostProvider.destroyApp()
			}
		}, 20)
	}
}
