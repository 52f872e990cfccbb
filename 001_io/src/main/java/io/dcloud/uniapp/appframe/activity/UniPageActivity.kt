/*
 * Hosts one native uni-app page inside an Android activity. onCreate resolves the app engine and
 * the page from the app and page ids in the intent, and loadPage then wires transitions,
 * orientation, theme, system bars and the page's container view into the window. Lifecycle, key,
 * permission, result and touch callbacks go to the engine host and to the page. Two
 * SharedElementCallbacks map shared element keys to views of the current page for enter, return
 * and exit transitions. Closing through pageActivityFinish marks the close as deliberate, so
 * onDestroy asks the host to close the page; any other destruction notifies the registered
 * unexpected-close listeners.
 */
package io.dcloud.uniapp.appframe.activity

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Pair
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.core.app.ActivityCompat
import androidx.core.app.SharedElementCallback
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.transition.UniShareElementTransition

import io.dcloud.animation.AppEngineHost
import io.dcloud.animation.AppEventHub
import io.dcloud.animation.ActivityLifecycleHelper
import io.dcloud.animation.FadeTransition
import io.dcloud.animation.PageSlideTransition
import io.dcloud.animation.WindowStateHelper
import io.dcloud.uniapp.UniAppActivity
import io.dcloud.uniapp.appframe.IUniNativePage
import io.dcloud.uniapp.appframe.UniAppFramePage
import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.appframe.constant.IntentConst
import io.dcloud.uniapp.runtime.UniPageEvent
import io.dcloud.uniapp.runtime.UniPageRestartEvent
import io.dcloud.uniapp.ui.view.ShareElementView
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uniapp.util.WindowInsetsManager
import io.dcloud.uts.UniCallbackWrapper
import io.dcloud.uts.substring

open class UniPageActivity : UniBasePageActivity(), IActivityOverlay {
    // 页面实例
    var page: IUniNativePage? = null
    /**
     * Read from the intent in onCreate after initSavedInstanceState has copied any saved value
     * into it, and written back in onSaveInstanceState.
     */
    var appId: String? = ""
    /**
     * Overwritten in loadPage with the page's own id; getCurrentPage checks its "tabBar_" prefix.
     */
    var pageId: String? = ""
    var pageUrl: String = ""
    // 是否由保存的实例状态恢复
    var activityRestart = false
    /**
     * Null when the engine is not an AppEngineHost; every forward below uses a safe call, so those
     * forwards are then skipped.
     */
    var host: AppEngineHost? = null
    // 全局覆盖视图
    private var overlayView: View? = null
    // 进入共享元素映射
    private var enterSharedElements: MutableMap<String, View> = mutableMapOf()
    // SharedElementCallback(回调在活动接收到共享元素转换的信号时被调用) 改写 onMapSharedElements() 方法来创建元素列表
    private val enterSharedElementCallback: SharedElementCallback = object : SharedElementCallback() {
        // Replaces the framework's mapping with the page's own key-to-view map. On a close, only
        // keys also in the enter map are kept: if the page has keys a and b and the enter map
        // holds only a, then only a is mapped. Otherwise, any ShareElementView in the enter map
        // whose key has no match here gets its alpha locked.
        override fun onMapSharedElements(names: MutableList<String>, sharedElements: MutableMap<String, View>) {
            page?.let {
                // 进入共享元素映射
                sharedElements.clear()
                // 设置要进入的共享元素 将共享元素集合 map 到当前页面
                sharedElements.putAll(it.findShareElementMapByKeys(it.getShareElementKeys()))
                this@UniPageActivity.let { activity ->
                    if (activity.isPageCloseAction) {
                        val enterSharedParent = it.getEnterSharedElementParentPage()
                        // The exit callback below adds views only when its current page's
                        // animation type is "return", so this lets the parent page map the
                        // returning elements.
                        enterSharedParent?.setShareElementAnimationType("return")
                        val enterSharedElementViewMap = it.getEnterSharedElementViewMap()
                        if (enterSharedElementViewMap != null) {
                            // filterNot first builds a separate list of keys, so removing from
                            // sharedElements does not modify the map while it is being iterated.
                            sharedElements.keys.filterNot { key ->
                                enterSharedElementViewMap.containsKey(key)
                            }.forEach { key ->
                                sharedElements.remove(key)
                            }
                        }
                    } else {
                        val enterSharedElementViewMap = it.getEnterSharedElementViewMap()
                        enterSharedElementViewMap?.keys?.filterNot { key ->
                            sharedElements.containsKey(key)
                        }?.forEach { key ->
                            val view = enterSharedElementViewMap?.get(key)
                            if (view is ShareElementView) {
                                view.setLockAlpha(true)
                            }

                        }
                    }
                }
                // Names are rebuilt from the final map so that the transition sees exactly the
                // keys that have views.
                names.clear()
                names.addAll(sharedElements.keys)
                // 记录共享元素活动
                this@UniPageActivity.enterSharedElements.putAll(sharedElements)
            }
            super.onMapSharedElements(names, sharedElements)
        }
    }

