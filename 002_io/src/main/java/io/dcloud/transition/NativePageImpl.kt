/*
 * Backs a single native page. It keeps a merged style map, the page's one document (built at the
 * end of construction) and an event helper, along with the Android views for the navigation bar,
 * an optional spacer over the system navigation buttons, and the page frame. Setting pageActivity
 * hands the activity to the document; attachContainerView then stores the frame, fires
 * onContainerCreated and calls attachToContext, which builds the bar, colours and constraints and
 * sets attached. Later style changes go through updateStyle into styleMap and are applied on the
 * UI queue by applyStyle, while layoutPageBody turns pixel insets into pageBody, safeAreaInsets
 * and size fields in scaled units. Child pages registered through addChildPage receive this page's
 * activity states, touch events, theme and multi-window changes, and destroyPage tears all of this
 * down.
 */
package io.dcloud.transition

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.WindowCompat

import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.IUniNativeApp
import io.dcloud.uniapp.appframe.IUniNativePage
import io.dcloud.uniapp.appframe.NativeLoadFontFaceOptions
import io.dcloud.uniapp.appframe.ViewToTempFilePathFail
import io.dcloud.uniapp.appframe.ViewToTempFilePathOptions
import io.dcloud.uniapp.appframe.activity.UniPageActivity
import io.dcloud.uniapp.appframe.ui.NavigationBarView
import io.dcloud.uniapp.appframe.ui.PageFrameView
import io.dcloud.uniapp.dom.IUniNativeDocument
import io.dcloud.uniapp.dom.UniNativeDocumentImpl
import io.dcloud.uniapp.dom.node.CommentNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.INavigationBar
import io.dcloud.uniapp.runtime.IUniNativeElement
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.runtime.UniPage
import io.dcloud.uniapp.runtime.UniPageBody
import io.dcloud.uniapp.runtime.UniPageEvent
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

import java.io.File

import kotlin.collections.getOrNull
import kotlin.math.ceil
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * init copies the given style into styleMap and seeds the orientation, status-bar and three-button
 * navigation fields from it; pageExtras is stored as given.
 */
