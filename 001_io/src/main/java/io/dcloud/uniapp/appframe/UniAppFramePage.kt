/*
 * Holds one native page: its style settings, its document, its event helper and the Android views
 * of its frame, plus the maths for its body and safe-area insets. The constructor merges the style
 * into styleMap, reads the initial bar flags and creates a UniNativeDocumentImpl. Assigning
 * pageActivity lets the document build its page view; attachContainer then calls attachActivity,
 * which builds the navigation bar, applies colours and constraints, and sets styleFrozen. Later
 * updateStyle merges keys into styleMap and applies them on the UI queue through applyStyle.
 * calculateWindowInfo turns window insets into pageBody, safeAreaInsets and sizes and pushes them
 * to the body flex node. onReady opens the dialog route queue, and destroy tears everything down
 * on the UI thread.
 */
package io.dcloud.uniapp.appframe

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.graphics.Typeface
import android.util.Pair
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.WindowCompat
import io.dcloud.transition.DialogPage
import io.dcloud.transition.PageEventHelper
import io.dcloud.transition.NavigationBarHelper
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.activity.UniPageActivity
import io.dcloud.uniapp.appframe.ui.NavigationBarView
import io.dcloud.uniapp.appframe.ui.PageFrameView
import io.dcloud.uniapp.dom.IUniNativeDocument
import io.dcloud.uniapp.dom.UniNativeDocumentImpl
import io.dcloud.uniapp.dom.flexbox.FlexNode
import io.dcloud.uniapp.dom.node.CommentNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.INavigationBar
import io.dcloud.uniapp.runtime.IUniNativeElement
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uniapp.runtime.UniPage
import io.dcloud.uniapp.runtime.UniPageBody
import io.dcloud.uniapp.runtime.UniPageEvent
import io.dcloud.uniapp.runtime.UniPageScrollEvent
import io.dcloud.uniapp.runtime.UniSafeAreaInsets
import io.dcloud.uniapp.runtime.UniTabsElement
import io.dcloud.uniapp.runtime.UniTabsElementImpl
import io.dcloud.uniapp.util.APKConfig
import io.dcloud.uniapp.util.AppTimeTrace
import io.dcloud.uniapp.util.EventDataHelper
import io.dcloud.uniapp.util.LogUtils
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.TypeFaceUtil
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uniapp.util.ViewUtils
import io.dcloud.uniapp.util.WindowInsetsManager
import io.dcloud.uts.Map
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UniCallbackWrapper
import io.dcloud.uts.utsMapOf
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.collections.ArrayDeque
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * 页面对象
 * 保存页面的 pageId，vdom,url,window视图以及当前页面生命周期相关信息
 * 每一个 Page 拥有各自独立的 vdom，且具备组件渲染的能力
 **/
open class UniAppFramePage(app: IUniNativeApp, override val pageUrl: String, pageId: String, style: Map<String, Any?>, pageConfig: Map<String, Any?>? = null) : IUniNativePage {
    /**
     * Owning app; supplies appid, appConfig, pageManager, context and setOsTheme, all used below.
     */
    val app: IUniNativeApp
    /**
     * Used to derive pageHash, to look up timing data in AppTimeTrace, to name the navigation bar
     * view, and its "tabBar_" prefix switches navigation button and colour handling.
     */
    final override val pageId: String
    /**
     * Only the "activity" key is read here, by getPageAndroidActivityName.
     */
    val pageConfig: Map<String, Any?>? = pageConfig;
    val appId: String;
    /**
     * 页面的hash值，该值为pageId的hash
     */
    val pageHash: Int;
    /**
     * Insertion-ordered merge of every style seen: the constructor seeds it and updateStyle calls
     * putAll, so a later value for a key replaces the earlier one. createNavigationBar,
     * applyBackgroundColor, applyStatusBarStyle and the pageStyle getter read from it.
     */
    val styleMap: MutableMap<String, Any?> = LinkedHashMap()
    /**
     * Filled only through addChildPage; the theme setter, activity-state and touch dispatch and
     * updateMultiWindowMode all iterate it.
     */
    val childPages: MutableList<IUniNativePage> by lazy { ArrayList<IUniNativePage>() };
    /**
     * FIFO of pending dialog routes, drained one route at a time by exeDialogRouteQueue.
     */
    override val dialogPageRouteQueue by lazy {
        ArrayDeque<UniPageManagerImpl.PageRoute>()
    }
    override var startAnimationOption: Map<String, Any?>? = null
    override var animDuration: Long = 0
    override val type: String = "default"
    /**
     * All listener registration, removal and dispatch below delegates here; it is built from
     * pageId and the app's singleThread flag and destroyed in destroyPage.
     */
    override val pageEventHelper: PageEventHelper = PageEventHelper(pageId, app.appConfig.singleThread)
    override var isDestroy: Boolean = false
    /**
     * Assigned at the end of init, so it is set once construction finishes; many members cast it
     * to UniNativeDocumentImpl.
     */
    override lateinit var document: IUniNativeDocument
    override var enterSharedElementViewMap: MutableMap<String, Any?>? = null
    override var enterSharedElementParentPage: IUniNativePage? = null
    override var shareElementAnimationType: String = "none"

    /**
     * pageBody and safeAreaInsets are written by calculateWindowInfo in px divided by
     * UniSDKEngine.scale, rounded up.
     */
    override val pageBody: UniPageBody = UniPageBody()
    override val safeAreaInsets: UniSafeAreaInsets = UniSafeAreaInsets()
    /**
     * width, height and statusBarHeight are also written by calculateWindowInfo, in the same
     * scaled units.
     */
    override var width: Number = 0
    override var height: Number = 0
    override var statusBarHeight: Number = 0
    /**
     * Set and cleared by the parent's addChildPage and removeChildPage; a child skips navigation
     * button handling and takes its tab bar from parentPage.
     */
    override var isChild: Boolean = false
    override var isShareElementAnimation: Boolean = false;

    var uniPage: UniPage? = null
    /**
     * Back link set on a child by the parent's addChildPage; destroyPage uses it to detach from
     * the parent's tabs and child list.
     */
    private var parentPage: UniAppFramePage? = null
    /**
     * A non-null activity makes the document build its page view on it; assigning null, as
     * destroyPage does, only clears the field.
     */
    override var pageActivity: UniPageActivity? = null
        set(value) {
            field = value
            if (value != null) {
                (document as UniNativeDocumentImpl).initPageView(value)
            }
        }
    override var pageOrientation: String = "portrait"
    override var tabsNode: UniTabsElement? = null

    /**
     * Filled by TypeFaceUtil.loadFontFaceImpl through loadFontFace.
     */
    override val fonts: MutableMap<String, Typeface?> by lazy {
        mutableMapOf<String, Typeface?>()
    }

    override var hideStatusBar: Boolean = false
    override var hideBottomNavigationIndicator: Boolean = false
    /**
     * Compared below against "button", "left_button", "right_button", "gesture_indicator" and
     * "fullscreen"; it picks the constraint layout, the navigation button view and the inset
     * maths. Any other value, including the default, takes the bottom-strip paths.
     */
    override var navigationMode: String = "unknown"
    override var androidThreeButtonNavigationTranslucent = false;
    override var androidThreeButtonNavigationBackgroundColor: String? = null;
    override var androidThreeButtonNavigationStyle: String? = null;

    /**
     * Set by attachContainer; receives the content background colour and is the capture source for
     * non-element screenshots.
     */
    override var containerView: View? = null
    /**
     * Stays null for a custom navigation style or before attachActivity; its presence moves the
     * content top below it, adds 44 to the body top and changes what pageStyle reports.
     */
    private var navigationBarView: NavigationBarView? = null
    /**
     * A plain coloured View that fills the space of the system navigation buttons, created by
     * layoutNavigationButtonView and removed by refreshNavigationButtons.
     */
    private var navigationButtonView: View? = null
    /**
     * The container cast to PageFrameView; when the container is not one this stays null and the
     * addView/removeView calls on it do nothing.
     */
    private var pageFrameView: PageFrameView? = null
    /**
     * Holds the colour parsed from backgroundColorContent in applyBackgroundColor; it paints the
     * container, the navigation button view and the background of whole-content screenshots.
     */
    private var navigationBarColor = Color.WHITE
    /**
     * Gate for the dialog route queue; false until onReady and reset by destroyPage.
     */
    private var pageReady = false;

