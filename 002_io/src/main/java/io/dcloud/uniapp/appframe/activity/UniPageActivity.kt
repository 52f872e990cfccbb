/*
 * Hosts one native page of a running app inside an Android activity. onCreate takes the app and
 * page ids from the intent, or from saved state copied back into it, and looks the page up through
 * UniAppManager. It then loads the page, dispatches "onRestart" after a restore, or relaunches
 * UniAppActivity in a fresh task when the app is gone. loadPage binds page and activity to each
 * other, sets transitions, orientation, theme and system bars, and places the page's container
 * view below any overlay. Two SharedElementCallbacks choose which views join the enter and return
 * animations. Lifecycle, key, touch, permission and result events go to the host and the page, and
 * onDestroy closes the page through the host only after pageActivityFinish.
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
import android.view.ViewParent
import android.view.Window
import androidx.core.app.ActivityCompat
import androidx.core.app.SharedElementCallback
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.transition.UniShareElementTransition
import io.dcloud.transition.AppEngineHost
import io.dcloud.transition.AppLifecycleDispatcher
import io.dcloud.transition.KeyboardAdjuster
import io.dcloud.transition.NavigationBarHelper
import android.transition.Fade
import io.dcloud.transition.PageSlideTransition
import io.dcloud.uniapp.UniAppActivity
import io.dcloud.uniapp.appframe.IAppDelegate
import io.dcloud.uniapp.appframe.IUniNativePage
import io.dcloud.uniapp.appframe.UniAppFramePage
import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.appframe.constant.IntentConst
import io.dcloud.uniapp.runtime.UniPageRestartEvent
import io.dcloud.uniapp.ui.view.ShareElementView
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uniapp.util.WindowInsetsManager
import io.dcloud.uts.UniCallbackWrapper
import io.dcloud.uts.substring

/**
 * Acts as the overlay host through IActivityOverlay: setOverlay, getOverlay and removeOverlay
 * manage overlayView, and loadPage reads it.
 */
open class UniPageActivity : UniBasePageActivity(), IActivityOverlay {

    /**
     * Set by loadPage and cleared in onDestroy; for a tab-bar container the focused tab item is
     * reached through getCurrentPage rather than this field.
     */
    var page: IUniNativePage? = null

    var appId: String? = ""

    var pageId: String? = ""

    var pageUrl: String = ""

    /**
     * True only when saved state carried PAGE_HAS_SAVED_INSTANCE_STATE; onCreate then dispatches
     * "onRestart" instead of calling loadPage.
     */
    var activityRestart: Boolean = false

    /**
     * The app found in onCreate, cast to AppEngineHost; stays null if the app is not one, and then
     * key, back, permission, new-intent and page-close forwarding all do nothing.
     */
    var host: AppEngineHost? = null

    /**
     * While set, loadPage inserts the page container at the overlay's index in the overlay's
     * parent, so the overlay stays drawn above the page.
     */
    private var overlayView: View? = null

    /**
     * Views mapped by the enter callback, keyed by share-element name; entries are only added
     * until onDestroy clears them, and checkEnterShareElement reads them.
     */
    private var enterSharedElements: MutableMap<String, View> =
        mutableMapOf<String, View>()