    // 退出时的共享元素回调
    private val exitSharedElementCallback: SharedElementCallback = object : SharedElementCallback() {
        // Adds views only when the current page (the selected tab on a tab bar activity) is marked
        // "return"; otherwise the framework's map is left as it is.
        override fun onMapSharedElements(names: MutableList<String>, sharedElements: MutableMap<String, View>) {
            if (getCurrentPage()?.getShareElementAnimationType() == "return") {
                // 设置共享元素映射页面元素
                val map = getCurrentPage()?.findShareElementMapByKeys(names)
                map?.let {
                    sharedElements.putAll(it)
                }
            }
            super.onMapSharedElements(names, sharedElements)
        }

        // 转场结束后恢复共享元素视图可见
        override fun onSharedElementEnd(sharedElementNames: MutableList<String>?, sharedElements: MutableList<View>?, sharedElementSnapshots: MutableList<View>?) {
            // Any shared view left hidden or gone after the transition is shown again, while views
            // that are already visible are left untouched.
            sharedElements?.forEach {
                if (it.visibility != View.VISIBLE) {
                    it.visibility = View.VISIBLE
                }
            }
            super.onSharedElementEnd(sharedElementNames, sharedElements, sharedElementSnapshots)
        }
    }

    // 是否有共享元素动画
    private var isShareElementAnimation: Boolean = false
    /**
     * Holds the onReady listener registered in loadPage, so that onPageReady can remove it after
     * the first ready event.
     */
    private var callbackWrapper: UniCallbackWrapper? = null
    // activity 销毁时的回调
    private var finishCallback: (() -> Unit)? = null
    /**
     * Set to true only by pageActivityFinish. It selects the return branch of the enter callback
     * and decides in onDestroy between closing the page through the host and notifying the
     * unexpected listeners.
     */
    private var isPageCloseAction = false
    /**
     * A plain list, so the same listener can be added twice and is then called twice. It is
     * cleared on every destroy.
     */
    private val activityUnexpectedListeners = mutableListOf<OnActivityUnexpectedListener>()
    // 目标页面
    private var routeTargetPage: IUniNativePage? = null

    interface OnActivityUnexpectedListener {
        fun onActivityUnexpected()
    }

    // 页面不是主动关闭（如被系统回收）时触发
    private fun dispatchActivityUnexpectedListener() {
        activityUnexpectedListeners.forEach {
            it.onActivityUnexpected()
        }
    }

    private fun clearActivityUnexpectedListener() {
        activityUnexpectedListeners.clear()
    }