    /**
     * The window colours are reapplied only on a real change; tabBar_ pages use this colour for
     * the navigation button area unless an explicit button colour is set.
     */
    var tabBarColor: Int = Color.TRANSPARENT
        set(value) {
            if (field != value) {
                field = value
                applyWindowNavigationColor(pageActivity?.window);
            }
        }

    /**
     * setOsTheme runs on every assignment, even an unchanged one, while children are updated only
     * when the value changes.
     */
    override var pageTheme: String = ""
        set(value) {
            app.setOsTheme(value)
            if (field != value) {
                field = value
                for (page in childPages) {
                    page.pageTheme = value
                }
            }
        }

    /**
     * Becomes "custom" in createNavigationBar; pageStyle reads it directly once styleFrozen is
     * set.
     */
    private var navigationStyle: String = "default"
    /**
     * Both background strings fall back to "#ffffff", and applyBackgroundColor also normalizes
     * them to that when the parsed colour is white.
     */
    private var backgroundColorContent: String = "#ffffff"
    private var backgroundColor = "#ffffff";
    /**
     * True while one dialog route runs, so exeDialogRouteQueue starts at most one at a time.
     */
    private var dialogRouteBusy: Boolean = false;
    /**
     * Set at the end of attachActivity and cleared by destroyPage; while true, pageStyle reports
     * the fields kept by applyStyle instead of re-reading styleMap.
     */
    private var styleFrozen = false;

    /**
     * styleMap is filled first so the flags below can read it; each flag changes only when its key
     * is present, keeping the field default otherwise.
     */
    init {
        this.app = app;
        this.pageId = pageId;
        this.appId = app.appid;
        // The hash is of the prefixed string, so for pageId "1" it is the hashCode of "page_1";
        // equal pageIds give equal ids.
        val hash = "page_${pageId}".hashCode()
        this.pageHash = hash
        styleMap.putAll(style)
        // 初始化pageOrientation
        if (styleMap.containsKey("pageOrientation")) {
            // A present key whose value getString turns into null keeps the current orientation
            // through the elvis fallback.
            this.pageOrientation = UniUtil.getString(styleMap["pageOrientation"]) ?: pageOrientation
        }

        // 初始化hideStatusBar
        if (styleMap.containsKey("hideStatusBar")) {
            hideStatusBar = UniUtil.getBoolean(styleMap["hideStatusBar"], hideStatusBar)
        }
        // 初始化hideBottomNavigationIndicator
        if (styleMap.containsKey("hideBottomNavigationIndicator")) {
            hideBottomNavigationIndicator =
                UniUtil.getBoolean(styleMap["hideBottomNavigationIndicator"], hideBottomNavigationIndicator)
        }
        if (styleMap.containsKey("androidThreeButtonNavigationTranslucent")) {
            androidThreeButtonNavigationTranslucent =
                UniUtil.getBoolean(styleMap["androidThreeButtonNavigationTranslucent"], androidThreeButtonNavigationTranslucent)
        }
        if (styleMap.containsKey("androidThreeButtonNavigationBackgroundColor")) {
            androidThreeButtonNavigationBackgroundColor =
                UniUtil.getString(styleMap["androidThreeButtonNavigationBackgroundColor"], androidThreeButtonNavigationBackgroundColor)
        }
        if (styleMap.containsKey("androidThreeButtonNavigationStyle")) {
            androidThreeButtonNavigationStyle =
                UniUtil.getString(styleMap["androidThreeButtonNavigationStyle"], androidThreeButtonNavigationStyle)
        }
        // Created after the flags, so the document exists before any pageActivity assignment casts
        // it in the setter.
        document = UniNativeDocumentImpl(this)
        if (APKConfig.AUTO_TEST) LogUtils.e(
            "UniPage",
            "createPage pageUrl: $pageUrl"
        )
    }

    /**
     * These timing getters read fresh from AppTimeTrace each call; the entry is cleared in
     * destroyPage.
     */
    override val pageRenderDuration: Number get() {
        return AppTimeTrace.getAppTimeInfo(appId).getPageTimeInfo(pageId).pageRenderTime
    }

    override val pageLayoutDuration: Number get() {
        return AppTimeTrace.getAppTimeInfo(appId).getPageTimeInfo(pageId).pageBatchTime
    }
    override val pageRenderCount: Number get() {
        return AppTimeTrace.getAppTimeInfo(appId).getPageTimeInfo(pageId).pageRenderCount
    }
    override val pageLayoutCount: Number get() {
        return AppTimeTrace.getAppTimeInfo(appId).getPageTimeInfo(pageId).pageBatchCount
    }
    override val firstPageRenderDuration: Number get() {
        return AppTimeTrace.getAppTimeInfo(appId).getPageTimeInfo(pageId).firstPageRenderTime
    }
    override val firstPageLayoutDuration: Number get() {
        return AppTimeTrace.getAppTimeInfo(appId).getPageTimeInfo(pageId).firstPageBatchTime
    }
    /**
     * Reports 0 when APKConfig.DEBUG is set; otherwise it is the node count kept by the document's
     * page node.
     */
    override val createdElementCount: Number get() {
        if (APKConfig.DEBUG) {
            return 0
        }
        return (document as UniNativeDocumentImpl).pageNode.nodeCount
    }
    /**
     * Time from the first node creation to the start of render, e.g. a startRenderTime of 1200 and
     * a firstCreateNodeTime of 1000 give 200; also 0 when DEBUG is set.
     */
    override val createdElementDuration: Number get() {
        if (APKConfig.DEBUG) {
            return 0
        }
        val pageTimeInfo = AppTimeTrace.getAppTimeInfo(appId).getPageTimeInfo(pageId)
        val renderTime = pageTimeInfo.startRenderTime
        val firstCreateNodeTime = (document as UniNativeDocumentImpl).pageNode.firstCreateNodeTime

        return renderTime - firstCreateNodeTime
    }

    override val firstRenderStartTime: Number get() {
        return AppTimeTrace.getAppTimeInfo(appId).getPageTimeInfo(pageId).firstRenderStartTime
    }

    override val firstLayoutStartTime: Number get() {
        return AppTimeTrace.getAppTimeInfo(appId).getPageTimeInfo(pageId).firstLayoutStartTime
    }

    override val domJson: String get() {
        return (this.document as UniNativeDocumentImpl).getDomJson()
    }

    fun getDomJsonObject(): UTSJSONObject {
        return (this.document as UniNativeDocumentImpl).getDomJsonObject()
    }

    override val androidActivity: Activity? get() {
        return pageActivity
    }

    /**
     * The caller chooses T; if containerView is another view type, the cast is unchecked here and
     * the failure surfaces where the result is used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : View> getAndroidView(): T {
        return containerView as T
    }
    fun getPageAndroidActivityName(): String? {
        return UniUtil.getString(pageConfig?.get("activity"))
    }

    override val navigationBar: INavigationBar? get() {
        return navigationBarView
    }

    /**
     * Runs only when the page is ready, not destroyed, not busy and has a route queued. It pops
     * the head, marks busy, and the completion callback clears busy and calls back in, so queued
     * routes run strictly one after another.
     */
    override fun exeDialogRouteQueue() {
        if (pageReady && !dialogPageRouteQueue.isEmpty() && !dialogRouteBusy && !isDestroy) {
            val route = dialogPageRouteQueue.removeFirst()
            // dialog popup 队列繁忙控制
            dialogRouteBusy = true
            (app.pageManager as? UniPageManagerImpl)?.exeDialogRoute(route) {
                dialogRouteBusy = false
                exeDialogRouteQueue()
            }
        }
    }