    private val enterSharedElementCallback: SharedElementCallback =
        object : SharedElementCallback() {
            // The map is rebuilt from the page's own shareElementKeys rather than the framework's
            // input. Example: the page finds keys a and b, and enterSharedElementViewMap holds b
            // and c. On close the result is just b. On enter it is a and b, and the
            // ShareElementView for c gets lockAlpha set because c has no match.
            override fun onMapSharedElements(
                names: MutableList<String>,
                sharedElements: MutableMap<String, View>
            ) {
                page?.let { uniPage ->
                    val self = this@UniPageActivity
                    sharedElements!!.clear()
                    uniPage.findShareElementMapByKeys(uniPage.shareElementKeys)?.let { sharedElements!!.putAll(it) }
                    if (self.isPageCloseAction) {
                        // Marks the parent page so that its exit callback supplies its own views
                        // for the returning elements.
                        uniPage.enterSharedElementParentPage?.shareElementAnimationType="return"
                        uniPage.enterSharedElementViewMap?.let { map ->
                            sharedElements.keys.toList().forEach { key ->
                                if (!map.containsKey(key)) {
                                    sharedElements.remove(key)
                                }
                            }
                        }
                    } else {
                        uniPage.enterSharedElementViewMap?.let { map ->
                            map.keys.forEach { key ->
                                if (!sharedElements.containsKey(key)) {
                                    (map[key] as? ShareElementView)?.let {
                                        it.lockAlpha = true
                                    }
                                }
                            }
                        }
                    }

                    // The framework pairs names with views, so names is replaced to match the
                    // final map keys exactly.
                    names!!.clear()
                    names!!.addAll(sharedElements.keys)
                    self.enterSharedElements.putAll(sharedElements)
                }
                super.onMapSharedElements(names, sharedElements)
            }
        }
    private val exitSharedElementCallback: SharedElementCallback =
        object : SharedElementCallback() {
            override fun onMapSharedElements(
                names: MutableList<String>,
                sharedElements: MutableMap<String, View>
            ) {
                // Runs only when the current page (the focused tab item for a tab bar) was marked
                // "return" by a child's enter callback; otherwise the framework's map is left as
                // given.
                if (getCurrentPage()?.shareElementAnimationType == "return") {
                    getCurrentPage()?.findShareElementMapByKeys(names)?.let { map ->
                        sharedElements.putAll(map)
                    }
                }
                super.onMapSharedElements(names, sharedElements)
            }

            override fun onSharedElementEnd(
                sharedElementNames: List<String?>?,
                sharedElements: MutableList<View?>?,
                sharedElementSnapshots: List<View?>?
            ) {
                // When the transition ends, any shared view left invisible or gone is made visible
                // again.
                sharedElements?.forEach { view ->
                    if (view?.visibility != View.VISIBLE) {
                        view?.visibility = View.VISIBLE
                    }
                }
                super.onSharedElementEnd(sharedElementNames, sharedElements, sharedElementSnapshots)
            }
        }

    //是否是共享元素动画
    private var isShareElementAnimation: Boolean = false

    private var callbackWrapper: UniCallbackWrapper? = null
    private var finishCallback: (() -> Unit)? = null
    //是否是页面关闭行为
    private var isPageCloseAction: Boolean = false
    /**
     * Called once from onDestroy when the activity ends without pageActivityFinish, then cleared
     * in the same pass.
     */
    private val activityUnexpectedListeners: MutableList<OnActivityUnexpectedListener> =
        ArrayList<OnActivityUnexpectedListener>()

    /**
     * 内部路由跳转的目标页面
     */
    private var routeTargetPage: IUniNativePage? = null

    /**
     * Registered through registerActivityUnexpectedListener; there is no single-listener removal,
     * only the full clear in onDestroy.
     */
    interface OnActivityUnexpectedListener {
        fun onActivityUnexpected()
    }

    /**
     * Activity 意外退出
     */
    private fun dispatchActivityUnexpectedListener() {
        activityUnexpectedListeners.forEach {
            it.onActivityUnexpected()
        }
    }

    /**
     * 清空 Activity 意外退出监听
     */
    private fun clearActivityUnexpectedListener() {
        activityUnexpectedListeners.clear()
    }