    /**
     * 从保存的状态中恢复 appId 和 pageId
     */
    private fun initSavedInstanceState(savedInstanceState: Bundle?) {
        // Copies the saved ids into the intent, so onCreate reads them the same way on a fresh
        // start and on a restore. Each key is removed from the bundle once it has been copied.
        if (savedInstanceState != null && savedInstanceState.containsKey(IntentConst.APPID)) {
            intent.putExtra(IntentConst.APPID, savedInstanceState.getString(IntentConst.APPID))
            savedInstanceState.remove(IntentConst.APPID)
        }
        if (savedInstanceState != null && savedInstanceState.containsKey(IntentConst.PAGE_ID)) {
            intent.putExtra(IntentConst.PAGE_ID, savedInstanceState.getString(IntentConst.PAGE_ID))
            savedInstanceState.remove(IntentConst.PAGE_ID)
        }
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(IntentConst.PAGE_HAS_SAVED_INSTANCE_STATE)) {
                // Makes onCreate dispatch onRestart instead of loading the page.
                activityRestart = true
                savedInstanceState.remove(IntentConst.PAGE_HAS_SAVED_INSTANCE_STATE)
            }
        }
    }

    /**
     * Used when no running app exists for the saved id. It starts UniAppActivity in a fresh,
     * cleared task. The zero animations around finish suppress both the launch animation and the
     * close animation.
     */
    private fun restartApp() {
        val intent = Intent(this, UniAppActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        overridePendingTransition(0, 0)
        finish()
        overridePendingTransition(0, 0)
    }

    /**
     * "auto" maps to the user's preference and "landscape" to sensor landscape; every other value,
     * including unknown strings, locks portrait.
     */
    private fun getPageOrientation(pageOrientation: String): Int {
        return when (pageOrientation) {
            "auto" ->
                ActivityInfo.SCREEN_ORIENTATION_USER // 使用用户当前的首选方向
            "landscape" ->
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE // 锁定横屏方向，由重力感应器决定旋转-正、反
            else ->
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT // 锁定竖屏方向
        }
    }


    private fun getCurrentPage(): IUniNativePage? {
        // For a tab bar activity, the selected tab's page is looked up by id. If there is no tabs
        // node, no current item or no match, the method falls back to this.page.
        if (pageId?.startsWith("tabBar_") == true) {
            /*如果是TabBar页，则 enterSharedElementParentPage 为当前tabbar页中，被选中的page*/
            val currentItemId = page?.getTabsNode()?.getCurrentItemId()
            val tabPage = currentItemId?.let { UniAppManager.getCurrentApp().getPageManager()?.findPageById(it) }
            return (tabPage as IUniNativePage?) ?: page
        }
        return page
    }

    // 检查是否存在共享元素
    fun checkEnterShareElement(key: String?): Boolean {
        // 检查页面是否存在共享元素
        if (TextUtils.isEmpty(key)) return false
        // Only keys recorded by the enter callback count, and a null or empty key gives false.
        return enterSharedElements.containsKey(key)
    }

    open fun isLaunch(): Boolean {
        return false
    }

    override fun getPageRoute(): String {
        // For example, "/pages/index/index" becomes "pages/index/index"; a route without a leading
        // slash, including an empty one, is returned unchanged.
        return if (pageUrl.isNotEmpty() && pageUrl.startsWith("/")) {
            pageUrl.substring(1)
        } else {
            pageUrl
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // 启用内容转场，需要在 super.onCreate 之前调用
        requestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        super.onCreate(savedInstanceState)
        // When this flag is true, the enter transition is postponed here and resumed in
        // onPageReady once the page reports ready.
        isShareElementAnimation = intent.getBooleanExtra("isShareElementAnimation", false)
        // 设置进入/返回的 SharedElementCallback
        setEnterSharedElementCallback(enterSharedElementCallback)
        // 设置退出当前 page 的 SharedElementCallback
        setExitSharedElementCallback(exitSharedElementCallback)
        // This must run before the extras are read, because it is what moves the saved ids into
        // the intent.
        initSavedInstanceState(savedInstanceState)
        appId = intent.getStringExtra(IntentConst.APPID)
        pageId = intent.getStringExtra(IntentConst.PAGE_ID)
        if (this.isShareElementAnimation) {
            supportPostponeEnterTransition()
        }
        // If either id is missing, nothing is loaded and the activity stays without a page.
        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(pageId)) {

            val engine = UniAppManager.findApp(appId!!)

            // No running app matches this id, so the whole app is relaunched instead of showing
            // this page.
            if (engine == null) {
                restartApp()
                return
            }
            val window = getWindow()
            UniUtil.setImmersive(window)

            this.host = engine as? AppEngineHost

            val page = engine.findPageAllById(pageId!!)
            // The page no longer exists in the engine, so the activity closes itself.
            if (page == null) {
                finish()
                return
            }
            // On restart, the page's activity link is cleared and onRestart is dispatched;
            // loadPage is skipped, so this.page stays null unless loadPage is called later.
            if (activityRestart) {
                page.setPageActivity(null)
                page.dispatchPageEvent("onRestart", UniPageRestartEvent("onRestart", page))
                return
            }
            loadPage(page)
        }
    }

    fun loadPage(page: IUniNativePage?) {
        if (page == null) {
            return
        }
        // Window transitions are set here, before the container view is attached.
        if (page.isShareElementAnimation()) {
            // 获取动画类型、获取持续时间
            val animationType = page.getStartAnimationOption()?.get("animationType") as? String?
            val duration = UniUtil.getLong(page.getStartAnimationOption()?.get("duration"), 300L)
            // Both slide names use a right-edge slide for enter and exit. Any other type,
            // including null, uses a fade and rewrites the option's animationType to "fade-in".
            if ("slide-in-right" == animationType || "slide-out-right" == animationType) {
                val pageSlideTransition = PageSlideTransition(Gravity.RIGHT)
                pageSlideTransition.duration = duration
                window.enterTransition = pageSlideTransition
                window.exitTransition = pageSlideTransition
            } else {
                // 动画为其他：默认为透明度渐变效果
                val fadeTransition = FadeTransition()
                fadeTransition.duration = duration
                window.enterTransition = fadeTransition
                window.exitTransition = fadeTransition
                page.getStartAnimationOption()?.put("animationType", "fade-in")
            }
            window.sharedElementEnterTransition = UniShareElementTransition.createTransition("enter", page, duration)
            window.sharedElementReturnTransition = UniShareElementTransition.createTransition("return", page, duration)
        }

        // 根据页面刷新 page 的 navigator 状态
        WindowInsetsManager.updateNavigationMode(this, page) { navigatorMode: String ->
            // 获取 最上层有效页面
            val pageFramePage = UniAppManager.getCurrentApp().getPageManager()?.getTopPage(true)
            if (pageFramePage == page || pageFramePage?.getType() == "dialog") {
                val uniAppFramePage = page as? UniAppFramePage
                uniAppFramePage?.calculateWindowInfo(this, navigatorMode)
                if (navigatorMode != page.getNavigationMode()) {
                    page.setNavigationMode(navigatorMode)
                    // 将导航栏按钮重设
                    uniAppFramePage?.refreshNavigationButtons(this, uniAppFramePage.getAndroidThreeButtonNavigationTranslucent())
                }
            }
        }

        // Linking page and activity first means pageUrl and pageId come from the page, so
        // getPageRoute and onSaveInstanceState use the page's values.
        page.setPageActivity(this)
        this.page = page
        this.pageUrl = page.getPageUrl()
        this.pageId = page.getPageId()
        val requestOrientation = page.getPageOrientation()
        requestedOrientation = getPageOrientation(requestOrientation)
        page.setPageTheme(getPageTheme())
        if (page.getHideStatusBar()) {
            hideStatusBar(true)
        }
        if (page.getHideBottomNavigationIndicator()) {
            hideBottomNavigationIndicator(true)
        }
        // The host and the onPageShow hook are notified before the container view is attached to
        // the window.
        host?.activityManager?.onActivityShow(page)
        onPageShow(page)

        // With an overlay present, the page view is inserted at the overlay's index in the
        // overlay's parent, which keeps the overlay drawn above it; otherwise the page view
        // becomes the content view. Only this branch registers the onReady listener.
        if (page.getContainerView()?.parent == null) {
            callbackWrapper = page.addPageEventListener("onReady") { _: UniPageEvent ->
                onPageReady(page)
            }
            overlayView?.let {
                val contentView = it.parent as ViewGroup
                contentView.addView(
                    page.getContainerView(),
                    contentView.indexOfChild(it),
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
                )
            } ?: let {
                setContentView(page.getContainerView())
            }
        } else {
            // A view can have only one parent, so it is detached from its previous parent before
            // being added again here.
            page.getContainerView()?.parent?.let {
                (it as ViewGroup).removeView(page.getContainerView())
            }
            overlayView?.let {
                val contentView = it.parent as ViewGroup
                contentView.addView(
                    page.getContainerView(),
                    contentView.indexOfChild(it),
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
                )
            } ?:let {
                setContentView(page.getContainerView())
            }
        }
    }

    open fun onPageReady(page: IUniNativePage) {
        // Posting defers the postponed enter transition until after the work already queued on the
        // UI thread.
        window.decorView.post {
            if (isShareElementAnimation) {
                supportStartPostponedEnterTransition()
            }
        }
        // Removing the listener makes this handler run once for the listener registered in
        // loadPage.
        callbackWrapper?.let {
            page.removeEventListener(it)
        }
    }

    open fun onPageShow(page: IUniNativePage) {
    }

    fun hasPage(): Boolean {
        return this.page != null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(IntentConst.APPID, appId)
        outState.putString(IntentConst.PAGE_ID, pageId)
        // initSavedInstanceState turns this marker into activityRestart when the activity is
        // recreated.
        outState.putBoolean(IntentConst.PAGE_HAS_SAVED_INSTANCE_STATE, true)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        initSavedInstanceState(savedInstanceState)
        super.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * 关闭 Activity
     * @param function
     * @param isTransition
     */
    fun pageActivityFinish(function: () -> Unit = {}, isTransition: Boolean = true) {
        // The flag is set before finishing so that onDestroy closes the page through the host.
        // Destruction comes later, so storing the callback after finish still lets onDestroy run
        // it; a second call replaces the earlier callback.
        isPageCloseAction = true
        if (isTransition) {
            ActivityCompat.finishAfterTransition(this)
        } else {
            finish()
        }
        finishCallback = function
    }


    override fun onResume() {
        super.onResume()
        // Along with onPause, onDestroy, onActivityResult and onRequestPermissionsResult, this
        // passes a fixed numeric state code to the page.
        page?.dispatchActivityState(3)
        // The activity is registered with the shared lifecycle helper before that helper is told
        // about the resume.
        ActivityLifecycleHelper.getInstance().register(this)
        ActivityLifecycleHelper.getInstance().notifyResumed()

        // isInMultiWindowMode exists only from API 24 (N), so older devices skip this update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            page?.updateMultiWindowMode(isInMultiWindowMode)
        }
    }

    override fun onPause() {
        super.onPause()
        page?.dispatchActivityState(4)
    }

    override fun onDestroy() {
        // The finish callback runs first, before super.onDestroy and before the page is closed or
        // the unexpected listeners are notified.
        finishCallback?.let {
            it()
        }
        finishCallback = null
        isShareElementAnimation = false
        enterSharedElements.clear()
        super.onDestroy()
        page?.let {
            it.dispatchActivityState(6)
            // A back press that the host does not consume finishes without setting
            // isPageCloseAction, so that path ends in the unexpected listeners.
            if (isPageCloseAction) {
                host?.closePageAsync(it.getPageId(), it.getPageUrl())
            } else {
                dispatchActivityUnexpectedListener()
            }
        }
        clearActivityUnexpectedListener()
        // References are dropped last, so nothing above sees a null page or host.
        WindowInsetsManager.cancelContinuousOnApplyWindowInsetsListener(getWindow().decorView)
        page = null
        host = null
    }

    fun registerActivityUnexpectedListener(listener: OnActivityUnexpectedListener) {
        activityUnexpectedListeners.add(listener)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result is broadcast app-wide first and then passed to this page.
        AppEventHub.dispatchEvent(AppEventHub.AppEvent.onAppActivityResult, requestCode, resultCode, data)
        page?.dispatchActivityState(9, requestCode, resultCode, data)
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        host?.let {
            // The host sees the result before the app-wide event and the page state dispatch.
            it.onPermissionsResult(this, requestCode, permissions, grantResults)
        }
        AppEventHub.dispatchEvent(AppEventHub.AppEvent.onAppRequestPermissionsResult, requestCode, permissions, grantResults)
        page?.dispatchActivityState(10, requestCode, permissions, grantResults)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The host gets the first chance at each key; true means it consumed the key.
        if (host?.onKeyDown(keyCode) == true) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (host?.onKeyUp(keyCode) == true) {
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        if (host?.onKeyLongPress(keyCode) == true) {
            return true
        }
        return super.onKeyLongPress(keyCode, event)
    }

    override fun onBackPressed() {
        // When the host does not handle back, the activity finishes after running its return
        // transition.
        if (host?.onBackPressed() == true) {
            return
        }
        ActivityCompat.finishAfterTransition(this)
    }


    override fun onNewIntent(intent: Intent) {
        // The host handles the new intent before the framework's own handling.
        host?.handleIntent(intent, this)
        super.onNewIntent(intent)
    }

    /**
     * 设置覆盖在页面之上的 overlay 视图
     *
     * @param overlay
     */
    override fun setOverlay(overlay: View) {
        overlayView = overlay
        // Added on top of the current content with MATCH_PARENT (-1) in both dimensions; loadPage
        // later inserts the page view beneath it.
        addContentView(overlay, ViewGroup.LayoutParams(-1, -1))
    }

    override fun getOverlay(): View? {
        return this.overlayView
    }

    override fun removeOverlay() {
        // Detaches the overlay from whichever parent holds it, then clears the reference so
        // loadPage falls back to setContentView.
        overlayView?.let {
            (it.parent as ViewGroup?)?.removeView(overlayView)
        }
        overlayView = null
    }

    // 为页面分发触摸事件
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The view hierarchy handles the event first. The page then always receives it, and the
        // hierarchy's result is what gets returned.
        val result = super.dispatchTouchEvent(ev)
        // 派发页面触摸事件
        page?.dispatchTouchEvent(this, ev)
        return result
    }


    fun setPageActivityOrientation(pageOrientation: String) {
        val requestedOrientation = getPageOrientation(pageOrientation)
        // The orientation is requested only when it differs from the current request, which avoids
        // resetting an unchanged value.
        if (requestedOrientation != getRequestedOrientation()) {
            setRequestedOrientation(requestedOrientation)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only an explicit night or day mode changes the page theme; an undefined mode leaves the
        // theme as it is.
        when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_UNDEFINED -> {}
            Configuration.UI_MODE_NIGHT_YES -> page?.setPageTheme("dark")
            Configuration.UI_MODE_NIGHT_NO -> page?.setPageTheme("light")
            else -> {}
        }
    }

    // 获取当前系统主题样式
    fun getPageTheme(): String {
        // Any mode other than night, including undefined, reports "light".
        if (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
            return "dark"
        }
        return "light"
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        page?.updateMultiWindowMode(isInMultiWindowMode)
    }

    /**
     * 使用 WindowInsetsControllerCompat 控制状态栏的显示与隐藏
     *
     * @param hide
     */
    fun hideStatusBar(hide: Boolean) {
        // Nothing happens when the helper says insets should be skipped. When hidden, a swipe
        // shows the bars only briefly.
        if (WindowStateHelper.shouldSkipWindowInsets(this)) return
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        if (hide) {
            controller.hide(WindowInsetsCompat.Type.statusBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            controller.show(WindowInsetsCompat.Type.statusBars())
        }
    }

    /**
     * 隐藏导航栏的指示器
     *
     * @param hide
     */
    fun hideBottomNavigationIndicator(hide: Boolean) {
        // This follows the same skip rule and swipe behavior as hideStatusBar, but applies to the
        // navigation bar.
        if (WindowStateHelper.shouldSkipWindowInsets(this)) return
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        if (hide) {
            controller.hide(WindowInsetsCompat.Type.navigationBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            controller.show(WindowInsetsCompat.Type.navigationBars())
        }
    }

    fun findShareElementViewsByKeys(keys: MutableList<String>): MutableList<Pair<View, String>>? {
        // Resolves through getCurrentPage, so on a tab bar activity the lookup uses the selected
        // tab's page.
        return getCurrentPage()?.findShareElementViewsByKeys(keys)
    }

    fun setEnterSharedElementParentPage(routeTargetPage: IUniNativePage) {
        // Called on the launching activity. It stores that activity's current page as the target's
        // parent, and the target's enter callback marks that parent "return" when it closes.
        routeTargetPage.setEnterSharedElementParentPage(getCurrentPage())
    }
}