    /**
     * A child first leaves its parent's tabs element and child list. Then the document, children
     * and event helper are released and the flags reset; assigning null to pageActivity skips
     * initPageView. The new top page then reapplies its hide-bar styles so the window bars match
     * it, and the timing entry is dropped last.
     */
    fun destroyPage() {
        if (this.isChild) {
            val tabsNode = this.parentPage?.tabsNode;
            if (tabsNode is UniTabsElementImpl) {
                tabsNode.removeItemPage(this)
            }
            this.parentPage?.removeChildPage(this)
        }
        uniPage = null
        enterSharedElementViewMap = null
        enterSharedElementParentPage?.apply {
            shareElementAnimationType = "none"
        }
        enterSharedElementParentPage = null
        document.destroy()
        childPages.clear()
        pageEventHelper.destroy()
        isDestroy = true;
        pageReady = false;
        pageActivity = null;
        styleFrozen = false;
        val p = app.pageManager.getTopPage(true)
        (p as? UniAppFramePage)?.reapplyHideBarStyles()
        AppTimeTrace.getAppTimeInfo(appId).clearPageTimeInfo(pageId);
    }

    /**
     * Without an activity this returns at once; styleMap has already been merged by updateStyle,
     * so attachActivity can use those values later. The navigation bar is built on the first call
     * if it is missing, otherwise restyled with the incoming keys only.
     */
    fun applyStyle(style: Map<String, Any?>) {
        val activity = pageActivity ?: return

        applyBackgroundColor(activity)
        // createNavigationBar reads the whole styleMap, not just this style; for a custom
        // navigation style it only sets the status bar text style and leaves navigationBarView
        // null.
        if (navigationBarView == null) {
            createNavigationBar(activity)
        } else {
            navigationBarView?.setStyle(style, true)
        }
        document.updatePageStyle(style)
        if (style.containsKey("pageOrientation")) {
            this.pageOrientation = UniUtil.getString(style["pageOrientation"]) ?: pageOrientation
            activity.setPageActivityOrientation(pageOrientation)
        }
        // pageBody and the safe area depend on translucency, so the button view is re-laid out and
        // calculateWindowInfo reruns after the flag changes.
        if (style.containsKey("androidThreeButtonNavigationTranslucent")) {
            androidThreeButtonNavigationTranslucent =
                UniUtil.getBoolean(style["androidThreeButtonNavigationTranslucent"], androidThreeButtonNavigationTranslucent)
            refreshNavigationButtons(activity, androidThreeButtonNavigationTranslucent)
            calculateWindowInfo(activity);
        }
        if (style.containsKey("androidThreeButtonNavigationBackgroundColor")) {
            androidThreeButtonNavigationBackgroundColor =
                UniUtil.getString(style["androidThreeButtonNavigationBackgroundColor"], androidThreeButtonNavigationBackgroundColor)
            applyNavigationButtonColor(activity.window, androidThreeButtonNavigationBackgroundColor);
        }
        if (style.containsKey("androidThreeButtonNavigationStyle")) {
            androidThreeButtonNavigationStyle =
                UniUtil.getString(style["androidThreeButtonNavigationStyle"], androidThreeButtonNavigationStyle)
            setAndroidThreeButtonNavigationStyle(activity.window, androidThreeButtonNavigationStyle);
        }
        // backgroundColorContent was already parsed into navigationBarColor by
        // applyBackgroundColor above; this pushes it to the navigation button area and the system
        // navigation bar icons.
        if (style.containsKey("backgroundColorContent")) {
            applyWindowNavigationColor(activity.window);
        }
        // Hide-bar flags go last, then constraints are rebuilt so a new or removed bar or button
        // view is placed.
        applyHideBarStyles(style);
        updateConstraints()
    }

    /**
     * Builds a map with both hide keys from the current fields, so applyHideBarStyles sends both
     * to the activity again; destroyPage calls this on the new top page.
     */
    fun reapplyHideBarStyles() {
        applyHideBarStyles(utsMapOf(
            "hideStatusBar" to hideStatusBar,
            "hideBottomNavigationIndicator" to hideBottomNavigationIndicator
        ))
    }

    /**
     * Updates the field and the activity for each key present; without an activity the fields stay
     * unchanged.
     */
    open fun applyHideBarStyles(style: Map<String, Any?>) {
        val activity = pageActivity ?: return
        if (style.containsKey("hideStatusBar")) {
            hideStatusBar = UniUtil.getBoolean(style["hideStatusBar"], hideStatusBar)
            activity.hideStatusBar(hideStatusBar)
        }
        if (style.containsKey("hideBottomNavigationIndicator")) {
            hideBottomNavigationIndicator =
                UniUtil.getBoolean(style["hideBottomNavigationIndicator"], hideBottomNavigationIndicator)
            activity.hideBottomNavigationIndicator(hideBottomNavigationIndicator)
        }
    }

    fun refreshLayout() {
        updateConstraints()
    }

    /**
     * Children and a missing activity are skipped. tabBar_ pages drop the button view only in
     * "fullscreen" mode. Other pages drop it when translucent, or in "fullscreen" or
     * "gesture_indicator" mode. E.g. in "gesture_indicator" mode a tabBar_ page keeps a button
     * strip while another page removes it.
     */
    fun refreshNavigationButtons(activity: Activity?, androidThreeButtonNavigationTranslucent: Boolean) {
        if (activity == null || isChild) {
            return;
        }
        if (pageId.startsWith("tabBar_")) {
            if (navigationMode == "fullscreen") {
                if (navigationButtonView != null) {
                    pageFrameView?.removeView(navigationButtonView)
                    navigationButtonView = null
                }
            } else {
                layoutNavigationButtonView(activity)
            }
            updateConstraints()
        } else {
            // In the translucent branch constraints are rebuilt only when a view was actually
            // removed.
            if (androidThreeButtonNavigationTranslucent) {
                if (navigationButtonView != null) {
                    pageFrameView?.removeView(navigationButtonView)
                    this.navigationButtonView = null
                    updateConstraints()
                }
            } else {
                if (navigationMode == "fullscreen" || navigationMode == "gesture_indicator") {
                    if (navigationButtonView != null) {
                        pageFrameView?.removeView(navigationButtonView)
                        navigationButtonView = null
                    }
                } else {
                    layoutNavigationButtonView(activity)
                }
                updateConstraints()
            }
        }
        // An explicit style wins; otherwise only a page whose type is "dialog" and that is a
        // DialogPage gets icon contrast from its native page's content colour.
        if (androidThreeButtonNavigationStyle != null) {
            setAndroidThreeButtonNavigationStyle(activity.window, androidThreeButtonNavigationStyle)
        } else {
            if (this.type == "dialog") {
                val p = (this as? DialogPage)?.getNativePage()
                setAndroidThreeButtonNavigationStyle(
                    activity.window,
                    backgroundColor = (p as? UniAppFramePage)?.navigationBarColor
                );
            }
        }
    }