    /**
     * Moves the app and page ids from the bundle into the intent, so onCreate reads them from the
     * intent in both cases, and removes the keys. From onRestoreInstanceState, which runs after
     * onCreate, only the intent and activityRestart change.
     */
    private fun initSavedInstanceState(savedInstanceState: Bundle?) {
        savedInstanceState?.let { bundle ->
            if (bundle.containsKey(IntentConst.APPID)) {
                intent.putExtra(IntentConst.APPID, bundle.getString(IntentConst.APPID))
                bundle.remove(IntentConst.APPID)
            }
            if (bundle.containsKey(IntentConst.PAGE_ID)) {
                intent.putExtra(IntentConst.PAGE_ID, bundle.getString(IntentConst.PAGE_ID))
                bundle.remove(IntentConst.PAGE_ID)
            }
            if (bundle.containsKey(IntentConst.PAGE_HAS_SAVED_INSTANCE_STATE)) {
                activityRestart = true
                bundle.remove(IntentConst.PAGE_HAS_SAVED_INSTANCE_STATE)
            }
        }
    }

    /**
     * Starts UniAppActivity in a new task that clears the current one; the transition is
     * overridden after both the start and the finish so neither animates.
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
     * "auto" gives USER and "landscape" gives SENSOR_LANDSCAPE; any other value, null included,
     * gives PORTRAIT.
     */
    private fun getPageOrientation(pageOrientation: String?): Int {
        if ("auto" == pageOrientation) {
            return ActivityInfo.SCREEN_ORIENTATION_USER
        } else if ("landscape" == pageOrientation) {
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * For a pageId starting with "tabBar_", the focused tab item id is resolved through the
     * current app's page manager; when that fails, the hosting page itself is returned.
     */
    private fun getCurrentPage(): IUniNativePage? {
        if (pageId?.startsWith("tabBar_") == true) {
            val focusedTabItemId: String? = page?.tabsNode?.getCurrentItemId()
            focusedTabItemId?.let { itemId ->
                UniAppManager.getCurrentApp()?.pageManager?.findPageById(itemId)?.let { itemPage ->
                    return itemPage as IUniNativePage
                }
            }
        }
        return page
    }

    /**
     * Null or empty keys give false without consulting the map.
     */
    fun checkEnterShareElement(key: String?): Boolean {
        if (TextUtils.isEmpty(key)) {
            return false
        }
        return enterSharedElements.containsKey(key)
    }

    open fun isLaunch(): Boolean {
        return false
    }

    override val pageRoute: String get() {
        // The query and a single leading slash are dropped, e.g. "/pages/index?n=1" gives
        // "pages/index"; an empty URL is returned as is.
        val pageUrl = pageUrl.substringBefore("?")
        if (pageUrl.length > 0 && pageUrl.startsWith("/")) {
            return pageUrl.substring(1)
        }
        return pageUrl
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Requested first, before anything sets content, so the window transitions set in loadPage
        // can take effect.
        requestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        // The route-scoped callbacks of super.onCreate need the route before loadPage sets it.
        pageUrl = intent.getStringExtra(IntentConst.PAGE_URL) ?: ""
        super.onCreate(savedInstanceState)
        isShareElementAnimation = intent.getBooleanExtra("isShareElementAnimation", false)
        // Both callbacks are installed before loadPage runs, so the first enter transition already
        // uses them.
        setEnterSharedElementCallback(enterSharedElementCallback)
        setExitSharedElementCallback(exitSharedElementCallback)
        // Must run before the ids are read from the intent below, or a recreated activity would
        // miss them.
        initSavedInstanceState(savedInstanceState)
        appId = intent.getStringExtra(IntentConst.APPID)
        pageId = intent.getStringExtra(IntentConst.PAGE_ID)
        // The enter transition waits until onPageReady starts it once the page reports onReady.
        if (isShareElementAnimation) {
            supportPostponeEnterTransition()
        }
        // If either id is empty, nothing is loaded and the activity keeps no page.
        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(pageId)) {
            val app: IAppDelegate? =
                UniAppManager.findApp(appId!!)
            if (null != app) {
                UniUtil.setImmersive(getWindow())
                host = app as? AppEngineHost
                val page = app.findPageAllById(pageId!!)
                // A page id unknown to the app finishes the activity.
                page?.let {
                    if (activityRestart) {
                        // The page's activity reference is cleared and the page is not attached
                        // here; hasPage stays false.
                        it.pageActivity = null
                        it.dispatchPageEvent(
                            "onRestart", UniPageRestartEvent("onRestart", it)
                        )
                    } else {
                        loadPage(it)
                    }
                } ?: finish()
            } else {
                // An app id no longer known to UniAppManager restarts the whole app.
                restartApp()
            }
        }
    }

    fun loadPage(page: IUniNativePage?) {
        // A null page is ignored.
        if (null != page) {
            // Transitions are set only for share-element pages. The duration comes from
            // UniUtil.getLong with a default of 300 ms. Only "slide-in-right" and
            // "slide-out-right" slide; any other type fades, and its option is rewritten to
            // "fade-in".
            if (page.isShareElementAnimation) {
                val animationType =
                    page.startAnimationOption?.get("animationType")
                val duration = page.startAnimationOption?.get("animationDuration")
                val durationTime = UniUtil.getLong(duration, 300L)
                if ("slide-in-right" == animationType || "slide-out-right" == animationType) {
                    val slide = PageSlideTransition(Gravity.RIGHT)
                    slide.setDuration(durationTime)
                    window.enterTransition = slide
                    window.exitTransition = slide
                } else {
                    val fade = Fade()
                    fade.setDuration(durationTime)
                    window.enterTransition = fade
                    window.exitTransition = fade
                    page.startAnimationOption?.put("animationType", "fade-in")
                }
                window.sharedElementEnterTransition =
                    UniShareElementTransition.createTransition("enter", page, durationTime)
                window.sharedElementReturnTransition =
                    UniShareElementTransition.createTransition("return", page, durationTime)
            }
            // Mode updates apply only while this page is the top page or the top page is a dialog;
            // navigation buttons are refreshed only when the mode actually changes.
            WindowInsetsManager.updateNavigationMode(this, page) { mode ->
                val currentPage = UniAppManager.getCurrentApp().pageManager?.getTopPage(true)
                if (currentPage == page || currentPage?.type == "dialog") {
                    (page as? UniAppFramePage)?.calculateWindowInfo(this, mode)
                    if (mode != page.navigationMode) {
                        page.navigationMode = mode
                        (page as? UniAppFramePage)?.refreshNavigationButtons(
                            this, page.androidThreeButtonNavigationTranslucent
                        )
                    }
                }
            }
            // Page and activity reference each other from here until onDestroy drops this side.
            page.pageActivity = this@UniPageActivity
            this@UniPageActivity.page = page
            pageUrl = page.pageUrl
            this@UniPageActivity.pageId = page.pageId
            val orientation: Int = getPageOrientation(page.pageOrientation)
            this@UniPageActivity.requestedOrientation = orientation
            // The theme follows the current night mode; onConfigurationChanged keeps it updated
            // later.
            page.pageTheme = getPageTheme()
            // Bars are only hidden here; a page without these flags leaves them in their current
            // state.
            if (page.hideStatusBar) {
                hideStatusBar(true)
            }
            if (page.hideBottomNavigationIndicator) {
                hideBottomNavigationIndicator(true)
            }
            host?.activityManager?.onActivityShow(page)
            onPageShow(page)
            // Only a container without a parent gets an onReady listener; in the other branch
            // onPageReady is not triggered from here.
            if (null == page.containerView?.parent) {
                callbackWrapper = page.addPageEventListener(
                    "onReady",
                    {
                        this@UniPageActivity.onPageReady(page)
                    })
                if (null != overlayView) {
                    // Inserting at the overlay's index places the container just beneath the
                    // overlay.
                    val decorView: ViewGroup = overlayView!!.parent as ViewGroup
                    decorView.addView(
                        page.containerView, decorView.indexOfChild(overlayView),
                        ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    )
                } else {
                    this@UniPageActivity.setContentView(page.containerView)
                }
            } else {
                // A view can have only one parent, so the container is detached from its old one
                // before being added again.
                page.containerView?.parent?.let {
                    (it as ViewGroup).removeView(page.containerView)
                }
                if (null != overlayView) {
                    val decorView: ViewGroup = overlayView!!.parent as ViewGroup
                    decorView.addView(
                        page.containerView, decorView.indexOfChild(overlayView),
                        ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    )
                } else {
                    this@UniPageActivity.setContentView(page.containerView)
                }
            }
        }
    }

    open fun onPageReady(page: IUniNativePage) {
        // Posting to the decor view starts the postponed transition on a later message rather than
        // inside the onReady dispatch.
        window.decorView.post {
            if (isShareElementAnimation) {
                supportStartPostponedEnterTransition()
            }
        }
        // The listener is removed after its first call, so onReady reaches this activity once per
        // registration.
        callbackWrapper?.also {
            page.removeEventListener(it);
        };
    }

    open fun onPageShow(page: IUniNativePage) {}

    fun hasPage(): Boolean {
        return null != page
    }

    /**
     * The flag makes the next onCreate, or initSavedInstanceState, treat the activity as a
     * restart.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(IntentConst.APPID, appId)
        outState.putString(IntentConst.PAGE_ID, pageId)
        outState.putBoolean(IntentConst.PAGE_HAS_SAVED_INSTANCE_STATE, true)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        initSavedInstanceState(savedInstanceState)
        super.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * Setting isPageCloseAction makes onDestroy close the page through the host. The callback is
     * stored after the finish request and is run in onDestroy; a second call replaces it.
     */
    fun pageActivityFinish(function: () -> Unit = {} ,isTransition :Boolean = true) {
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
        // Numeric codes go to the page: 3 here, 4 in onPause, 6 in onDestroy, 9 for results and 10
        // for permissions.
        page?.dispatchActivityState(3)
        // The adjuster is attached again on each resume; the !! throws if no instance exists.
        KeyboardAdjuster.instance!!.attach(this)
        KeyboardAdjuster.instance!!.registerLayoutListener()

        // isInMultiWindowMode needs API 24, so older devices skip the update.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            page?.updateMultiWindowMode(isInMultiWindowMode)
        }
    }

