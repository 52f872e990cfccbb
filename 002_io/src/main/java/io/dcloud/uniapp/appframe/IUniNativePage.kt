/*
 * Declares what a native page exposes beyond UniNativePage. This covers its event helper and
 * container view, navigation bar and tabs, and its hosting activity. It also holds a queue of
 * pending dialog routes, status and navigation bar appearance flags, and shared-element animation
 * data. Listeners are added through typed add methods that each return a UniCallbackWrapper, which
 * is later handed to one of the removeEventListener overloads. Page, activity-state and touch
 * events are pushed in through the dispatch methods.
 */
package io.dcloud.uniapp.appframe

import android.graphics.Typeface
import android.util.Pair
import android.view.MotionEvent
import android.view.View
import io.dcloud.transition.PageEventHelper
import io.dcloud.uniapp.appframe.activity.UniPageActivity
import io.dcloud.uniapp.dom.IUniNativeDocument
import io.dcloud.uniapp.runtime.INavigationBar
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uniapp.runtime.UniNativePage
import io.dcloud.uniapp.runtime.UniNavigationBarButtonTapEvent
import io.dcloud.uniapp.runtime.UniNavigationBarSearchInputEvent
import io.dcloud.uniapp.runtime.UniPageEvent
import io.dcloud.uniapp.runtime.UniResizeEvent
import io.dcloud.uniapp.runtime.UniTabsElement
import io.dcloud.uniapp.runtime.UniWebViewServiceMessageEvent
import io.dcloud.uts.Map
import io.dcloud.uts.UniCallbackWrapper

interface IUniNativePage: UniNativePage {
    val pageEventHelper: PageEventHelper
    /**
     * Map here and in the other signatures is io.dcloud.uts.Map, imported above, not the Kotlin
     * collection type.
     */
    var startAnimationOption : Map<String, Any?>?
    var animDuration: Long
    var isDestroy: Boolean
    val containerView: View?
    var isChild: Boolean
    var isShareElementAnimation: Boolean
    val navigationBar: INavigationBar?

    var pageActivity: UniPageActivity?
    /** Dialog routes waiting for this page (their parent) to be ready, run one at a time. */
    val dialogPageRouteQueue: ArrayDeque<UniPageManagerImpl.PageRoute>
    fun exeDialogRouteQueue()
    fun hide(options: Map<String, Any>?)
    var pageOrientation: String
    var pageTheme: String
    var tabsNode: UniTabsElement?
    fun destroy()
    fun createDocument(tagName: String,data: Map<String,Any?>): IUniNativeDocument
    /**
     * Spelled kotlin.collections.Map because the io.dcloud.uts.Map import shadows the short name
     * in this file, so this is the only plain Kotlin map in the interface.
     */
    val fonts: kotlin.collections.Map<String,Typeface?>

    var hideStatusBar: Boolean
    var hideBottomNavigationIndicator: Boolean
    var navigationMode: String

    /**3按键导航栏方案**/
    var androidThreeButtonNavigationTranslucent: Boolean
    var androidThreeButtonNavigationBackgroundColor: String?
    var androidThreeButtonNavigationStyle: String?

    fun <T : UniEvent> addEventListener(event: String,function: (event: T) -> Unit): UniCallbackWrapper
    fun addResizeEventListener(function: (event: UniEvent) -> Unit): UniCallbackWrapper
    fun addNavigationBarButtonTapListener(function: (event: UniPageEvent) -> Unit): UniCallbackWrapper
    fun addNavigationBarSearchInputChangedListener(function: (event: UniPageEvent) -> Unit): UniCallbackWrapper
    fun addNavigationBarSearchInputConfirmedListener(function: (event: UniPageEvent) -> Unit): UniCallbackWrapper
    fun addNavigationBarSearchInputClickedListener(function: (event: UniPageEvent) -> Unit): UniCallbackWrapper
    fun addWebViewServiceMessageEventListener(function: (event: UniPageEvent) -> Unit): UniCallbackWrapper
    fun removeEventListener(callbackWrapper: UniCallbackWrapper)
    /**
     * Overload that also names the event the wrapper was registered for; the one above takes only
     * the wrapper.
     */
    fun removeEventListener(event: String, callbackWrapper: UniCallbackWrapper)
    fun dispatchPageEvent(event: String,data: UniPageEvent)
    /**
     * The vararg params are forwarded unchanged with the key; they may be null (an activity
     * result without data intent).
     */
    fun dispatchActivityState(key: Int, vararg params: Any?)
    /**
     * context is typed Any and event may be null, so implementations cannot assume an Activity or
     * a real MotionEvent.
     */
    fun dispatchTouchEvent(context: Any, event: MotionEvent?)

    fun onRenderAfter()
    fun updateMultiWindowMode(isMultiWindow: Boolean)

    /**UNI 共享元素自定义动画**/
    val shareElementsView: List<Pair<View,String>>?
    var enterSharedElementViewMap: MutableMap<String, Any?>?
    //源页面
    var enterSharedElementParentPage: IUniNativePage?
    val shareElementKeys:List<String>
    var shareElementAnimationType: String
    /**
     * Both the key list and the result are nullable; each Pair couples a found View with the key
     * it was found by.
     */
    fun findShareElementViewsByKeys(keys:List<String>?): List<Pair<View,String>>?
    fun findShareElementMapByKeys(keys:List<String>?): Map<String,View>?
    fun findShareElementViewByKey(key:String?): View?
}