    /**
     * Starts from a clone of pageFrameView's current constraints, so other children keep theirs
     * and each connect replaces just the named side. The content view (id pageHash) is always tied
     * below the navigation bar, or to the parent top without one.
     */
    fun updateConstraints() {
        val constraintSet = ConstraintSet()
        constraintSet.clone(pageFrameView)
        // 导航栏布局
        if (navigationBarView != null) {
            // 顶部约束
            constraintSet.connect(pageHash, ConstraintSet.TOP, navigationBarView!!.id, ConstraintSet.BOTTOM)
        } else {
            constraintSet.connect(pageHash, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        }
        // Side-button layout: the button column is pinned to the parent start, and the bar and
        // content start at its end, or at the parent start when there is no button view.
        if (this.navigationMode == "left_button") {
            if (navigationBarView != null) {
                if (navigationButtonView != null) {
                    constraintSet.connect(
                        navigationBarView!!.id,
                        ConstraintSet.START,
                        navigationButtonView!!.id,
                        ConstraintSet.END
                    )
                } else {
                    constraintSet.connect(
                        navigationBarView!!.id,
                        ConstraintSet.START,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.START
                    )
                }
                // 右边约束
                constraintSet.connect(
                    navigationBarView!!.id,
                    ConstraintSet.END,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.END
                )
            }
            if (navigationButtonView != null) {
                // 左边约束
                constraintSet.connect(
                    navigationButtonView!!.id,
                    ConstraintSet.START,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.START
                )
                // 内容区左边约束
                constraintSet.connect(
                    pageHash,
                    ConstraintSet.START,
                    navigationButtonView!!.id,
                    ConstraintSet.END
                )
            } else {
                // 左边约束
                constraintSet.connect(pageHash, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            }

            constraintSet.connect(pageHash, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            // 底部约束
            constraintSet.connect(pageHash, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        } else if (this.navigationMode == "right_button") {
            // Mirror of the left case: the button column sits at the parent end, and the bar and
            // content end at its start.
            if (navigationBarView != null) {
                if (navigationButtonView != null) {
                    constraintSet.connect(
                        navigationBarView!!.id,
                        ConstraintSet.END,
                        navigationButtonView!!.id,
                        ConstraintSet.START
                    )
                } else {
                    constraintSet.connect(
                        navigationBarView!!.id,
                        ConstraintSet.END,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.END
                    )
                }
                // 左边约束
                constraintSet.connect(
                    navigationBarView!!.id,
                    ConstraintSet.START,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.START
                )
            }
            if (navigationButtonView != null) {
                // 右边约束
                constraintSet.connect(
                    navigationButtonView!!.id,
                    ConstraintSet.END,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.END
                )
                // 内容区右边约束
                constraintSet.connect(
                    pageHash,
                    ConstraintSet.END,
                    navigationButtonView!!.id,
                    ConstraintSet.START
                )
            } else {
                // 右边约束
                constraintSet.connect(pageHash, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            }

            constraintSet.connect(pageHash, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            // 底部约束
            constraintSet.connect(pageHash, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        } else {
            // Any other mode: the bar spans the width, the button strip is pinned to the bottom
            // and the content ends at its top, or at the parent bottom without a strip.
            if (navigationBarView != null) {
                // 左边约束
                constraintSet.connect(navigationBarView!!.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                // 右边约束
                constraintSet.connect(navigationBarView!!.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            }
            if (navigationButtonView != null) {
                // 底部约束
                constraintSet.connect(navigationButtonView!!.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                // 内容区底部约束
                constraintSet.connect(pageHash, ConstraintSet.BOTTOM, navigationButtonView!!.id, ConstraintSet.TOP)
            } else {
                // 底部约束
                constraintSet.connect(pageHash, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            }
            // 左边约束
            constraintSet.connect(pageHash, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            // 右边约束
            constraintSet.connect(pageHash, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        }
        // 应用约束
        constraintSet.applyTo(pageFrameView)
    }

    /**
     * Before styleFrozen each value is re-read from styleMap with the field as fallback; after it,
     * the fields kept by applyStyle and applyBackgroundColor are reported as they stand.
     */
    override var pageStyle: UTSJSONObject
        get() {
        // 普通页面返回页面配置（styleMap），无配置的返回默认值
        // 导航栏存在时返回导航栏的当前配置
        val map = UTSJSONObject();
        map["enablePullDownRefresh"] = UniUtil.getBoolean(styleMap["enablePullDownRefresh"], false)
        // Both branches fall back to the field, so a missing or non-string navigationStyle reports
        // the field value, "default" unless createNavigationBar set "custom".
        val navigationStyle = (if(styleFrozen) this.navigationStyle else UniUtil.getString(styleMap["navigationStyle"], this.navigationStyle)) ?: this.navigationStyle
        map["navigationStyle"] = navigationStyle
        // A custom style has no bar view, so fixed values are reported, with the text style taken
        // from the window when it can be read.
        if (navigationStyle == "custom") {
            map["navigationBarBackgroundColor"] = "#F8F8F8"
            map["navigationBarTextStyle"] = resolveStatusBarStyle()
            map["navigationBarTitleText"] = ""
        } else {
            // A live bar's own getters win over styleMap, so later changes made through the bar
            // show up here.
            val nb = navigationBarView
            if (nb == null) {
                map["navigationBarBackgroundColor"] =
                    UniUtil.getString(styleMap["navigationBarBackgroundColor"], "#F8F8F8")
                map["navigationBarTextStyle"] = UniUtil.getString(styleMap["navigationBarTextStyle"], "black")
                map["navigationBarTitleText"] = UniUtil.getString(styleMap["navigationBarTitleText"], "")
            } else {
                map["navigationBarBackgroundColor"] =
                    nb.getNavigationBarBackgroundColor()
                map["navigationBarTextStyle"] = nb.getNavigationBarTextStyle()
                map["navigationBarTitleText"] = nb.getNavigationBarTitleText()
            }
        }
        map["backgroundColorContent"] = if(styleFrozen) backgroundColorContent else (UniUtil.getString(
            styleMap["backgroundColorContent"],
            backgroundColorContent
        ) ?: backgroundColorContent)
        map["backgroundColor"] =
            if(styleFrozen) backgroundColor else (UniUtil.getString(styleMap["backgroundColor"], backgroundColor) ?: backgroundColor)
        // backgroundTextStyle is never frozen and defaults to "dark"; onReachBottomDistance is a
        // constant 50.
        map["backgroundTextStyle"] = (styleMap["backgroundTextStyle"] as? String) ?: "dark"
        // When frozen the inner null forces the field value; otherwise a missing key also falls
        // back to the field.
        map["pageOrientation"] =
            (if(styleFrozen) null else UniUtil.getString(styleMap["pageOrientation"])) ?: pageOrientation
        map["hideStatusBar"] = if(styleFrozen) hideStatusBar else UniUtil.getBoolean(styleMap["hideStatusBar"], hideStatusBar)
        map["onReachBottomDistance"] = 50;
        map["hideBottomNavigationIndicator"] =
            if(styleFrozen) hideBottomNavigationIndicator else UniUtil.getBoolean(styleMap["hideBottomNavigationIndicator"], hideBottomNavigationIndicator)
        map["androidThreeButtonNavigationTranslucent"] =
            if(styleFrozen) androidThreeButtonNavigationTranslucent else UniUtil.getBoolean(
                styleMap["androidThreeButtonNavigationTranslucent"],
                androidThreeButtonNavigationTranslucent
            )
        map["androidThreeButtonNavigationBackgroundColor"] =
            if(styleFrozen) androidThreeButtonNavigationBackgroundColor else UniUtil.getString(
                styleMap["androidThreeButtonNavigationBackgroundColor"],
                androidThreeButtonNavigationBackgroundColor
            )
        map["androidThreeButtonNavigationStyle"] =
            if(styleFrozen) androidThreeButtonNavigationStyle else UniUtil.getString(
                styleMap["androidThreeButtonNavigationStyle"],
                androidThreeButtonNavigationStyle
            )
        return map;
    }

        set(style) {
        // Assigning routes through updateStyle, so the keys are merged into styleMap and applied
        // on the UI queue.
        updateStyle(style.toMap() as Map<String, Any>)
    }

    /**
     * Forwarded straight to the document's own after-render handling.
     */
    override fun onRenderAfter() {
        (document as UniNativeDocumentImpl).onRenderAfter()
    }

    fun onShow() {
        val event = EventDataHelper.getPageEventData("onShow")
        dispatchPageEvent(event.type, event);
    }

    /**
     * pageReady is set before draining so the queue's guard passes; the first queued route starts
     * before onReady listeners are notified.
     */
    fun onReady() {
        pageReady = true;
        exeDialogRouteQueue()
        val event = EventDataHelper.getPageEventData("onReady")
        dispatchPageEvent(event.type, event);
    }

    /**
     * The shared-element lookups below all delegate to the document.
     */
    override val shareElementsView: List<Pair<View, String>>? get() {
        return document.getShareElementsView()
    }

    override val shareElementKeys: List<String> get() {
        return document.getShareElementKeys()
    }

    override fun findShareElementViewsByKeys(keys: List<String>?): List<Pair<View, String>>? {
        return document.findShareElementViewsByKeys(keys);
    }

    override fun findShareElementMapByKeys(keys: List<String>?): Map<String, View>? {
        return document.findShareElementMapByKeys(keys);
    }

    override fun findShareElementViewByKey(key: String?): View? {
        return document.findShareElementViewByKey(key)
    }

    /**
     * Only UniAppFramePage instances are linked; any other page type is ignored. The child gets
     * this page as parent and isChild true.
     */
    fun addChildPage(page: IUniNativePage) {
        (page as? UniAppFramePage)?.let {
            it.parentPage = this
            it.isChild = true
            childPages.add(it)
        }
    }

    /**
     * Clears the back link and the flag, then removes the first matching entry from the list.
     */
    fun removeChildPage(page: IUniNativePage) {
        (page as? UniAppFramePage)?.let {
            it.parentPage = null;
            it.isChild = false
            childPages.remove(it)
        }
    }

    /**
     * Both overloads ignore their arguments and return the document made in init.
     */
    override fun createDocument(documentData: INodeData): IUniNativeDocument {
        return document
    }

    override fun createDocument(
        tagName: String,
        data: Map<String, Any?>
    ): IUniNativeDocument {
        return document;
    }

    override fun addPageEventListener(
        event: String,
        function: (event: UniPageEvent) -> Unit
    ): UniCallbackWrapper {
        return pageEventHelper.addEventListener(event, function);
    }

    /**
     * The typed listener is passed on as an untyped Function, so the helper decides how to call
     * it.
     */
    override fun <T : UniEvent> addEventListener(
        event: String,
        function: (event: T) -> Unit
    ): UniCallbackWrapper {
        return pageEventHelper.addEventListener(event, function as Function<*>);
    }

    override fun addResizeEventListener(function: (event: UniEvent) -> Unit): UniCallbackWrapper {
        return pageEventHelper.onResize(function);
    }

    override fun addNavigationBarButtonTapListener(function: (event: UniPageEvent) -> Unit): UniCallbackWrapper {
        return pageEventHelper.onNavigationBarButtonTap(function);
    }

    override fun addNavigationBarSearchInputChangedListener(function: (event: UniPageEvent) -> Unit): UniCallbackWrapper {
        return pageEventHelper.onNavigationBarSearchInputChanged(function)
    }

    override fun addNavigationBarSearchInputConfirmedListener(function: (event: UniPageEvent) -> Unit): UniCallbackWrapper {
        return pageEventHelper.onNavigationBarSearchInputConfirmed(function);
    }

    override fun addNavigationBarSearchInputClickedListener(function: (event: UniPageEvent) -> Unit): UniCallbackWrapper {
        return pageEventHelper.onNavigationBarSearchInputClicked(function);
    }

    /**
     * The scroll listener is cast to a UniPageEvent function type, so the helper can store it with
     * other page listeners.
     */
    override fun addPageScrollEventListener(function: (event: UniPageScrollEvent) -> Unit): UniCallbackWrapper {
        return pageEventHelper.onPageScroll(function as (UniPageEvent) -> Unit);
    }

    override fun addWebViewServiceMessageEventListener(function: (event: UniPageEvent) -> Unit): UniCallbackWrapper {
        return pageEventHelper.onWebViewServiceMessage(function);
    }

    override fun removeEventListener(callbackWrapper: UniCallbackWrapper) {
        return pageEventHelper.removeEventListener(callbackWrapper);
    }

    override fun removeEventListener(event: String, callbackWrapper: UniCallbackWrapper) {
        return pageEventHelper.removeEventListener(event, callbackWrapper);
    }

    /**
     * Goes through the helper, which onShow, onReady and attachContainer also use.
     */
    override fun dispatchPageEvent(event: String, data: UniPageEvent) {
        pageEventHelper.dispatchEvent(event, data)
    }

    /**
     * Builds the file path under externalCacheDir, or cacheDir when that is null, plus
     * "/uni-snapshot/". A leading '/' is dropped; an empty or '/'-ending path gets a millisecond
     * timestamp name. E.g. "/shots/" gives ".../uni-snapshot/shots/1700.png", "a/b" gives
     * ".../uni-snapshot/a/b.png".
     */
    override fun viewToTempFilePath(options: ViewToTempFilePathOptions) {
        val targetId = options.id
        val snapshotDir = (app.context.externalCacheDir ?: app.context.cacheDir).toString() + "/uni-snapshot/"
        val path: String = if (options.path != null && options.path != "") {
            val newPath = if (options.path!!.first() == '/') {
                options.path!!.substring(1)
            } else {
                options.path!!;
            }
            if (newPath.isEmpty() || newPath.last() == '/') {
                snapshotDir + newPath + System.currentTimeMillis() + ".png"
            } else {
                snapshotDir + newPath + ".png"
            }
        } else {
            snapshotDir + System.currentTimeMillis() + ".png"
        }
        // Without overwrite an existing file fails at once; each fail callback is followed by
        // complete, both posted on the DOM queue.
        if (!options.overwrite && File(path).exists()) {
            UniSDKEngine.queueManager.runOnDomQueue {
                val fail = ViewToTempFilePathFail("Screenshot already exist")
                options.fail?.invoke(fail)
                options.complete?.invoke(fail)
            }
        } else {
            // Offsets go through value2px and are rounded; a missing offset is 0.
            val offsetX = options.offsetX?.let { UniUtil.value2px(it) }?.roundToInt() ?: 0;
            val offsetY = options.offsetY?.let { UniUtil.value2px(it) }?.roundToInt() ?: 0;
            // With an id the element is looked up in this document; a missing element or a null
            // container view both report "View not found".
            if (targetId != null) {
                val targetElement = document.getNativeElementById(targetId)
                if (targetElement != null) {
                    targetElement.getContainerView { view ->
                        if (view != null) {
                            val bitmap =
                                ViewUtils.takeScreenshot(view, offsetX = offsetX, offsetY = offsetY, element = targetElement)
                            if(bitmap != null) {
                                // PNG encoding and the file write run on Dispatchers.Default;
                                // saveScreenshot posts the result back to the DOM queue.
                                CoroutineScope(Dispatchers.Default).launch {
                                    saveScreenshot(bitmap, path, options)
                                }
                            } else {
                                UniSDKEngine.queueManager.runOnDomQueue {
                                    val fail = ViewToTempFilePathFail("Screenshot failed")
                                    options.fail?.invoke(fail)
                                    options.complete?.invoke(fail)
                                }
                            }
                        } else {
                            UniSDKEngine.queueManager.runOnDomQueue {
                                val fail = ViewToTempFilePathFail("View not found")
                                options.fail?.invoke(fail)
                                options.complete?.invoke(fail)
                            }
                        }
                    }
                } else {
                    UniSDKEngine.queueManager.runOnDomQueue {
                        val fail = ViewToTempFilePathFail("View not found")
                        options.fail?.invoke(fail)
                        options.complete?.invoke(fail)
                    }
                }
            } else {
                // Without wholeContent the page container view is captured, read on the UI queue.
                if(!options.wholeContent){
                    UniSDKEngine.queueManager.runOnUIQueue {
                        val view = this@UniAppFramePage.containerView
                        if (view != null) {
                            val bitmap = ViewUtils.takeScreenshot(view, offsetX = offsetX, offsetY = offsetY)
                            if(bitmap != null ){
                                CoroutineScope(Dispatchers.Default).launch {
                                    saveScreenshot(bitmap, path, options)
                                }
                            } else {
                                UniSDKEngine.queueManager.runOnDomQueue {
                                    val fail = ViewToTempFilePathFail("Screenshot failed")
                                    options.fail?.invoke(fail)
                                    options.complete?.invoke(fail)
                                }
                            }
                        } else {
                            UniSDKEngine.queueManager.runOnDomQueue {
                                val fail = ViewToTempFilePathFail("View not found")
                                options.fail?.invoke(fail)
                                options.complete?.invoke(fail)
                            }
                        }
                    }
                } else {
                    // The first child can be a comment node; then the second child is used as the
                    // root element.
                    var rootVdom = document.firstElementChild
                    if (rootVdom is CommentNode) {
                        rootVdom = document.children.getOrNull(1) as UniElement?;
                    }
                    // 根元素内容高度小于 body 高度时截取 body
                    val targetElement = if((rootVdom?.scrollHeight?.toInt() ?: 0) < document.body.offsetHeight.toInt()) {
                        // The body is captured when the root's scrollHeight is below the body's
                        // offsetHeight, e.g. 600 against 800; a root of 1200 is captured itself. A
                        // null root counts as height 0.
                        this@UniAppFramePage.document.body as? IUniNativeElement
                    } else {
                        rootVdom as? IUniNativeElement
                    }
                    if (targetElement != null) {
                        targetElement.getContainerView { view ->
                            if (view != null) {
                                val bitmap =
                                    ViewUtils.takeScreenshot(view, offsetX = offsetX, offsetY = offsetY, backgroundColor = navigationBarColor, element = targetElement)
                                if(bitmap != null) {
                                    CoroutineScope(Dispatchers.Default).launch {
                                        saveScreenshot(bitmap, path, options)
                                    }
                                } else {
                                    UniSDKEngine.queueManager.runOnDomQueue {
                                        val fail = ViewToTempFilePathFail("Screenshot failed")
                                        options.fail?.invoke(fail)
                                        options.complete?.invoke(fail)
                                    }
                                }
                            } else {
                                UniSDKEngine.queueManager.runOnDomQueue {
                                    val fail = ViewToTempFilePathFail("View not found")
                                    options.fail?.invoke(fail)
                                    options.complete?.invoke(fail)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // 将截图写入目标文件并回调结果
    private fun saveScreenshot(bitmap: Bitmap, path: String, options: ViewToTempFilePathOptions) {
        // compress returns whether encoding succeeded, and any exception, for example from mkdirs
        // or opening the stream, also yields false. Success passes the path to success and then
        // complete; failure reports "Screenshot failed" to fail and then complete, both on the DOM
        // queue.
        val saved = try {
            val file = File(path)
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (e: Exception) {
            false
        }
        UniSDKEngine.queueManager.runOnDomQueue {
            if (saved) {
                val success = ViewToTempFilePathSuccess(path)
                options.success?.invoke(success)
                options.complete?.invoke(success)
            } else {
                val fail = ViewToTempFilePathFail("Screenshot failed")
                options.fail?.invoke(fail)
                options.complete?.invoke(fail)
            }
        }
    }

    /**
     * Child documents get the state first, then this page's own; only UniNativeDocumentImpl
     * documents receive it.
     */
    override fun dispatchActivityState(state: Int, vararg params: Any?) {
        val iterator = childPages.iterator();
        while (iterator.hasNext()) {
            val page = iterator.next()
            val childDocument = page.document
            (childDocument as? UniNativeDocumentImpl)?.dispatchActivityState(
                state,
                *params
            )
        }
        val document = document
        (document as? UniNativeDocumentImpl)?.dispatchActivityState(state, *params)
    }

    /**
     * Same order as activity state: each child's document first, then this page's document.
     */
    override fun dispatchTouchEvent(context: Any, event: MotionEvent?) {
        val iterator = childPages.iterator();
        while (iterator.hasNext()) {
            val page = iterator.next()
            val childDocument = page.document
            (childDocument as? UniNativeDocumentImpl)?.dispatchTouchEvent(context, event)
        }
        val document = document
        (document as? UniNativeDocumentImpl)?.dispatchTouchEvent(context, event)
    }

    override fun loadFontFace(options: NativeLoadFontFaceOptions) {
        TypeFaceUtil.loadFontFaceImpl(options, fonts)
    }

    /**
     * The three pull-down refresh calls always post to the UI queue, even when already on the UI
     * thread.
     */
    override fun stopPullDownRefresh() {
        UniSDKEngine.queueManager.runOnUIQueue {
            (this.document as UniNativeDocumentImpl).stopPullDownRefresh()
        }
    }

    override fun setEnablePullDownRefresh(enable: Boolean) {
        UniSDKEngine.queueManager.runOnUIQueue {
            (this.document as UniNativeDocumentImpl).setEnablePullDownRefresh(enable)
        }
    }

    override fun startPullDownRefresh() {
        UniSDKEngine.queueManager.runOnUIQueue {
            (this.document as UniNativeDocumentImpl).startPullDownRefresh()
        }
    }

    override fun startRender() {
        document.startRender(null)
    }

    override fun startRender(function: () -> Unit) {
        document.startRender(function)
    }


    /**
     * show, hide and close all hand this page to the page manager; the casts only widen the map's
     * value type.
     */
    override fun show(animationOption: Map<String, Any>) {
        app.pageManager.showPage(this, animationOption as Map<String, Any?>, null)
    }

    override fun show(animationOption: Map<String, Any>, callback: () -> Unit) {
        app.pageManager.showPage(this, animationOption as Map<String, Any?>, callback);
    }

    override fun hide(animationOption: Map<String, Any>?) {
        app.pageManager.hidePage(this, animationOption as Map<String, Any?>?);
    }

    override fun close(animationOption: Map<String, Any>) {
        app.pageManager.closePage(this, animationOption as Map<String, Any?>, null);
    }

    override fun close(animationOption: Map<String, Any>, callback: () -> Unit) {
        app.pageManager.closePage(this, animationOption as Map<String, Any?>, callback);
    }

    /**
     * destroyPage runs at once when the caller is on the UI thread; otherwise it is posted to the
     * UI queue.
     */
    override fun destroy() {
        if (UniSDKEngine.queueManager.isOnUIThread() || app.appConfig.singleThread && UniSDKEngine.queueManager.isOnUIThread()) {
            this.destroyPage();
        } else {
            UniSDKEngine.queueManager.runOnUIQueue {
                destroyPage()
            }
        }
    }

    /**
     * When children exist only their navigation bars get the flag; this page's own bar is skipped.
     */
    override fun updateMultiWindowMode(isMultiWindowMode: Boolean) {
        if (childPages.isNotEmpty()) {
            for (page in childPages) {
                page.navigationBar?.updateMultiWindowMode(isMultiWindowMode);
            }
        } else {
            navigationBar?.updateMultiWindowMode(isMultiWindowMode);
        }
    }

    /**
     * styleMap is merged right away on the caller's thread; applying the style, which touches
     * views, runs on the UI thread.
     */
    override fun updateStyle(style: Map<String, Any>) {
        styleMap.putAll(style)
        if (UniSDKEngine.queueManager.isOnUIThread()) {
            applyStyle(style as Map<String, Any?>)
        } else {
            UniSDKEngine.queueManager.runOnUIQueue {
                applyStyle(style as Map<String, Any?>)
            }
        }
    }

    /**
     * The size from getNavigationBarHeight becomes the width for side-button modes and the height
     * otherwise; e.g. 126 px in "left_button" gives a 126 px wide, full-height column. An existing
     * view is only resized; a new one gets a generated id and its colour before it is added.
     */
    fun layoutNavigationButtonView(activity: Activity) {
        val paddingBottom = ViewUtils.getNavigationBarHeight(activity, true)
        val buttonLayoutParams = if (this.navigationMode == "left_button" || this.navigationMode == "right_button") {
            ConstraintLayout.LayoutParams(paddingBottom, ConstraintLayout.LayoutParams.MATCH_PARENT)
        } else {
            ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                paddingBottom
            )
        }

        if (navigationButtonView != null) {
            navigationButtonView!!.layoutParams = buttonLayoutParams
        } else {
            navigationButtonView = View(activity).apply {
                val buttonId = View.generateViewId()
                id = buttonId
            }
            applyWindowNavigationColor(activity.window)
            pageFrameView?.addView(navigationButtonView, buttonLayoutParams)
        }
    }

    /**
     * Only three-button modes are touched; gesture and fullscreen windows keep their icon
     * contrast.
     */
    fun setAndroidThreeButtonNavigationStyle(window: Window?, androidThreeButtonNavigationStyle: String? = null, backgroundColor: Int? = null) {
        if (window == null) {
            return
        }
        if (this.navigationMode == "button" || this.navigationMode == "left_button" || this.navigationMode == "right_button") {
            setBottomNavigationStyle(window, androidThreeButtonNavigationStyle, backgroundColor)
        }
    }

    /**
     * A "custom" navigationStyle builds no bar view, only the status bar text style. Otherwise the
     * bar is 44 converted to px plus a top padding for the status bar; e.g. if 44 maps to 132 px
     * and the status bar is 72 px, the bar is 204 px tall with 72 px top padding.
     */
    fun createNavigationBar(activity: Context) {
        // 检测自定义导航
        if (styleMap.get("navigationStyle") == "custom") {
            navigationStyle = "custom"
            applyStatusBarStyle((activity as? Activity)?.window)
            return
        }
        navigationBarView = NavigationBarView(activity, "navigationBar_${pageId}", appId, pageId)
        navigationBarView?.setStyle(styleMap);
        var height = UniUtil.value2px(44).roundToInt();
        val _activity = activity as Activity;
        // In multi-window mode a window at the "bottom" position uses NavigationBarHelper's status
        // bar height; other positions use the top of the current system bar insets.
        if (NavigationBarHelper.isMultiWindowMode(_activity)) {
            // 全面屏
            if (NavigationBarHelper.getMultiWindowPosition(_activity) == "bottom") {
                height += NavigationBarHelper.getStatusBarHeight(activity)
                navigationBarView?.setPadding(0, NavigationBarHelper.getStatusBarHeight(activity), 0, 0)
            } else {
                height += WindowInsetsManager.systemBarsRect.top
                navigationBarView?.setPadding(0, WindowInsetsManager.systemBarsRect.top, 0, 0)
            }
        } else {
            // 非全面屏
            if (hideStatusBar && (_activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE || !WindowInsetsManager.hasDisplayCutout)) {
                // With the status bar hidden, only landscape or a screen without a display cutout
                // skips the padding; portrait with a cutout still reserves the status bar height.
                navigationBarView?.setPadding(0, 0, 0, 0)
            } else  {
                height += NavigationBarHelper.getStatusBarHeight(activity);
                navigationBarView?.setPadding(0, NavigationBarHelper.getStatusBarHeight(activity), 0, 0)
            }
        };
        // Width 0 under ConstraintLayout lets updateConstraints decide the width through start and
        // end ties.
        pageFrameView?.addView(navigationBarView, ConstraintLayout.LayoutParams(
            0,
            height
        ))
    }

    /**
     * A page whose tabs have a current item passes the navigation mode to that item's page and
     * lets it compute instead. Otherwise every value is px divided by UniSDKEngine.scale and
     * rounded up with ceil.
     */
    fun calculateWindowInfo(activity: Activity?, navigationMode: String? = null) {
        if (activity == null) {
            return;
        }
        val currentNavigationMode = navigationMode ?: this.navigationMode;
        val tabBarId = tabsNode?.currentItemId
        if (tabBarId != null) {
            val tabBarPage = app.pageManager.findPageById(tabBarId) as? UniAppFramePage
            if (tabBarPage != null) {
                tabBarPage.navigationMode = currentNavigationMode;
                tabBarPage.calculateWindowInfo(activity);
                return;
            }
        }

        // 获取Activity的根视图
        val activityContent: ViewGroup = activity.findViewById(android.R.id.content)!!;
        // The one-shot layout listener removes itself on its first callback and reruns the
        // calculation only when the content's right or bottom edge moved.
        activityContent.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                if (oldRight != right || oldBottom != bottom) {
                    calculateWindowInfo(activity);
                }
                activityContent.removeOnLayoutChangeListener(this);
            }
        });
        // Before the first layout the content size is 0, so nothing is written; the listener above
        // recomputes once the size is known.
        if (activityContent.width == 0 || activityContent.height == 0) {
            return;
        }
        val scale = UniSDKEngine.scale;
        val configuration = activity.resources.configuration
        val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // In landscape isFullScreen is false; in portrait it follows multi-window mode.
        val isFullScreen: Boolean = if (isLandscape) {
            false
        } else {
            NavigationBarHelper.isMultiWindowMode(activity)
        }
        // On a fullscreen window with the system bar at the bottom, the status bar height comes
        // from NavigationBarHelper. Otherwise it comes from the current system bar insets.
        val safeAreaStatusBarHeight: Int = if (isFullScreen && NavigationBarHelper.getMultiWindowPosition(activity) == "bottom") {
            NavigationBarHelper.getStatusBarHeight(activity)
        } else {
            WindowInsetsManager.systemBarsRect.top
        }
        var safeAreaTop = 0
        var safeAreaBottom = 0;
        var safeAreaLeft = 0;
        var safeAreaRight = 0;
        var top: Int;
        //单位px转换成dp
        val hasNavigationBar: Boolean = navigationBar != null;
        // A child reads tab bar visibility and later its height from the parent's tabs element.
        val hasTabBar = if (isChild) {
            parentPage?.tabsNode?.isTabBarVisible ?: false;
        } else {
            this.tabsNode?.isTabBarVisible ?: false;
        };
        top = 0;

        // The body top is 44 for the bar plus the status bar height, or the cutout top when the
        // status bar is hidden in portrait. E.g. scale 3 with an 80 px status bar gives 44 +
        // ceil(26.67) = 71.
        if (hasNavigationBar) {
            top += 44;
            if (hideStatusBar) {
                if (!isLandscape && WindowInsetsManager.hasDisplayCutout) {
                    top += ceil(WindowInsetsManager.displayCutoutRect.top / scale).toInt()
                }
            } else {
                top += ceil(safeAreaStatusBarHeight / scale).toInt()
            }
        }
        val tabBarHeight = if (hasTabBar) {
            if (isChild) {
                // 子页面使用父页面的tabBarHeight
                this.parentPage?.tabsNode?.tabBarHeight?.toInt() ?: 0;
            } else {
                this.tabsNode?.tabBarHeight?.toInt() ?: 0;
            }
        } else 0;
        // 系统导航按钮所在一侧的尺寸
        val navigationBarSize = if(currentNavigationMode == "left_button") {
            WindowInsetsManager.systemBarsRect.left
        } else if(currentNavigationMode == "right_button") {
            WindowInsetsManager.systemBarsRect.right
        } else {
            WindowInsetsManager.systemBarsRect.bottom
        };
        // navigationBarSize is the left inset for "left_button", the right inset for
        // "right_button" and the bottom inset otherwise; bottom starts as the tab bar height.
        var bottom = tabBarHeight
        // The button area is reserved below only when the indicator is shown, the mode is not a
        // side mode, and either a tab bar is visible or the window is non-fullscreen, opaque and
        // not gesture mode. E.g. a 50 tab bar and a 144 px inset at scale 3 reserve 98.
        if (!hideBottomNavigationIndicator && currentNavigationMode != "left_button" && currentNavigationMode != "right_button"
            && (hasTabBar || !isFullScreen && !androidThreeButtonNavigationTranslucent && currentNavigationMode != "gesture_indicator")) {
            bottom += ceil(navigationBarSize / scale).toInt()
        }
        // An opaque side-button column shifts the body's left edge, or pulls its right edge in for
        // "right_button".
        var left = 0;
        if (!androidThreeButtonNavigationTranslucent && currentNavigationMode == "left_button") {
            left = ceil(navigationBarSize / scale).toInt();
        }
        var right = ceil(activityContent.width / scale).toInt();
        if (!androidThreeButtonNavigationTranslucent && currentNavigationMode == "right_button") {
            right -= ceil(navigationBarSize / scale).toInt()
        }
        // The reserved height becomes a bottom coordinate: content 2400 px at scale 3 with 98
        // reserved gives 800 - 98 = 702.
        bottom = ceil(activityContent.height / scale).toInt() - bottom;

        pageBody.left = left;
        pageBody.right = right;
        pageBody.top = top;
        pageBody.bottom = bottom;
        pageBody.width = right - left;
        pageBody.height = bottom - top;
        // In a side-button mode the inset is non-zero only when the buttons are translucent and
        // the indicator is shown; otherwise a landscape cutout supplies it.
        safeAreaLeft = if (currentNavigationMode == "left_button") {
            if (hideBottomNavigationIndicator || !androidThreeButtonNavigationTranslucent) {
                0
            } else {
                ceil(navigationBarSize / scale).toInt()
            }
        } else {
            if (isLandscape && WindowInsetsManager.hasDisplayCutout) {
                ceil(WindowInsetsManager.displayCutoutRect.left / scale).toInt();
            } else {
                0
            }
        }
        safeAreaRight = if (currentNavigationMode == "right_button") {
            if (hideBottomNavigationIndicator || !androidThreeButtonNavigationTranslucent) {
                0
            } else {
                ceil(navigationBarSize / scale).toInt()
            }
        } else {
            if (isLandscape && WindowInsetsManager.hasDisplayCutout) {
                ceil(WindowInsetsManager.displayCutoutRect.right / scale).toInt();
            } else {
                0
            }
        };
        // With a navigation bar the top inset is 0 because the bar already covers the status bar.
        safeAreaTop = if (hasNavigationBar) {
            0
        } else {
            if (!hideStatusBar) {
                ceil(safeAreaStatusBarHeight / scale).toInt()
            } else if (!isLandscape && WindowInsetsManager.hasDisplayCutout) {
                ceil(WindowInsetsManager.displayCutoutRect.top / scale).toInt()
            } else {
                0;
            }
        }
        // With a visible tab bar the bottom inset is 0.
        safeAreaBottom = if (hasTabBar) {
            0
        } else {
            // && binds tighter than ||, so "gesture_indicator" always qualifies while "button"
            // needs translucency; fullscreen windows still get 0.
            if (androidThreeButtonNavigationTranslucent && currentNavigationMode == "button" || currentNavigationMode == "gesture_indicator") {
                if (isFullScreen) {
                    0
                } else {
                    ceil(navigationBarSize / scale).toInt()
                }
            } else {
                0
            }
        };

        safeAreaInsets.left = safeAreaLeft;
        safeAreaInsets.right = safeAreaRight;
        safeAreaInsets.top = safeAreaTop;
        safeAreaInsets.bottom = safeAreaBottom;
        // width and height cover the whole content view, unlike pageBody.
        width = ceil(activityContent.width / scale).toInt();
        height = ceil(activityContent.height / scale).toInt();
        // statusBarHeight is 0 only when the status bar is hidden outside fullscreen.
        if (hideStatusBar && !isFullScreen) {
            this.statusBarHeight = 0;
        } else {
            this.statusBarHeight = ceil(safeAreaStatusBarHeight / scale).toInt()
        }

        // The insets are multiplied back by scale into px for the flex node, so rounding carries
        // over: 80 px becomes 27 and then 81.
        val bodyNode: FlexNode = (document as UniNativeDocumentImpl).pageNode.bodyNode
        bodyNode.setSafeAreaEnv(
            RectF(
                safeAreaLeft * scale, safeAreaTop * scale, safeAreaRight * scale, safeAreaBottom * scale
            )
        )
        bodyNode.setStatusBarHeight(this.statusBarHeight.toFloat() * scale);
    }

    /**
     * Only "white" or "black" reach the window; anything else becomes "black".
     */
    open fun applyStatusBarStyle(window: Window?) {
        if (window == null) {
            return
        }
        val appearance = this.styleMap.get("navigationBarTextStyle") as? String
        val lightStatusBars = normalizeStatusBarStyle(appearance)
        NavigationBarView.setStatusBarStyle(window, lightStatusBars)
    }

    /**
     * A parsed white, or the fallback for an unparseable value, normalizes the kept string to
     * "#ffffff"; only a present value updates the refresh background. backgroundColorContent is
     * always parsed with white as fallback, and the result also paints the container.
     */
    fun applyBackgroundColor(activity: Context) {
        UniUtil.getString(styleMap["backgroundColor"])?.let {
            var color = ResourceUtils.getColor(it, Color.WHITE)
            backgroundColor = it
            if (color == Color.WHITE) {
                backgroundColor = "#ffffff"
            }
            (document as UniNativeDocumentImpl).setRefreshBackgroundColor(color)
        } ?: kotlin.run {
            backgroundColor = "#ffffff"
        }
        var color2 = UniUtil.getString(styleMap["backgroundColorContent"])
        navigationBarColor = ResourceUtils.getColor(
            color2, Color.WHITE
        )
        if (navigationBarColor == Color.WHITE || color2 == null) {
            color2 = "#ffffff"
        }
        backgroundColorContent = color2;
        containerView?.setBackgroundColor(navigationBarColor);
    }


    /**
     * Children are skipped and only three-button modes are coloured; a colour that parses to
     * Int.MIN_VALUE, the fallback, is ignored.
     */
    open fun applyNavigationButtonColor(window: Window?, backgroundColor: String?) {
        if (window == null || isChild) {
            return
        }
        if (this.navigationMode == "button" || this.navigationMode == "left_button" || this.navigationMode == "right_button") {
            val color = ResourceUtils.getColor(backgroundColor, Int.MIN_VALUE)
            if (color != Int.MIN_VALUE) {
                navigationButtonView?.setBackgroundColor(color)
                setBottomNavigationStyle(window, backgroundColor = color);
            }
        }
    }

    /**
     * An explicit style wins: "black" turns on light navigation bars, so icons turn dark, and any
     * other string turns them off. Otherwise a non-transparent colour is judged by isLightColor;
     * transparent leaves the window unchanged.
     */
    open fun setBottomNavigationStyle(window: Window?, style: String? = null, backgroundColor: Int? = null) {
        if (window == null) {
            return;
        }
        if (style != null) {
            val lightNavigationBars = style == "black";
            WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightNavigationBars = lightNavigationBars
        } else if (backgroundColor != null && backgroundColor != Color.TRANSPARENT) {
            WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightNavigationBars = ResourceUtils.isLightColor(backgroundColor);
        }
    }

    /**
     * Precedence: explicit button colour, then tabBarColor for tabBar_ pages, then the content
     * colour.
     */
    open fun applyWindowNavigationColor(window: Window?) {
        if (window == null) {
            return
        }
        if (androidThreeButtonNavigationBackgroundColor != null) {
            applyNavigationButtonColor(window, androidThreeButtonNavigationBackgroundColor)
        } else {
            if (pageId.startsWith("tabBar_")) {
                navigationButtonView?.setBackgroundColor(tabBarColor)
                setBottomNavigationStyle(window, backgroundColor = tabBarColor);
            } else {
                navigationButtonView?.setBackgroundColor(navigationBarColor)
                setBottomNavigationStyle(window, backgroundColor = navigationBarColor);
            }
        }
    }

    /**
     * The bar is created before constraints because updateConstraints refers to its id;
     * styleFrozen is set only after everything is applied.
     */
    fun attachActivity(activity: Context) {
        createNavigationBar(activity)
        applyBackgroundColor(activity);
        updateConstraints()
        styleFrozen = true;
    }

    /**
     * E.g. "white" stays "white", while null or "dark" become "black".
     */
    fun normalizeStatusBarStyle(style: String?): String {
        return when (style) {
            "white", "black" -> style
            else -> "black"
        }
    }

    /**
     * The window's current status bar style wins; styleMap is used only when none can be read.
     */
    fun resolveStatusBarStyle(): String {
        val activityWindow = pageActivity?.window
        val systemStatusBarStyle = NavigationBarView.getStatusBarStyle(activityWindow)
        if (systemStatusBarStyle != null) {
            return systemStatusBarStyle
        }
        return normalizeStatusBarStyle(UniUtil.getString(styleMap["navigationBarTextStyle"]))
    }

    /**
     * pageActivity must already be set, since the final call dereferences it with !!;
     * onContainerCreated listeners run before the bar and constraints exist.
     */
    fun attachContainer(container: View) {
        containerView = container
        pageFrameView = container as? PageFrameView
        val event = EventDataHelper.getPageEventData("onContainerCreated");
        pageEventHelper.dispatchEvent(event.type, event);
        attachActivity(pageActivity!!)
    }

}