    override fun onPause() {
        super.onPause()
        page?.dispatchActivityState(4)
    }

    override fun onDestroy() {
        // The finish callback runs before super.onDestroy and is cleared so it fires once.
        finishCallback?.invoke()
        finishCallback = null
        isShareElementAnimation = false
        enterSharedElements.clear()
        super.onDestroy()
        page?.run {
            dispatchActivityState(6)
            if (isPageCloseAction) {
                // An unexpected exit, such as a back press not taken by the host, goes to the
                // listeners instead of closing the page; a null pageId is passed as "".
                host?.closePageById(pageId ?: "", pageUrl)
            } else {
                /**
                 * Page 未正常关闭进入此处
                 */
                this@UniPageActivity.dispatchActivityUnexpectedListener()
            }
        }
        clearActivityUnexpectedListener()
        WindowInsetsManager.cancelContinuousOnApplyWindowInsetsListener(window.decorView)
        page = null
        host = null
    }

    fun registerActivityUnexpectedListener(listener: OnActivityUnexpectedListener) {
        this@UniPageActivity.activityUnexpectedListeners.add(listener)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The app-wide dispatcher is told first, then the page with code 9.
        AppLifecycleDispatcher.dispatchStateChanged(
            AppLifecycleDispatcher.AppStateEvent.onAppActivityResult,
            requestCode,
            resultCode,
            data
        )
        page?.dispatchActivityState(
            9,
            requestCode,
            resultCode,
            data
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Order: host, then the app-wide dispatcher, then the page with code 10.
        host?.let {
            it.dispatchPermissionResult(this, requestCode, permissions, grantResults)
        }
        AppLifecycleDispatcher.dispatchStateChanged(
            AppLifecycleDispatcher.AppStateEvent.onAppRequestPermissionsResult,
            requestCode,
            permissions,
            grantResults
        )
        page?.dispatchActivityState(
            10,
            requestCode,
            permissions,
            grantResults
        )
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The host may consume the key first; otherwise normal activity handling runs, and the
        // same holds for key up and long press.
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
        // When the host does not consume back, the activity finishes with transition;
        // isPageCloseAction stays false, so onDestroy reports an unexpected exit.
        if (host?.onBackPressed() == true) {
            return
        }
        ActivityCompat.finishAfterTransition(this)
    }

    override fun onNewIntent(intent: Intent?) {
        // The host sees the new intent before super.onNewIntent.
        host?.onAppIntentReady(intent, this)
        super.onNewIntent(intent)
    }

    /**
     * The overlay is added on top of the current content, and remembered so later loadPage calls
     * insert the page beneath it.
     */
    override fun setOverlay(overlay: View) {
        overlayView = overlay
        addContentView(
            overlay, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
    }

    override fun getOverlay(): View? {
        return overlayView
    }

    override fun removeOverlay() {
        // The overlay is detached only if it has a parent; the reference is cleared either way.
        val decorView: View? = overlayView
        val parent: ViewParent? = decorView?.parent
        if (null != decorView && null != parent) {
            (parent as ViewGroup).removeView(decorView)
        }
        overlayView = null
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The page receives every event after normal dispatch, whether or not a view consumed it;
        // the result of normal dispatch is returned unchanged.
        val result = super.dispatchTouchEvent(ev)
        page?.dispatchTouchEvent(this, ev)
        return result
    }

    fun setPageActivityOrientation(pageOrientation: String) {
        val orientation: Int = getPageOrientation(pageOrientation)
        val currentOrientation: Int = requestedOrientation
        // The orientation is written only when it differs, so repeated calls with the same value
        // do nothing.
        if (orientation != currentOrientation) {
            requestedOrientation = orientation
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only explicit night or day modes update the theme; an undefined night mode leaves it as
        // is.
        when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_NO -> page?.pageTheme = "light"
            Configuration.UI_MODE_NIGHT_YES -> page?.pageTheme = "dark"
        }
    }

    fun getPageTheme(): String {
        // Undefined night mode counts as "light".
        return when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_YES -> "dark"
            else -> "light"
        }
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        page?.updateMultiWindowMode(isInMultiWindowMode)
    }

    fun hideStatusBar(hide: Boolean) {
        // When NavigationBarHelper says to skip insets, neither hiding nor showing happens.
        if (NavigationBarHelper.shouldSkipWindowInsets(this)) {
            return
        }
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        if (hide) {
            insetsController.hide(WindowInsetsCompat.Type.statusBars())
            // Hidden bars can be swiped back in briefly; showing them again does not reset this
            // behavior.
            insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            insetsController.show(WindowInsetsCompat.Type.statusBars())
        }
    }

    fun hideBottomNavigationIndicator(hide: Boolean) {
        if (NavigationBarHelper.shouldSkipWindowInsets(this)) {
            return
        }
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        if (hide) {
            insetsController.hide(WindowInsetsCompat.Type.navigationBars())
            insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            insetsController.show(WindowInsetsCompat.Type.navigationBars())
        }
    }

    /**
     * Uses the focused tab item for tab-bar pages; returns null when there is no page.
     */
    fun findShareElementViewsByKeys(keys: List<String>): List<Pair<View, String>>? {
        return getCurrentPage()?.findShareElementViewsByKeys(keys)
    }

    fun setEnterSharedElementParentPage(routeTargetPage:IUniNativePage){
        // The parent recorded here is the page that the target's enter callback later marks
        // "return" when the target closes.
        routeTargetPage.enterSharedElementParentPage  = getCurrentPage()
    }

}