open class NativePageImpl(
    var app: IUniNativeApp,
    final override val pageUrl: String, override val pageId: String, style: Map<String, Any?>, val pageExtras: Map<String, Any?>? = null,
) : IUniNativePage {

    /**
     * Read once from app at construction, so assigning a different app later does not change the
     * id used for time tracing.
     */
    var appId = this.app.appid

    /**
     * Constraints built in updateLayoutConstraints only take effect on a view in pageFrame that
     * carries this id; it is the string hash of "page_" plus pageId, so the same pageId always
     * yields the same id.
     */
    val pageViewId = "page_${this.pageId}".hashCode()

    /**
     * Accumulates every style passed in: init adds the constructor style and updateStyle merges
     * later maps, so a later value for a key replaces the earlier one and keys are never removed
     * here. applyBackgroundColor, setupNavigationBar and the pageStyle getter read the whole map,
     * not just the latest change.
     */
    val styleMap = mutableMapOf<String, Any?>()

    /**
     * Filled by addChildPage and emptied by removeChildPage and destroyPage; the list is created
     * on first access, which every forwarding method below triggers.
     */
    val childPages by lazy { mutableListOf<IUniNativePage>() }

    override var startAnimationOption: Map<String, Any?>? = null
            get() {
                return field
            }
            set(value) {
                field = value
            }
    override var animDuration: Long = 0
            get() {
                return field
            }
            set(value) {
                field = value
            }

    private val pageType = "default"

    /**
     * Returns "default" here; updateNavigationBar compares it with "dialog" to pick the dialog
     * colour path.
     */
    override val type: String
        get() = pageType

    /**
     * Both createDocument overloads ignore their arguments and return the document made in init,
     * so repeated calls share one instance.
     */
    override fun createDocument(documentData: INodeData): IUniNativeDocument {
        return document
    }

    override fun createDocument(tagName: String, data: Map<String, Any?>): IUniNativeDocument {
        return document
    }

    override fun addPageEventListener(event: String, function: (message: Any?) -> Unit): UniCallbackWrapper {
        return pageEventHelper.addEventListener(event, function)
    }

    /**
     * Unlike addPageEventListener, the callback reaches the helper as an untyped Function, so a
     * different helper overload receives it.
     */
    override fun addEventListener(event: String, function: (message: Any?) -> Unit): UniCallbackWrapper {
        return pageEventHelper.addEventListener(event, function as Function<*>)
    }

    /**
     * Each of these per-event registration methods hands the callback to the matching
     * pageEventHelper method; the returned wrapper is what removeEventListener takes back.
     */
    override fun addResizeEventListener(function: (message: Any?) -> Unit): UniCallbackWrapper {
        return pageEventHelper.onResize(function)
    }

    override fun addNavigationBarButtonTapListener(function: (message: Any?) -> Unit): UniCallbackWrapper {
        return pageEventHelper.onNavigationBarButtonTap(function)
    }

    override fun addNavigationBarSearchInputChangedListener(function: (message: Any?) -> Unit): UniCallbackWrapper {
        return pageEventHelper.onNavigationBarSearchInputChanged(function)
    }

    override fun addNavigationBarSearchInputConfirmedListener(function: (message: Any?) -> Unit): UniCallbackWrapper {
        return pageEventHelper.onNavigationBarSearchInputConfirmed(function)
    }

    override fun addNavigationBarSearchInputClickedListener(function: (message: Any?) -> Unit): UniCallbackWrapper {
        return pageEventHelper.onNavigationBarSearchInputClicked(function)
    }

    override fun addPageScrollEventListener(function: (message: Any?) -> Unit): UniCallbackWrapper {
        return pageEventHelper.onPageScroll(function)
    }

    override fun addWebViewServiceMessageEventListener(function: (message: Any?) -> Unit): UniCallbackWrapper {
        return pageEventHelper.onWebViewServiceMessage(function)
    }

    /**
     * Null until an activity is assigned, and null again after destroyPage clears pageActivity.
     */
    override val androidActivity: Activity?
        get() = pageActivity

    /**
     * The container given to attachContainerView; null before that call.
     */
    override val androidView: View?
        get() = containerView

    override fun removeEventListener(callbackWrapper: UniCallbackWrapper) {
        pageEventHelper.removeEventListener(callbackWrapper)
    }

    override fun removeEventListener(event: String, callbackWrapper: UniCallbackWrapper) {
        pageEventHelper.removeEventListener(event, callbackWrapper);
    }

    override fun dispatchPageEvent(event: String, data: UniPageEvent) {
        pageEventHelper.dispatchEvent(event, data);
    }

    /**
     * Resolves the output file, then captures one of three targets: a single element by id, the
     * whole scrollable content, or the visible container. Every failure below reports a
     * ViewToTempFilePathFail to fail and then to complete on the DOM queue; successful captures
     * are finished by the screenshot callbacks or the save task.
     */
    override fun viewToTempFilePath(options: ViewToTempFilePathOptions) {
        options.run {
            val elementId = id
            var tempFilePath: String
            var snapshotPath = path
            // Without a path the file is <externalCacheDir>/uni-snapshot/<current millis>.png.
            if (snapshotPath.isNullOrEmpty()) {
                tempFilePath = "${app.context.externalCacheDir}/uni-snapshot/${System.currentTimeMillis()}.png"
            } else {
                // Only one leading slash is dropped, e.g. "/shots/a" becomes "shots/a".
                if (snapshotPath[0] == '/') {
                    snapshotPath = snapshotPath.substring(1);
                }
                // A remaining path that is empty or ends in '/' is treated as a folder and gets a
                // millisecond file name, e.g. "shots/" gives uni-snapshot/shots/<millis>.png;
                // otherwise ".png" is appended, so "shots/a" gives uni-snapshot/shots/a.png and
                // "a.png" gives a.png.png.
                tempFilePath = if (snapshotPath.isEmpty() || snapshotPath.last() == '/') {
                    "${app.context.externalCacheDir}/uni-snapshot/$snapshotPath${System.currentTimeMillis()}.png"
                } else {
                    "${app.context.externalCacheDir}/uni-snapshot/$snapshotPath.png"
                }
            }
            // With overwrite false an existing file ends the call before any capture; fail and
            // complete both run on the DOM queue rather than on the caller's thread.
            if (!overwrite && File(tempFilePath).exists()) {
                UniSDKEngine.queueManager.runOnDomQueue {
                    ViewToTempFilePathFail("Screenshot already exist").let {
                        fail?.invoke(it)
                        complete?.invoke(it)
                    }
                }
                return
            }
            // Offsets arrive in page units and are turned into whole pixels with value2px and
            // rounding; a missing offset counts as 0.
            val offX = offsetX?.let {
                UniUtil.value2px(it).roundToInt()
            } ?: 0
            val offY = offsetY?.let {
                UniUtil.value2px(it).roundToInt()
            } ?: 0

            if (elementId != null) {
                // An id that matches no native element fails with "View not found"; otherwise
                // ViewScreenshotCallback receives the element's container view together with the
                // pixel offsets, target path and options.
                val element = document.getNativeElementById(elementId)
                if (element == null) {
                    UniSDKEngine.queueManager.runOnDomQueue {
                        ViewToTempFilePathFail("View not found").let {
                            fail?.invoke(it)
                            complete?.invoke(it)
                        }
                    }
                    return
                }
                element.getContainerView(ViewScreenshotCallback(offX, offY, tempFilePath, options))
            } else {
                if (wholeContent) {
                    // A leading comment node is skipped by taking the second child instead, which
                    // is used only if it is a UniElement.
                    val firstElementChild = if (document.firstElementChild is CommentNode) {
                        document.children.getOrNull(1) as? UniElement
                    } else {
                        document.firstElementChild
                    }
                    // The content's scrollHeight is compared with the body's offsetHeight: content
                    // 300 tall in a body 800 tall, or no content at all (counted as 0), captures
                    // the body, while content 1200 tall captures the content element so its full
                    // scroll height is included.
                    val docHeight = firstElementChild?.scrollHeight?.toInt() ?: 0
                    val host = if (docHeight < document.body.offsetHeight.toInt()) {
                        // 内容为空或低于body高度时，截取body
                        document.body as? IUniNativeElement
                    } else {
                        firstElementChild as? IUniNativeElement
                    }
                    // CropScreenshotCallback also receives this page besides the offsets, path and
                    // options.
                    host?.getContainerView(CropScreenshotCallback(offX, offY, this@NativePageImpl, tempFilePath,
                        options
                    ))
                } else {
                    // The capture is posted to the UI queue and the bitmap is written from a
                    // Default-dispatcher coroutine, off the UI thread. A null bitmap fails with
                    // "Screenshot failed", and a missing container with "View not found".
                    UniSDKEngine.queueManager.runOnUIQueue {
                        containerView?.let { containerView ->
                            val bitmap = ViewUtils.takeScreenshot(containerView, offX, offY)
                            bitmap?.let { bitmap ->
                                CoroutineScope(Dispatchers.Default).launch {
                                    FallbackScreenshotSaveTask(bitmap, tempFilePath, options).runSuspend(this)
                                }
                            } ?: let {
                                UniSDKEngine.queueManager.runOnDomQueue {
                                    ViewToTempFilePathFail("Screenshot failed").let {
                                        fail?.invoke(it)
                                        complete?.invoke(it)
                                    }
                                }
                            }
                        } ?: UniSDKEngine.queueManager.runOnDomQueue {
                            ViewToTempFilePathFail("View not found").let {
                                fail?.invoke(it)
                                complete?.invoke(it)
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Child documents receive the state first, then this page's own document; documents that are
     * not UniNativeDocumentImpl are skipped.
     */
    override fun dispatchActivityState(state: Int, vararg params: Any?) {
        childPages.forEach {
            (it.document as? UniNativeDocumentImpl)?.dispatchActivityState(state, *params)
        }
        (document as? UniNativeDocumentImpl)?.dispatchActivityState(state, *params)
    }

    /**
     * Touch events follow the same order as activity states: children first, then this page.
     */
    override fun dispatchTouchEvent(context: Any, event: MotionEvent?) {
        childPages.forEach {
            (it.document as? UniNativeDocumentImpl)?.dispatchTouchEvent(context, event)
        }
        (document as? UniNativeDocumentImpl)?.dispatchTouchEvent(context, event)
    }

    /**
     * Loaded font faces are recorded in this page's own fonts map.
     */
    override fun loadFontFace(options: NativeLoadFontFaceOptions) {
        TypeFaceUtil.loadFontFaceImpl(options, this.fonts)
    }

    /**
     * The three pull-down-refresh calls are always posted to the UI queue, even when the caller is
     * already on the UI thread.
     */
    override fun stopPullDownRefresh() {
        UniSDKEngine.queueManager.runOnUIQueue {
            (document as UniNativeDocumentImpl).stopPullDownRefresh()
        }
    }

    override fun setEnablePullDownRefresh(enablePullDownRefresh: Boolean) {
        UniSDKEngine.queueManager.runOnUIQueue {
            (document as UniNativeDocumentImpl).setEnablePullDownRefresh(enablePullDownRefresh)
        }
    }

    override fun startPullDownRefresh() {
        UniSDKEngine.queueManager.runOnUIQueue {
            (document as UniNativeDocumentImpl).startPullDownRefresh()
        }
    }

    /**
     * Rendering without a callback is the same as passing null to the document.
     */
    override fun startRender() {
        document.startRender(null)
    }

    override fun startRender(callback: (() -> Unit)?) {
        document.startRender(callback)
    }

    /**
     * Showing, hiding and closing are handed to the app's pageManager with this page; only show
     * and close have overloads that pass an animation callback.
     */
    override fun show(animationOptions: Map<String, Any?>?) {
        this.app.pageManager.showPage(this, animationOptions, null)
    }

    override fun show(animationOptions: Map<String, Any?>?, animationCallback: (() -> Unit)?) {
        this.app.pageManager.showPage(this, animationOptions, animationCallback)
    }

    override fun hide(animationOptions: Map<String, Any?>?) {
        this.app.pageManager.hidePage(this, animationOptions)
    }

    override fun close(animationOptions: Map<String, Any?>?) {
        this.app.pageManager.closePage(this, animationOptions, null)
    }

    override fun close(animationOptions: Map<String, Any?>?, animationCallback: (() -> Unit)?) {
        this.app.pageManager.closePage(this, animationOptions, animationCallback)
    }

    /**
     * Both sides of the condition need the UI thread, so destroyPage runs at once whenever the
     * caller is on the UI thread, whatever singleThread says, and is queued onto the UI queue
     * otherwise.
     */
    override fun destroy() {
        if (UniSDKEngine.queueManager.isOnUIThread || (app.appConfig.singleThread && UniSDKEngine.queueManager.isOnUIThread)) {
            destroyPage()
        } else {
            UniSDKEngine.queueManager.runOnUIQueue { destroyPage() }
        }
    }

    /**
     * Order matters: the page is first taken out of its parent's tabs and child list,
     * shared-element links are dropped and the parent's animation type is reset to "none", then
     * the document, child list and event helper are destroyed. Afterwards pageActivity is null, so
     * applyStyle and applyBarVisibility return early.
     */
    fun destroyPage() {
        if (isChild) {
            (parentPage?.tabsNode as? UniTabsElementImpl)?.removeItemPage(this)
            parentPage?.removeChildPage(this)
        }
        uniPage = null
        enterSharedElementViewMap = null
        enterSharedElementParentPage?.shareElementAnimationType = "none"
        enterSharedElementParentPage = null

        document.destroy()
        // Child pages are only dropped from the list here; no destroy call is made on them.
        childPages.clear()
        pageEventHelper.destroy()
        this.isDestroy = true
        this.pageActivity = null
        this.attached = false

        // Clears this page's timing record, which the metric getters below read.
        AppTimeTrace.getAppTimeInfo(appId).clearPageTimeInfo(pageId)
    }

    /**
     * The map is merged before applying, so even a deferred or skipped apply leaves styleMap
     * current for attachToContext and pageStyle; applyStyle itself receives only the changed keys.
     */
    override fun updateStyle(style: Map<String, Any?>) {
        styleMap.putAll(style)
        if (UniSDKEngine.queueManager.isOnUIThread) {
            applyStyle(style)
        } else {
            UniSDKEngine.queueManager.runOnUIQueue { applyStyle(style) }
        }
    }

    /**
     * Does nothing until an activity is set, though the changes still wait in styleMap. Background
     * colours are recomputed from the whole map, while every other branch reacts only to keys
     * present in this change.
     */
    fun applyStyle(style: Map<String, Any?>) {
        val activity = pageActivity ?: return
        applyBackgroundColor(activity)
        // With no bar yet, setupNavigationBar is tried again and creates one unless styleMap asks
        // for "custom"; an existing bar gets just the changed keys.
        if (navigationBarView == null) {
            setupNavigationBar(activity)
        } else {
            navigationBarView?.setStyle(style, true)
        }
        document.updatePageStyle(style)
        if (style.containsKey("pageOrientation")) {
            // A value that getString does not turn into a string keeps the current orientation.
            this.pageOrientation = UniUtil.getString(style["pageOrientation"]) ?: this.pageOrientation
            (activity as? UniPageActivity)?.setPageActivityOrientation(this.pageOrientation)
        }
        // The translucent flag is passed to updateNavigationBar as isShowNavigationIndicator,
        // which adds or removes the spacer, and the body is then measured again because its bottom
        // and side insets depend on the flag.
        if (style.containsKey("androidThreeButtonNavigationTranslucent")) {
            this.androidThreeButtonNavigationTranslucent =
                UniUtil.getBoolean(style["androidThreeButtonNavigationTranslucent"], this.androidThreeButtonNavigationTranslucent)
            updateNavigationBar(activity, this.androidThreeButtonNavigationTranslucent)
            layoutPageBody(activity)
        }
        if (style.containsKey("androidThreeButtonNavigationBackgroundColor")) {
            this.androidThreeButtonNavigationBackgroundColor =
                UniUtil.getString(style["androidThreeButtonNavigationBackgroundColor"], this.androidThreeButtonNavigationBackgroundColor)
            applyNavigationBarColor(activity.window, this.androidThreeButtonNavigationBackgroundColor)
        }
        if (style.containsKey("androidThreeButtonNavigationStyle")) {
            this.androidThreeButtonNavigationStyle =
                UniUtil.getString(style["androidThreeButtonNavigationStyle"], this.androidThreeButtonNavigationStyle)
            applyNavigationIconStyle(activity.window, this.androidThreeButtonNavigationStyle)
        }
        // Only the window colour follows backgroundColorContent here; the content view was already
        // recoloured by applyBackgroundColor above.
        if (style.containsKey("backgroundColorContent")) {
            applyWindowStyle(activity.window)
        }
        // Constraints are rebuilt last so they see any bar or spacer added or removed above.
        applyBarVisibility(style)
        updateLayoutConstraints()
    }

    /**
     * The bar is built first so updateLayoutConstraints can connect the page view below it;
     * attached is set last, and from then on pageStyle reports live fields instead of styleMap.
     */
    fun attachToContext(context: Context) {
        setupNavigationBar(context)
        applyBackgroundColor(context)
        updateLayoutConstraints()
        attached = true
    }

    /**
     * Only keys present in this change are handled; each one updates its field and tells the
     * UniPageActivity to hide or show the matching system bar.
     */
    open fun applyBarVisibility(style: Map<String, Any?>) {
        val activity = pageActivity ?: return
        if (style.containsKey("hideStatusBar")) {
            this@NativePageImpl.hideStatusBar = UniUtil.getBoolean(style["hideStatusBar"], this@NativePageImpl.hideStatusBar)
            (activity as UniPageActivity).hideStatusBar(this@NativePageImpl.hideStatusBar)
        }
        if (style.containsKey("hideBottomNavigationIndicator")) {
            this@NativePageImpl.hideBottomNavigationIndicator =
                UniUtil.getBoolean(style["hideBottomNavigationIndicator"], this@NativePageImpl.hideBottomNavigationIndicator)
            (activity as UniPageActivity).hideBottomNavigationIndicator(this@NativePageImpl.hideBottomNavigationIndicator);
        }
    }

    /**
     * Child pages leave the spacer to their parent. Pages whose id starts with "tabBar_" keep a
     * spacer unless navigationMode is "fullscreen", whatever the flag says; other pages drop it
     * when isShowNavigationIndicator is true and otherwise add it, except in "fullscreen" and
     * "gesture_indicator" modes. Afterwards the icon style comes from
     * androidThreeButtonNavigationStyle or, for a dialog, from its native page's content colour.
     */
    fun updateNavigationBar(activity: Activity?, isShowNavigationIndicator: Boolean) {
        activity ?: return
        if (isChild) return
        if (pageId.startsWith("tabBar_")) {
            if (navigationMode == "fullscreen") {
                navigationSpacerView?.let {
                    pageFrame?.removeView(it)
                    navigationSpacerView = null
                }
            } else {
                addNavigationSpacer(activity)
            }
            updateLayoutConstraints()
        } else {
            if (isShowNavigationIndicator) {
                navigationSpacerView?.let {
                    pageFrame?.removeView(it)
                    navigationSpacerView = null
                    // Constraints are only rebuilt here if a spacer actually existed and was
                    // removed.
                    updateLayoutConstraints()
                }
            } else {
                if (navigationMode != "fullscreen" && navigationMode != "gesture_indicator") {
                    addNavigationSpacer(activity)
                } else {
                    navigationSpacerView?.let {
                        pageFrame?.removeView(it)
                        navigationSpacerView = null
                    }
                }
                updateLayoutConstraints()
            }
        }
        if (androidThreeButtonNavigationStyle != null) {
            applyNavigationIconStyle(activity.window, androidThreeButtonNavigationStyle)
        } else if (type == "dialog") {
            applyNavigationIconStyle(activity.window, null, ((this@NativePageImpl as? DialogPage)?.nativePage as? NativePageImpl)?.backgroundColorContentValue)
        }

    }

    /**
     * The spacer is sized by the system navigation bar height: in "left_button" and "right_button"
     * modes it is a full-height strip that wide, otherwise a full-width strip that tall. An
     * existing spacer only gets new layout params, and callers rebuild the constraints afterwards.
     */
    fun addNavigationSpacer(activity: Activity) {
        val height = ViewUtils.getNavigationBarHeight(activity, true)
        val param = if (navigationMode == "left_button" || navigationMode == "right_button")
            ConstraintLayout.LayoutParams(height, ConstraintLayout.LayoutParams.MATCH_PARENT)
        else
            ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, height)
        navigationSpacerView?.let {
            it.layoutParams = param
        } ?: let {
            val view = View(activity).apply {
                id = View.generateViewId()
            }
            // The field is set before applyWindowStyle so that call colours the new spacer before
            // it is added to the frame.
            navigationSpacerView = view
            applyWindowStyle(activity.window)
            pageFrame?.addView(view, param)
        }
    }

    /**
     * Both colours are parsed with white as the fallback, and a result equal to white is stored as
     * "#ffffff"; e.g. "#FFFFFF" is saved as "#ffffff" while "#000000" is kept as written. The
     * refresh background colour is only set when backgroundColor is present.
     */
    fun applyBackgroundColor(context: Context) {
        UniUtil.getString(styleMap["backgroundColor"])?.let { bgColorValue ->
            val colorValue = ResourceUtils.getColor(bgColorValue, Color.WHITE)
            this.backgroundColor = if (colorValue == Color.WHITE) {
                "#ffffff"
            } else {
                bgColorValue
            }
            (document as UniNativeDocumentImpl).setRefreshBackgroundColor(colorValue)
        } ?: let {
            this.backgroundColor = "#ffffff"
        }
        // backgroundColorContentValue is also what applyWindowStyle and dialog pages use to colour
        // the system navigation bar.
        val contentColorValue = UniUtil.getString(styleMap["backgroundColorContent"])
        backgroundColorContentValue = ResourceUtils.getColor(contentColorValue, Color.WHITE)
        this.backgroundColorContent = if (backgroundColorContentValue == Color.WHITE || contentColorValue == null) {
            "#ffffff"
        } else {
            contentColorValue
        }
        containerView?.setBackgroundColor(backgroundColorContentValue)
    }

    /**
     * A "custom" navigation style creates no bar and only sets the status bar text style;
     * otherwise a new NavigationBarView is styled from the whole styleMap and added to pageFrame,
     * and the context must then be an Activity. Each call makes a new bar, which is why applyStyle
     * only calls this while none exists.
     */
    fun setupNavigationBar(context: Context) {
        if (styleMap["navigationStyle"] == "custom") {
            this.navigationStyle = "custom"
            applyStatusBarStyle((context as? Activity)?.window)
            return
        }
        this.navigationBarView = NavigationBarView(context, "navigationBar_${pageId}", appId, pageId).apply {
            setStyle(styleMap)
        }
        val activity = context as Activity
        val navBarHeight: Int
        // The bar is 44 page units plus top padding that reserves the status area: if value2px(44)
        // is 132 px and the status bar is 72 px, the bar is 204 px tall with 72 px of padding. In
        // multi-window the padding is the status bar height when the window is at the bottom, else
        // the system bars' top inset.
        if (NavigationBarHelper.isMultiWindowMode(activity)) {
            if (NavigationBarHelper.getMultiWindowPosition(activity) == "bottom") {
                navBarHeight = NavigationBarHelper.getStatusBarHeight(context) + UniUtil.value2px(44).roundToInt()
                navigationBarView?.setPadding(0,NavigationBarHelper.getStatusBarHeight(context),0,0)
            } else {
                navBarHeight = WindowInsetsManager.getSystemBarsRect().top + UniUtil.value2px(44).roundToInt()
                navigationBarView?.setPadding(0, WindowInsetsManager.getSystemBarsRect().top, 0, 0)
            }
        } else {
            // With the status bar hidden and either landscape or no display cutout there is
            // nothing to clear, so the bar is just 44 units with no padding.
            if (this@NativePageImpl.hideStatusBar && (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE || !WindowInsetsManager.getHasDisplayCutout())) {
                navBarHeight = UniUtil.value2px(44).roundToInt()
                navigationBarView?.setPadding(0,0,0,0)
            } else {
                navBarHeight = NavigationBarHelper.getStatusBarHeight(context) + UniUtil.value2px(44).roundToInt()
                navigationBarView?.setPadding(0,NavigationBarHelper.getStatusBarHeight(context),0,0)
            }
        }
        // Width 0 lets the constraints from updateLayoutConstraints stretch the bar between its
        // start and end anchors.
        pageFrame?.addView(navigationBarView, ConstraintLayout.LayoutParams(0, navBarHeight))
    }

    /**
     * An explicit three-button background colour takes priority; otherwise pages whose id starts
     * with "tabBar_" match the spacer and icons to statusBarColorValue, and other pages to the
     * content background colour.
     */
    open fun applyWindowStyle(window: Window?) {
        window ?: return
        if (androidThreeButtonNavigationBackgroundColor != null) {
            applyNavigationBarColor(window, androidThreeButtonNavigationBackgroundColor)
        } else {
            if (pageId.startsWith("tabBar_")) {
                navigationSpacerView?.setBackgroundColor(statusBarColorValue)
                setNavigationBarAppearance(window, null, statusBarColorValue)
            } else {
                navigationSpacerView?.setBackgroundColor(backgroundColorContentValue)
                setNavigationBarAppearance(window, null, backgroundColorContentValue)
            }
        }
    }

    /**
     * Icon style only applies in the three-button modes "button", "left_button" and
     * "right_button".
     */
    fun applyNavigationIconStyle(window: Window?, androidThreeButtonNavigationStyle: String? = null, color: Int? = null) {
        window ?: return
        if (this.navigationMode == "button"
            || this.navigationMode == "left_button"
            || this.navigationMode == "right_button") {
            setNavigationBarAppearance(window, androidThreeButtonNavigationStyle, color)
        }
    }

    /**
     * Skipped for child pages and outside the three-button modes. getColor is given Int.MIN_VALUE
     * as its fallback, and that result returns here without touching the spacer or icons.
     */
    open fun applyNavigationBarColor(window: Window?, color: String?) {
        window ?: return
        if (isChild) return
        if (this.navigationMode != "button"
            && this.navigationMode != "left_button"
            && this.navigationMode != "right_button") return
        val targetColor = ResourceUtils.getColor(color, Int.MIN_VALUE)
        if (targetColor == Int.MIN_VALUE) return
        navigationSpacerView?.setBackgroundColor(targetColor)
        setNavigationBarAppearance(window, null, targetColor)
    }
    /**
     * An explicit style wins: "black" asks for a light-bar appearance (dark icons), and any other
     * value for the opposite. Without a style the colour decides through isLightColor, while null
     * or fully transparent leaves the current appearance.
     */
    open fun setNavigationBarAppearance(window: Window?, androidThreeButtonNavigationStyle: String? = null, color: Int? = null) {
        window ?: return
        if (androidThreeButtonNavigationStyle != null) {
            WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightNavigationBars =
                androidThreeButtonNavigationStyle == "black"
        } else {
            if (color != null && color != Color.TRANSPARENT) {
                WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightNavigationBars =
                    ResourceUtils.isLightColor(color)
            }
        }
    }
    open fun applyStatusBarStyle(window: Window?) {
        window ?: return
        // A missing or non-string navigationBarTextStyle counts as "black".
        val style = styleMap["navigationBarTextStyle"] as? String ?: "black"
        NavigationBarView.setStatusBarStyle(window, style)
    }

    /**
     * Starts from pageFrame's current constraints and rewrites the page view, bar and spacer
     * connections. The page view always sits under the bar, or at the top without one. In
     * "left_button" the spacer hugs the left edge and the bar and page start at its end;
     * "right_button" mirrors this on the right; any other mode puts the spacer at the bottom and
     * ends the page above it.
     */
    fun updateLayoutConstraints() {
        val constraint = ConstraintSet().apply { clone(pageFrame) }
        navigationBarView?.let { navBar ->
            constraint.connect(pageViewId, ConstraintSet.TOP, navBar.id, ConstraintSet.BOTTOM)
        } ?: let {
            constraint.connect(pageViewId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        }
        if (navigationMode == "left_button") {
            navigationBarView?.let {
                navigationSpacerView?.let {spacerView ->
                    constraint.connect(navigationBarView!!.id, ConstraintSet.START, spacerView.id, ConstraintSet.END)
                } ?: let {
                    constraint.connect(navigationBarView!!.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                }
                constraint.connect(navigationBarView!!.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            }
            navigationSpacerView?.let {spacerView ->
                constraint.connect(spacerView.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                constraint.connect(pageViewId, ConstraintSet.START, spacerView.id, ConstraintSet.END)
            } ?: let {
                constraint.connect(pageViewId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            }
            constraint.connect(pageViewId, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            constraint.connect(pageViewId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        } else if (navigationMode == "right_button") {
            navigationBarView?.let {
                navigationSpacerView?.let {spacerView ->
                    constraint.connect(navigationBarView!!.id, ConstraintSet.END, spacerView.id, ConstraintSet.START)
                } ?: let {
                    constraint.connect(navigationBarView!!.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                }
                constraint.connect(navigationBarView!!.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            }
            navigationSpacerView?.let {spacerView ->
                constraint.connect(spacerView.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                constraint.connect(pageViewId, ConstraintSet.END, spacerView.id, ConstraintSet.START)
            } ?: let {
                constraint.connect(pageViewId, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            }
            constraint.connect(pageViewId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            constraint.connect(pageViewId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        } else {
            navigationBarView?.let {navBar->
                constraint.connect(navBar.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                constraint.connect(navBar.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            }
            navigationSpacerView?.let {spacerView ->
                constraint.connect(spacerView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                constraint.connect(pageViewId, ConstraintSet.BOTTOM, spacerView.id, ConstraintSet.TOP)
            } ?: let {
                constraint.connect(pageViewId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            }
            constraint.connect(pageViewId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            constraint.connect(pageViewId, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        }
        constraint.applyTo(pageFrame)
    }

    /**
     * Computes page metrics in scaled units: pixel values are divided by UniSDKEngine.scale and
     * rounded up. st overrides navigationMode for this pass only.
     */
    fun layoutPageBody(activity: Activity?, st: String? = null) {
        activity ?: return
        val navMode = st ?: this.navigationMode;
        // 如果当前page有tabBlank存在，则读取tabBlank的信息
        val realTabBlankId = this.tabsNode?.currentItemId;
        // A page hosting tabs does not lay out itself: the current tab item's page receives the
        // navigation mode and is laid out instead.
        if (this.tabsNode != null && realTabBlankId != null) {
            val realTabBlank = this.app.pageManager.findPageById(realTabBlankId) as? NativePageImpl;
            if (realTabBlank != null) {
                realTabBlank.navigationMode = navMode;
                realTabBlank.layoutPageBody(activity);
                return;
            }
        }
        // A one-shot listener reruns the layout if the content view's size changes on its next
        // layout, then removes itself; each call adds a fresh one. When the content has no size
        // yet, the method stops after adding it, so the listener supplies the retry.
        val group = activity.findViewById<ViewGroup>(android.R.id.content)
        group.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                if (right != oldRight || bottom != oldBottom) {
                    layoutPageBody(activity);
                }
                group.removeOnLayoutChangeListener(this);
            }
        });
        if (group.width == 0 || group.height == 0) return;
        val scale = UniSDKEngine.scale;
        val orientation = activity.resources.configuration.orientation;
        val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        // hasNotNavigationBar is true only in portrait multi-window mode, and
        // hasBottomNavigationBar only when that window is also at the bottom.
        val hasNotNavigationBar = if (isLandscape) false else NavigationBarHelper.isMultiWindowMode(activity);
        val hasBottomNavigationBar = hasNotNavigationBar && NavigationBarHelper.getMultiWindowPosition(activity) == "bottom";
        val realStatusNavBarSize = if (hasBottomNavigationBar) NavigationBarHelper.getStatusBarHeight(activity) else WindowInsetsManager.getSystemBarsRect().top;
        val hasNativeAppBar = this.navigationBar != null;
        // At scale 3 with a 72 px status bar shown and a native bar, the top is ceil(72/3)+44 =
        // 68. With the status bar hidden it is 44 in landscape or without a cutout, else the
        // cutout top plus 44; without a native bar it is 0.
        val bodyTop = if (hasNativeAppBar) {
            var offsetTop: Int;
            if (this.hideStatusBar) {
                if (isLandscape || !WindowInsetsManager.getHasDisplayCutout()) {
                    offsetTop = 0;
                } else {
                    offsetTop = ceil(WindowInsetsManager.getDisplayCutoutRect().top / scale).toInt();
                }
            } else {
                offsetTop = ceil(realStatusNavBarSize / scale).toInt();
            }
            offsetTop + 44;
        } else {
            0;
        }
        val hasTab: Boolean;
        var tabHeight = 0;
        // A child page uses its parent's tab bar visibility and height, a top-level page its own.
        if (this.isChild) {
            hasTab = this.parentPage?.tabsNode?.isTabBarVisible ?: false;
            if (hasTab) {
                tabHeight = this.parentPage?.tabsNode?.tabBarHeight?.toInt() ?: 0;
            }
        } else {
            hasTab = this.tabsNode?.isTabBarVisible ?: false;
            if (hasTab) {
                tabHeight = this.tabsNode?.tabBarHeight?.toInt() ?: 0;
            }
        }
        // The system inset on the side where the buttons sit: left for "left_button", right for
        // "right_button", bottom otherwise.
        var val_bottomNavHeight =
            if (navMode == "left_button") WindowInsetsManager.getSystemBarsRect().left else if (navMode == "right_button") WindowInsetsManager.getSystemBarsRect().right else WindowInsetsManager.getSystemBarsRect().bottom;
        // Side buttons or a hidden indicator add no button inset. Otherwise it is added when a tab
        // bar shows, or when not in portrait multi-window, not translucent and not
        // "gesture_indicator"; the tab height is always added. E.g. a 144 px inset at scale 3 with
        // a tab height of 50 gives 48+50 = 98.
        val bodyBottomInset = (
                if (this.hideBottomNavigationIndicator || navMode == "left_button" || navMode == "right_button") 0
                else if (hasTab || (!hasNotNavigationBar && !this.androidThreeButtonNavigationTranslucent
                    && navMode != "gesture_indicator")
                ) ceil(val_bottomNavHeight / scale).toInt() else 0
                ) + tabHeight;

        // A non-translucent side button bar narrows the body from that side, e.g. a 144 px right
        // inset at scale 3 on a 1080 px content view gives a right edge of 360-48 = 312.
        val bodyLeft = if (this.androidThreeButtonNavigationTranslucent || navMode != "left_button") 0 else ceil(val_bottomNavHeight / scale).toInt();
        val bodyRight = if (this.androidThreeButtonNavigationTranslucent || navMode != "right_button") ceil(group.width / scale).toInt() else ceil(group.width / scale).toInt() - ceil(val_bottomNavHeight / scale).toInt();
        val bodyBottom = ceil(group.height / scale).toInt() - bodyBottomInset;

        this.pageBody.left = bodyLeft;
        this.pageBody.right = bodyRight;
        this.pageBody.top = bodyTop;
        this.pageBody.bottom = bodyBottom;
        this.pageBody.width = bodyRight - bodyLeft;
        this.pageBody.height = bodyBottom - bodyTop;
        // In a side-button mode the safe area on that side is the button inset only when
        // translucent and the indicator is not hidden; in other modes it is the cutout inset on
        // that side, in landscape with a cutout only.
        val bodySafeAreaLeft = if (navMode == "left_button") {
            if (this.hideBottomNavigationIndicator || !this.androidThreeButtonNavigationTranslucent) 0 else ceil(val_bottomNavHeight / scale).toInt();
        } else {
            if (isLandscape && WindowInsetsManager.getHasDisplayCutout()) ceil(WindowInsetsManager.getDisplayCutoutRect().left / scale).toInt() else 0;
        }
        val bodySafeAreaRight = if (navMode == "right_button") {
            if (this.hideBottomNavigationIndicator || !this.androidThreeButtonNavigationTranslucent) 0 else ceil(val_bottomNavHeight / scale).toInt();
        } else {
            if (isLandscape && WindowInsetsManager.getHasDisplayCutout()) ceil(WindowInsetsManager.getDisplayCutoutRect().right / scale).toInt() else 0;
        }
        // With a native bar the top needs no safe area, since bodyTop already starts below it.
        val bodySafeAreaTop = if (hasNativeAppBar) 0 else {
            if (this.hideStatusBar) {
                if (isLandscape || !WindowInsetsManager.getHasDisplayCutout()) 0 else ceil(WindowInsetsManager.getDisplayCutoutRect().top / scale).toInt();
            } else {
                ceil(realStatusNavBarSize / scale).toInt();
            }
        };
        val bodySafeAreaBottom: Int;
        // By operator precedence this reads hasTab || ((!translucent || mode != "button") && mode
        // != "gesture_indicator") || hasNotNavigationBar. So a bottom safe area appears only
        // without a tab bar and outside portrait multi-window, in "gesture_indicator" mode or
        // translucent "button" mode; e.g. 144 px at scale 3 gives 48.
        if (hasTab || (!this.androidThreeButtonNavigationTranslucent || navMode != "button") && navMode != "gesture_indicator" || hasNotNavigationBar) {
            bodySafeAreaBottom = 0;
        } else {
            bodySafeAreaBottom = ceil(val_bottomNavHeight / scale).toInt();
        };
        this.safeAreaInsets.left = bodySafeAreaLeft;
        this.safeAreaInsets.right = bodySafeAreaRight;
        this.safeAreaInsets.top = bodySafeAreaTop;
        this.safeAreaInsets.bottom = bodySafeAreaBottom;
        // Whole content size in scaled units, e.g. 1080 x 2340 px at scale 3 gives 360 x 780.
        this.width = ceil(group.width / scale).toInt();
        this.height = ceil(group.height / scale).toInt();
        // Zero only when the status bar is hidden outside portrait multi-window; in that mode the
        // measured height is kept even when hidden.
        this.statusBarHeight = if (this.hideStatusBar && !hasNotNavigationBar) 0 else ceil(realStatusNavBarSize / scale).toInt();

        val bodyNode = (this.document as UniNativeDocumentImpl).getPageNode().bodyNode;
        // The body node gets the safe area back in pixels, multiplied after rounding up, e.g. 73
        // px becomes ceil(73/3) = 25 and then 75 px.
        bodyNode.setSafeAreaEnv(RectF(bodySafeAreaLeft * scale, bodySafeAreaTop * scale, bodySafeAreaRight * scale, bodySafeAreaBottom * scale));
        bodyNode.setStatusBarHeight(this.statusBarHeight.toFloat() * scale);
    }

    /**
     * Assigned in init, after all property initializers above it have run.
     */
    override val document: IUniNativeDocument

    /**
     * Set to true by destroyPage.
     */
    override var isDestroy = false
        get() = field
        set(value) {
            field = value
        }

    override var containerView: View? = null
        get() = field
        set(value) {
            field = value
        }

    // 绑定页面容器，并分发 onContainerCreated 事件
    fun attachContainerView(container: View) {
        // pageActivity must already be set, as attachToContext is called with it through !!. A
        // container that is not a PageFrameView leaves pageFrame null, so no bar or spacer views
        // get added. The event goes out before the bar and colours are built.
        this.containerView = container
        this.pageFrame = container as? PageFrameView
        val pageEventData = EventDataHelper.getPageEventData("onContainerCreated")
        pageEventHelper.dispatchEvent(pageEventData.type, pageEventData)
        attachToContext(pageActivity!!)
    }

    /**
     * Stays null for a "custom" navigation style; layoutPageBody treats a non-null navigationBar
     * as a native app bar 44 units tall.
     */
    private var navigationBarView : NavigationBarView? = null;
    override val navigationBar: INavigationBar?
        get() = this.navigationBarView

    /**
     * Every non-null assignment hands the activity to the document's initPageView, so reassigning
     * the same activity runs it again; assigning null, as destroyPage does, only clears the field.
     */
    override var pageActivity: UniPageActivity? = null
        get() = field
        set(value) {
            field = value
            value?.let {
                (this.document as UniNativeDocumentImpl).initPageView(it)
            }
        }
    /**
     * Defaults to "portrait"; init and applyStyle replace it only when the style holds a string
     * value for pageOrientation.
     */
    override var pageOrientation: String = "portrait"
        get() = field
        set(value) {
            field = value
        }

    override fun findShareElementViewsByKeys(keys: List<String>): MutableList<View> {
        return document.findShareElementViewsByKeys(keys)
    }

    override fun findShareElementMapByKeys(keys: MutableList<String>): Map<String, Any?> {
        return document.findShareElementMapByKeys(keys)
    }

    override var enterSharedElementViewMap: MutableMap<String, Any?>? = null
        get() = field
        set(value) {
            field = value;
        }
    /**
     * destroyPage resets this page's shareElementAnimationType to "none" before dropping the
     * reference.
     */
    override var enterSharedElementParentPage: IUniNativePage? = null
        get() = field
        set(value) {
            field = value;
        }

    override var isShareElementAnimation: Boolean =  false
        get() = field

    override var shareElementAnimationType: String = "none"
        get() = field
        set(value) {
            field = value
        }

    override val shareElementsView: List<View>
        get() = document.shareElementsView
    override val shareElementKeys: List<String>
        get() = document.shareElementKeys

    override fun findShareElementViewByKey(key: String): View? {
        return document.findShareElementViewByKey(key)
    }

    /**
     * layoutPageBody writes into these same two objects rather than replacing them, so anyone
     * holding a reference sees the updates.
     */
    override val pageBody: UniPageBody = UniPageBody();
    override val safeAreaInsets: UniSafeAreaInsets = UniSafeAreaInsets();

    /**
     * Set by layoutPageBody in scaled units; 0 until a pass runs with a measured content view.
     */
    override var width: Number = 0;
    override var height: Number = 0
    override var statusBarHeight: Number = 0;

    /**
     * Set and cleared by a parent's addChildPage and removeChildPage; child pages skip spacer and
     * navigation bar colour handling.
     */
    override var isChild : Boolean = false;

    /**
     * Pages that are not NativePageImpl are ignored. There is no duplicate check, so adding a page
     * twice lists it twice, and removeChildPage takes out one entry per call.
     */
    fun addChildPage(page: IUniNativePage) {
        val p = page as? NativePageImpl ?: return;
        p.parentPage = this;
        p.isChild = true;
        this.childPages.add(p);
    }
    fun removeChildPage(page: IUniNativePage) {
        val p = page as? NativePageImpl ?: return;
        p.parentPage = null;
        p.isChild = false;
        this.childPages.remove(p);
    }

    var parentPage: NativePageImpl? = null;
    var uniPage: UniPage? = null;

    override var tabsNode: UniTabsElement? = null;

    /**
     * Built from pageId and the app's singleThread flag, and it already exists when init
     * constructs the document.
     */
    override val pageEventHelper = PageEventHelper(pageId, app.appConfig.singleThread);

    override val fonts by lazy{
        mutableMapOf<String, Any?>()
    };

    /**
     * Every assignment passes the theme to app.setOsTheme, even an unchanged one; only an actual
     * change is stored and copied to each child page.
     */
    override var pageTheme: String = ""
        get() = field
        set(value) {
            app.setOsTheme(value);
            if (field != value) {
                field = value;
                childPages.forEach {
                    it.pageTheme = value;
                }
            }

        }
    override var hideStatusBar = false
        get() = field
        set(value) {
            field = value
        }
    override var hideBottomNavigationIndicator = false
        get() = field
        set(value) {
            field = value
        }
    /**
     * Compared against "button", "left_button", "right_button", "gesture_indicator" and
     * "fullscreen"; the default "unknown" matches none of them, so all three-button colour
     * handling stays off.
     */
    override var navigationMode: String = "unknown";

    override var androidThreeButtonNavigationTranslucent: Boolean = false
        get() = field
        set(value) {
            field = value
        }

    override var androidThreeButtonNavigationBackgroundColor: String? = null
        get() = field
        set(value) {
            field = value
        }

    override var androidThreeButtonNavigationStyle: String? = null
        get() = field
        set(value) {
            field = value
        }

    /**
     * Parsed content colour, written only by applyBackgroundColor; white until then.
     */
    var backgroundColorContentValue: Int = Color.WHITE
        get() = field
        private set

    /**
     * A real change reapplies the window style, which for "tabBar_" pages recolours the spacer and
     * icons with this value; assigning the same value does nothing.
     */
    open var statusBarColorValue: Int = Color.TRANSPARENT
        get (){
            return field
        }
        set(value) {
            if (field != value) {
                field = value
                applyWindowStyle(this.pageActivity?.window)
            }
        }

    /**
     * String forms set by applyBackgroundColor, which stores white as "#ffffff".
     */
    var backgroundColorContent: String = "#ffffff";

    var backgroundColor: String = "#ffffff";

    /**
     * Set by attachToContext; switches the pageStyle getter from styleMap to the live fields.
     */
    var attached = false

    var navigationStyle: String = "default";

    /**
     * Created by addNavigationSpacer and removed by updateNavigationBar; while it is non-null,
     * updateLayoutConstraints lays the page out beside or above it.
     */
    var navigationSpacerView: View? = null;

    var pageFrame: PageFrameView? = null;

    /**
     * Before attach, each entry comes from styleMap with the current field as fallback; after
     * attach, fields such as navigationStyle, the colours and orientation are reported directly. A
     * "custom" style reports fixed bar defaults, and onReachBottomDistance is always 50.
     */
    override var pageStyle: UTSJSONObject
        get() {
            val obj = UTSJSONObject();
            obj.set("enablePullDownRefresh", UniUtil.getBoolean(styleMap["enablePullDownRefresh"], false));
            val navStyle = if (!attached) UniUtil.getString(styleMap["navigationStyle"],navigationStyle) else navigationStyle;
            obj.set("navigationStyle", navStyle);
            if (navStyle == "custom") {
                obj.set("navigationBarBackgroundColor", "#F8F8F8");
                obj.set("navigationBarTextStyle","black");
                obj.set("navigationBarTitleText","");
            } else {
                // A built bar reports its current values; without one, the styleMap values are
                // used with "#F8F8F8", "black" and "" as defaults.
                if (navigationBarView != null) {
                    val navgationBar = navigationBarView!!;
                    obj.set("navigationBarBackgroundColor", navgationBar.getNavigationBarBackgroundColor());
                    obj.set("navigationBarTextStyle", navgationBar.getNavigationBarTextStyle());
                    obj.set("navigationBarTitleText", navgationBar.getNavigationBarTitleText());
                } else {
                    obj.set("navigationBarBackgroundColor", UniUtil.getString(styleMap["navigationBarBackgroundColor"],"#F8F8F8"));
                    obj.set("navigationBarTextStyle",UniUtil.getString(styleMap["navigationBarTextStyle"],"black"));
                    obj.set("navigationBarTitleText",UniUtil.getString(styleMap["navigationBarTitleText"],""));
                }
            }
            obj.set("backgroundColorContent", if (!attached) UniUtil.getString(styleMap["backgroundColorContent"], this.backgroundColorContent) else this.backgroundColorContent);
            obj.set("backgroundColor", if (!attached) UniUtil.getString(styleMap["backgroundColor"], this.backgroundColor) else this.backgroundColor);
            obj.set("backgroundTextStyle", styleMap["backgroundTextStyle"] as? String ?: "dark");
            obj.set("pageOrientation", if (attached) this.pageOrientation else (UniUtil.getString(styleMap["pageOrientation"])?: this.pageOrientation));
            obj.set("hideStatusBar", if (!attached) UniUtil.getBoolean(styleMap["hideStatusBar"], this.hideStatusBar) else this.hideStatusBar);
            obj.set("onReachBottomDistance", 50);
            obj.set("hideBottomNavigationIndicator", if (!attached) UniUtil.getBoolean(styleMap["hideBottomNavigationIndicator"], this.hideBottomNavigationIndicator) else this.hideBottomNavigationIndicator);
            obj.set("androidThreeButtonNavigationTranslucent", if (!attached) UniUtil.getBoolean(styleMap["androidThreeButtonNavigationTranslucent"], this.androidThreeButtonNavigationTranslucent) else this.androidThreeButtonNavigationTranslucent);
            obj.set("androidThreeButtonNavigationBackgroundColor", if (!attached) UniUtil.getString(styleMap["androidThreeButtonNavigationBackgroundColor"], this.androidThreeButtonNavigationBackgroundColor) else this.androidThreeButtonNavigationBackgroundColor);
            obj.set("androidThreeButtonNavigationStyle", if (!attached) UniUtil.getString(styleMap["androidThreeButtonNavigationStyle"], this.androidThreeButtonNavigationStyle) else this.androidThreeButtonNavigationStyle);
            return obj;
        }
        set(style) {
            // Assigning merges into styleMap through updateStyle instead of replacing it, so keys
            // missing from the new object keep their values.
            updateStyle(style.toMap());
        }

    override fun onRenderAfter() {
        (this.document as UniNativeDocumentImpl).onRenderAfter()
    }

    override fun updateMultiWindowMode(isMul: Boolean) {
        // When children exist only their bars are updated, and this page's own bar is left as it
        // is.
        if (childPages.isNotEmpty()) {
            childPages.forEach {
                it.navigationBar?.updateMultiWindowMode(isMul)
            }
        } else {
            this.navigationBar?.updateMultiWindowMode(isMul)
        }
    }

    fun refreshLayout() {
        updateLayoutConstraints()
    }

    // 视图渲染耗时
    override val pageRenderDuration: Long?
        get() {
            // The timing getters read AppTimeTrace by appId and pageId; destroyPage clears that
            // record.
            return AppTimeTrace.getAppTimeInfo(this.appId).getPageTimeInfo(this.pageId).pageRenderTime
        }


    // 视图布局耗时
    override val pageLayoutDuration: Long?
        get() {
            return AppTimeTrace.getAppTimeInfo(this.appId).getPageTimeInfo(this.pageId).pageBatchTime
        }

    // 视图渲染次数
    override val pageRenderCount: Int?
        get() {
            return AppTimeTrace.getAppTimeInfo(this.appId).getPageTimeInfo(this.pageId).pageRenderCount
        }

    // 视图布局次数
    override val pageLayoutCount: Int?
        get() {
            return AppTimeTrace.getAppTimeInfo(this.appId).getPageTimeInfo(this.pageId).pageBatchCount
        }

    // 首屏渲染视图耗时
    override val firstPageRenderDuration: Long?
        get() {
            return AppTimeTrace.getAppTimeInfo(this.appId).getPageTimeInfo(this.pageId).firstPageRenderTime
        }

    // 首屏布局耗时
    override val firstPageLayoutDuration: Long?
        get() {
            return AppTimeTrace.getAppTimeInfo(this.appId).getPageTimeInfo(this.pageId).firstPageBatchTime
        }

    // 总创建节点数量
    override val createdElementCount: Number?
        get() {
            // Debug builds report 0 instead of counting nodes.
            if (APKConfig.DEBUG) {
                return 0;
            }
            return (this.document as UniNativeDocumentImpl).getPageNode().nodeCount
        }

    // 节点创建耗时
    override val createdElementDuration: Number?
        get() {
            if (APKConfig.DEBUG) {
                return 0;
            }
            // Time from the first node creation to the recorded render start, e.g. nodes first
            // created at 1000 ms and render starting at 1250 ms give 250.
            return AppTimeTrace.getAppTimeInfo(this.appId).getPageTimeInfo(this.pageId).startRenderTime - (this.document as UniNativeDocumentImpl).getPageNode().firstCreateNodeTime;
        }

    // 首次 render 开始时间
    override val firstRenderStartTime: Long?
        get() {
            return AppTimeTrace.getAppTimeInfo(this.appId).getPageTimeInfo(this.pageId).firstRenderStartTime
        }

    // 首次 layout 开始时间
    override val firstLayoutStartTime: Long?
        get() {
            return AppTimeTrace.getAppTimeInfo(this.appId).getPageTimeInfo(this.pageId).firstLayoutStartTime
        }

    // 获取dom树信息
    override val domJson: String
        get() {
            return (this.document as UniNativeDocumentImpl).domJson;
        }


    /**
     * Runs after every property initializer above it, so styleMap, pageEventHelper, pageBody and
     * the other fields exist before the document is built from this page. Only keys present in the
     * style change the defaults.
     */
    init {

        styleMap.putAll(style)
        if (this.styleMap.containsKey("pageOrientation")) {
            this.pageOrientation = (UniUtil.getString(styleMap["pageOrientation"]))?: this.pageOrientation;
        }

        if (this.styleMap.containsKey("hideStatusBar")) {
            this.hideStatusBar = UniUtil.getBoolean(styleMap["hideStatusBar"], this.hideStatusBar);
        }
        if (this.styleMap.containsKey("hideBottomNavigationIndicator")) {
            this.hideBottomNavigationIndicator = UniUtil.getBoolean(styleMap["hideBottomNavigationIndicator"], this.hideBottomNavigationIndicator);
        }
        if (this.styleMap.containsKey("androidThreeButtonNavigationTranslucent")) {
            this.androidThreeButtonNavigationTranslucent = UniUtil.getBoolean(styleMap["androidThreeButtonNavigationTranslucent"], this.androidThreeButtonNavigationTranslucent);
        }
        if (this.styleMap.containsKey("androidThreeButtonNavigationBackgroundColor")) {
            this.androidThreeButtonNavigationBackgroundColor = UniUtil.getString(styleMap["androidThreeButtonNavigationBackgroundColor"], this.androidThreeButtonNavigationBackgroundColor);
        }
        if (this.styleMap.containsKey("androidThreeButtonNavigationStyle")) {
            this.androidThreeButtonNavigationStyle = UniUtil.getString(styleMap["androidThreeButtonNavigationStyle"], this.androidThreeButtonNavigationStyle);
        }
        // Created last; createDocument always returns this same instance.
        document = UniNativeDocumentImpl(this)
        if (APKConfig.AUTO_TEST) {
            LogUtils.e("UniPage","createPage pageUrl: $pageUrl")
        }
    }
}
