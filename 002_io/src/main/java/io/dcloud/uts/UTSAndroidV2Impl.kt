/*
 * Connects the app framework's lifecycle events and app state to the UTS layer. init() registers
 * an AppLifecycleDispatcher listener that passes each event to the callback lists held on this
 * object. It also installs an IUTSAndroid implementation whose on/off methods add to and remove
 * from those same lists, and whose query methods read the current app, page and activity through
 * UniAppManager. The lists are CopyOnWriteArrayList, so each dispatch loop iterates a snapshot: a
 * callback that registers or removes callbacks does not disturb the loop in progress. init() must
 * run before events or UTSAndroid queries are expected, and every call creates and registers a new
 * listener object.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import io.dcloud.transition.AppLifecycleDispatcher
import io.dcloud.transition.NavigationBarHelper
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.IUniNativePage
import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.appframe.UniAppThemeManager
import io.dcloud.uniapp.interfaces.ICallBack
import io.dcloud.uniapp.util.AppUtil
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uniapp.util.ViewUtils
import io.dcloud.uts.baselib.UniPlatform
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineDispatcher

/**
 * Singleton whose public fields are the shared state: the dispatcher listener in init() reads them
 * and the IUTSAndroid methods write them.
 */
internal object UTSAndroidV2Impl {

  /**
   * The dispatcher supplies the level as an Int, which each callback receives as a Number.
   */
  var onAppTrimMemoryFuncList =
          CopyOnWriteArrayList<(Number) -> Unit>()
  var onDestroyFuncList = CopyOnWriteArrayList<() -> Unit>()
  var onPauseFuncList = CopyOnWriteArrayList<() -> Unit>()
  var onResumeFuncList = CopyOnWriteArrayList<() -> Unit>()
  var onStopFuncList = CopyOnWriteArrayList<() -> Unit>()
  var onBackFuncList = CopyOnWriteArrayList<() -> Unit>()
  /**
   * These three lists are read only by execPermissionRequestListener, which selects one by its
   * "request", "confirm" or "complete" type string.
   */
  val permissionRequestFunc = CopyOnWriteArrayList<(UTSArray<String>) -> Unit>()
  val permissionConfirmFunc = CopyOnWriteArrayList<(UTSArray<String>) -> Unit>()
  val permissionRequestFinishedFunc = CopyOnWriteArrayList<(UTSArray<String>) -> Unit>()
  var onActivityPermissionResultFuncList =
          CopyOnWriteArrayList<(Int, UTSArray<String>, UTSArray<Number>) -> Unit>()
  /**
   * Callbacks are removed with remove(), which compares lambdas by equality (identity for ordinary
   * lambdas), so the caller must pass the same instance it registered.
   */
  var onActivityResultFuncList = CopyOnWriteArrayList<(requestCode: Int, resultCode: Int, data: Intent?) -> Unit>()
  var onAppConfigFuncList = CopyOnWriteArrayList<(config: UTSJSONObject) -> Unit>()
  /**
   * Maps each callback to its optional page route; registering the same callback again overwrites
   * the route. This is a plain mutable map, not a concurrent list like the fields above.
   */
  val doActivityCallbackMap: MutableMap<IUniActivityCallback, String?> = mutableMapOf()

  /**
   * Must be called once during startup; registering the dispatcher listener and installing the
   * UTSAndroid implementation are the only two steps.
   */
  fun init() {

    AppLifecycleDispatcher.addListener(object : AppLifecycleDispatcher.AppStateListener {
      override fun onStateChanged(
              state: AppLifecycleDispatcher.AppStateEvent,
              vararg params: Any?
      ) {
        // Events not listed here reach the empty else branch and are dropped.
        when (state) {
          AppLifecycleDispatcher.AppStateEvent.onTrimMemory ->
                  for (func in onAppTrimMemoryFuncList) {
                    // The cast runs per callback; if the first parameter is not an Int it throws,
                    // and the remaining callbacks for that event are skipped.
                    func(params[0] as Int)
                  }
          AppLifecycleDispatcher.AppStateEvent.onAppConfigChange ->
                  for (func in onAppConfigFuncList) {
                    // The Configuration is round-tripped through fastjson (serialized to a string,
                    // then parsed) and copied into a fresh UTSJSONObject, so each callback gets
                    // its own object.
                    val cfg = params[0] as Configuration
                    val obj = UTSJSONObject()
                    obj.fillJSON(JSONObject.parseObject(JSON.toJSONString(cfg)))
                    func(obj)
                  }
          AppLifecycleDispatcher.AppStateEvent.onAppPause ->
                  for (func in onPauseFuncList) {
                    func()
                  }
          AppLifecycleDispatcher.AppStateEvent.onAppResume ->
                  for (func in onResumeFuncList) {
                    func()
                  }

          AppLifecycleDispatcher.AppStateEvent.onAppDestroy ->
                  for (func in onDestroyFuncList) {
                    func()
                  }

          AppLifecycleDispatcher.AppStateEvent.onAppBackPressed ->
                  for (func in onBackFuncList) {
                    func()
                  }

          AppLifecycleDispatcher.AppStateEvent.onAppActivityResult ->
                  for (func in onActivityResultFuncList) {
                    // The arguments are checked only when at least one callback is registered. On
                    // a mismatch the exception is thrown at the first callback, so no callback
                    // runs for that event.
                    if (params.isNotEmpty() && params[0] is Int && params[1] is Int && (params[2] == null || params[2] is Intent)) {
                      // A null data parameter passes the check above and reaches the callback as
                      // null.
                      func(params[0] as Int, params[1] as Int, params[2] as? Intent?)
                    }else{
                      throw IllegalArgumentException("check your arguments, must be (requestCode: Int, resultCode: Int, data: Intent?)")
                    }
                  }
          AppLifecycleDispatcher.AppStateEvent.onAppRequestPermissionsResult ->
                  for (func in onActivityPermissionResultFuncList) {
                    // A wrong type in any of the three positions throws a ClassCastException
                    // before the callback is invoked.
                    val requestCode = params[0] as Int
                    @Suppress("UNCHECKED_CAST")
                    val permissions = params[1] as Array<String>
                    // The grant results arrive as a primitive IntArray and are wrapped as
                    // UTSArray<Number>, one element per permission.
                    val grantResults = params[2] as IntArray
                    func(
                            requestCode,
                            UTSArray.fromNative(permissions.map { it }),
                            UTSArray.fromNative(grantResults)
                    )
                  }
          else -> {}
        }
      }
    })

    UTSAndroid.setUtsAndroid(
            object : IUTSAndroid {

              // Looks the app up by getAppId() rather than getCurrentApp(). Returns null when no
              // app is found, there is no page manager, or the top page is not an IUniNativePage.
              // typeAll is passed straight to getTopPage.
              private fun getCurrentPage(typeAll: Boolean = true): IUniNativePage? {
                val uniApplication = UniAppManager.findApp(getAppId())
                val page = uniApplication?.pageManager?.getTopPage(typeAll)
                return if (page is IUniNativePage) {
                  page
                } else {
                  null
                }
              }

              override fun getAppContext(): Context? {
                return UniPlatform.getPlatformAdapter()?.appContext()
              }

              // Null when the current app has no activity manager or no top activity.
              override fun getUniActivity(): Activity? {
                return UniAppManager.getCurrentApp().activityManager?.getTopActivity()
              }

              // Passes false to getTopPage, whereas getTopPageView passes true, so the two methods
              // may look at different pages.
              override fun getTopPageActivity(): Activity? {
                val page = UniAppManager.getCurrentApp().pageManager?.getTopPage(false)
                val nativePage = if (page is IUniNativePage) page else null
                return nativePage?.pageActivity
              }

              override fun getTopPageView(): View? {
                val page = UniAppManager.getCurrentApp().pageManager?.getTopPage(true)
                val topView = if (page is IUniNativePage) page!!.getAndroidView<View>() else null
                return topView
              }

              // The name is appended to the base path without a separator. If appResource is null,
              // Kotlin's string template inserts the text "null" in front of the name.
              override fun getResourcePath(resourceName: String): String {
                return "${UniAppManager.getCurrentApp().appResource?.app3wPath}$resourceName"
              }

              // When there is no appResource, or convertFullPath returns null, the input is
              // returned unchanged.
              override fun convert2AbsFullPath(relativePath: String): String {
                return UniAppManager.getCurrentApp().appResource?.convertFullPath(relativePath)
                        ?: relativePath
              }

              // Fixed answers: this implementation always reports false here and true from
              // isUniAppX.
              override fun isUniMp(): Boolean {
                return false
              }

              override fun quitApp(){
                UniAppManager.getCurrentApp().quit()
              }

              override fun onAppTrimMemory(callback: (Number) -> Unit) {
                onAppTrimMemoryFuncList.add(callback)
              }

              override fun offAppTrimMemory(callback: ((Number) -> Unit)?) {
                // Unlike most off methods, passing null does not clear the list: remove(null)
                // matches no stored lambda.
                onAppTrimMemoryFuncList.remove(callback)
              }

              override fun onAppActivityDestroy(callback: () -> Unit) {
                onDestroyFuncList.add(callback)
              }

              override fun offAppActivityDestroy(callback: (() -> Unit)?) {
                // A null callback means "remove all"; the same convention holds for the other off
                // methods that accept null.
                if (callback == null) {
                  onDestroyFuncList.clear()
                } else {
                  onDestroyFuncList.remove(callback)
                }
              }

              override fun onAppConfigChange(callback: (config: UTSJSONObject) -> Unit) {
                onAppConfigFuncList.add(callback)
              }

              override fun offAppConfigChange(callback: ((config: UTSJSONObject) -> Unit)?) {
                if (callback == null) {
                  onAppConfigFuncList.clear()
                } else {
                  onAppConfigFuncList.remove(callback)
                }
              }

              override fun onAppActivityPause(callback: () -> Unit) {
                onPauseFuncList.add(callback)
              }

              override fun offAppActivityPause(callback: (() -> Unit)?) {
                if (callback == null) {
                  onPauseFuncList.clear()
                } else {
                  onPauseFuncList.remove(callback)
                }
              }

              override fun onAppActivityResume(callback: () -> Unit) {
                onResumeFuncList.add(callback)
              }

              override fun offAppActivityResume(callback: (() -> Unit)?) {
                if (callback == null) {
                  onResumeFuncList.clear()
                } else {
                  onResumeFuncList.remove(callback)
                }
              }

              override fun onAppActivityStop(callback: () -> Unit) {
                onStopFuncList.add(callback)
              }

              // This variant takes a non-null callback and has no clear-all form.
              override fun offAppActivityStop(callback: () -> Unit) {
                onStopFuncList.remove(callback)
              }

              override fun onAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
                onActivityResultFuncList.add(callback)
              }

              override fun offAppActivityResult(callback: ((requestCode: Int, resultCode: Int, data: Intent?) -> Unit)?) {
                if (callback == null) {
                  onActivityResultFuncList.clear()
                } else {
                  onActivityResultFuncList.remove(callback)
                }
              }

              override fun onAppActivityBack(callback: () -> Unit) {
                onBackFuncList.add(callback)
              }

              override fun offAppActivityBack(callback: (() -> Unit)?) {
                if (callback == null) {
                  onBackFuncList.clear()
                } else {
                  onBackFuncList.remove(callback)
                }
              }

              override fun onAppActivityRequestPermissionsResult(callback: (requestCode: Int, permissions: UTSArray<String>, grantResults: UTSArray<Number>) -> Unit) {
                onActivityPermissionResultFuncList.add(callback)
              }

              override fun offAppActivityRequestPermissionsResult(callback: ((requestCode: Int, permissions: UTSArray<String>, grantResults: UTSArray<Number>) -> Unit)?) {
                if (callback == null) {
                  onActivityPermissionResultFuncList.clear()
                } else {
                  onActivityPermissionResultFuncList.remove(callback)
                }
              }

              override fun onPermissionRequest(listener: (UTSArray<String>) -> Unit) {
                permissionRequestFunc.add(listener)
              }

              override fun onPermissionConfirm(listener: (UTSArray<String>) -> Unit) {
                permissionConfirmFunc.add(listener)
              }

              override fun onPermissionComplete(listener: (UTSArray<String>) -> Unit) {
                permissionRequestFinishedFunc.add(listener)
              }

              override fun offPermissionRequest(listener: (UTSArray<String>) -> Unit) {
                permissionRequestFunc.remove(listener)
              }

              override fun offPermissionConfirm(listener: (UTSArray<String>) -> Unit) {
                permissionConfirmFunc.remove(listener)
              }

              override fun offPermissionComplete(listener: (UTSArray<String>) -> Unit) {
                permissionRequestFinishedFunc.remove(listener)
              }

              // An unknown type matches no branch, so no listener runs. Listeners run in
              // registration order, and each receives the same permissions array.
              override fun execPermissionRequestListener(
                      type: String,
                      permissions: UTSArray<String>
              ) {
                when (type) {
                  "request" -> {
                    permissionRequestFunc.forEach {
                      it(permissions)
                    }
                  }
                  "confirm" -> {
                    permissionConfirmFunc.forEach {
                      it(permissions)
                    }
                  }
                  "complete" -> {
                    permissionRequestFinishedFunc.forEach {
                      it(permissions)
                    }
                  }
                }
              }

              override fun getLanguageInfo(context: Context): UTSJSONObject {
                // The context parameter is not used. The language comes from the current app's
                // context, and is null if any link in the chain is null.
                val language =
                        UniAppManager.getCurrentApp().appContext?.resources?.configuration?.locale?.language
                // appLanguage and osLanguage are always given the same value.
                return UTSJSONObject().apply {
                  set("appLanguage", language)
                  set("osLanguage", language)
                }
              }

              override fun getWebViewInfo(context: Context): UTSJSONObject {
                // Only the user agent comes from the engine; version and kernel are fixed empty
                // strings.
                return UTSJSONObject().apply {
                  set("ua", UniSDKEngine.getDefaultUerAgent())
                  set("version", "")
                  set("kernel", "")
                }
              }

              override fun getDeviceID(context: Context): String {
                return AppUtil.getDeviceId(context)
              }

              override fun getOAID(): String {
                return ""
              }

              // Returns a fixed literal string, not a value computed at runtime.
              override fun getInnerVersion(): String {
                return "13516"
              }

              override fun getUniCompilerVersion(): String {
                return UniAppManager.getCurrentApp().appResource?.uniCompilerVersion ?: ""
              }

              // Also a fixed literal.
              override fun getUniRuntimeVersion(): String {
                return "4.66"
              }

              override fun getAppId(): String {
                // The guard keeps getCurrentApp() from being called before an app exists;
                // getCurrentPage sends the result to findApp.
                return if (UniAppManager.isCurrentAppInitialized)
                        UniAppManager.getCurrentApp().appid
                else ""
              }

              override fun getAppVersion(): UTSJSONObject {
                // Both values are null when the current app has no appResource.
                return UTSJSONObject().apply {
                  set("code", UniAppManager.getCurrentApp().appResource?.versionCode)
                  set("name", UniAppManager.getCurrentApp().appResource?.versionName)
                }
              }

              override fun getAppName(): String {
                return UniAppManager.getCurrentApp().appName
              }

              override fun getOsTheme(): String {
                  // Falls back to "light" when there is no app host or when it reports no theme.
                  return UniSDKEngine.getAppHost()?.osTheme ?: "light"
              }

              override fun getAppTheme(): String {
                  return UniSDKEngine.getAppHost()?.appTheme ?: "light"
              }

              override fun getScreenInfo(): UTSJSONObject {
                // Sizes are physical pixels divided by density and rounded up. For example, 1080
                // px at density 2.75 gives 392.7, which becomes 393. Both lookups throw if there
                // is no activity.
                val scale: Float = getScale()
                return UTSJSONObject().apply {
                  set(
                          "screenWidth",
                          ceil(ViewUtils.getRealScreenWidth(getUniActivity()!!) / scale).toInt()
                  )
                  set(
                          "screenHeight",
                          ceil(ViewUtils.getRealScreenHeight(getUniActivity()!!) / scale).toInt()
                  )
                }
              }

              // apply returns NavigationBarHelper itself, so run reads the status bar height from the
              // state that initialize just set. For example, 66 px at scale 2.75 rounds to 24.
              override fun getStatusBarHeight(): Int {
                return NavigationBarHelper.apply {
                          initialize(getUniActivity()!!)
                        }
                        .run { (getStatusBarHeightPx() / getScale()).roundToInt() }
              }

              override fun isTitleNViewShow(): Boolean {
                // True only when the top native page has a navigationBar object; with no page, the
                // result is false.
                return getCurrentPage()?.navigationBar != null
              }

              override fun isTabBarShow(): Boolean {
                // A missing page or tabs node gives false, never an exception.
                val currentPage = getCurrentPage() ?: return false
                return currentPage.tabsNode?.isTabBarVisible() == true
              }


              // logical density of the current activity's display, used to convert pixels
              fun getScale(): Float {
                // density does not include the user's font scale. Sizes derived from it
                // therefore change only with screen density.
                val wm: WindowManager = getUniActivity()?.getSystemService(
                  Context.WINDOW_SERVICE
                ) as WindowManager
                // getRealMetrics measures the whole display, including system decorations. The
                // cast above throws when there is no activity, because null cannot be cast to a
                // non-null WindowManager.
                val metrics = DisplayMetrics()
                wm.defaultDisplay.getRealMetrics(metrics)
                return metrics.density
              }

              override fun getWindowHeight(): Int {

                // height available to page content, excluding status bar, title bar and tab bar
                val pageActivity = getTopPageActivity() ?: getUniActivity()
                ?: return 0
                // The navigation bar height is in pixels here; each branch below subtracts it
                // before dividing by the scale.
                val hasNavigationBar = ViewUtils.isNavigationBarExist(pageActivity)
                val navigationBarHeight = ViewUtils.getNavigationBarHeight(pageActivity,hasNavigationBar)

                // Picks the base height in density units. In multi-window mode it uses the content
                // view's measured height. With a tab bar it uses the real screen height minus the
                // navigation bar. Otherwise the result depends on the page's navigation settings.
                val windowHeight = when {
                  NavigationBarHelper.isMultiWindowMode(pageActivity) -> {
                    // 全屏沉浸式
                    ceil((pageActivity.findViewById<ViewGroup>(android.R.id.content)!!.height) / getScale()).toInt()
                  }

                  // For example, 2400 px of screen minus a 132 px bar is 2268, which at scale 2.75
                  // becomes ceil(824.7) = 825.
                  isTabBarShow() -> {
                    val plat = ViewUtils.getRealScreenHeight(pageActivity)
                    ceil((plat - navigationBarHeight) / getScale()).toInt()
                  }

                  else -> {
                    val page = getCurrentPage()
                    if (page == null) {
                      ceil((ViewUtils.getRealScreenHeight(pageActivity) - navigationBarHeight) / getScale()).toInt()
                    } else {
                      val navigationMode = page.navigationMode
                      // When the three-button bar is translucent or the mode is
                      // "gesture_indicator", the navigation bar height is not subtracted, so the
                      // whole screen height is used.
                      val isAndroidThreeButton =
                        page.androidThreeButtonNavigationTranslucent || navigationMode == "gesture_indicator"
                      if(isAndroidThreeButton) {
                        ceil(ViewUtils.getRealScreenHeight(pageActivity) / getScale()).toInt()
                      }else{
                        ceil((ViewUtils.getRealScreenHeight(pageActivity) - navigationBarHeight) / getScale()).toInt()
                      }
                    }
                  }
                }

                // This value is already rounded to density units by getStatusBarHeight.
                val statusBarHeight = getStatusBarHeight()
                // height of the title bar below the status bar
                var titleNViewHeight = 44

                val tabBarHeight = if (isTabBarShow()) {
                  // Used as returned by getTabBarHeight, truncated and not divided by getScale.
                  // The !! operators depend on isTabBarShow() having just found both the page and
                  // the tabs node.
                  val tabBarHeightPX = getCurrentPage()!!.tabsNode!!.getTabBarHeight()
                  tabBarHeightPX.toInt()
                } else {
                  0
                }

                // Height taken by the status and title bars. Worked with a status bar of 24: with
                // a tab bar and a title bar shown, the result is 24 + 44 = 68, plus another 44
                // (112) if the selected tab page has its own bar. With a tab bar and no title bar,
                // it is 0 or 68. Without a tab bar, it is 0 or 68 depending on the title bar
                // alone.
                val navigationBarHeightInPx = if (isTabBarShow()) {
                  // whether the page of the selected tab has a navigation bar
                  val tabPageHasNavigationBar = object : ICallBack {
                    // Ignores its arguments. Returns false when there is no selected item id, or
                    // when that page is missing or not native.
                    override fun onCallBack(pType: Int, pArgs: Any?): Any? {
                      val tabsNode = getCurrentPage()!!.tabsNode!!
                      val currentItemId = tabsNode.currentItemId
                      if (currentItemId != null) {
                        val itemPage = UniAppManager.getCurrentApp().pageManager!!.findPageById(currentItemId)
                        if (itemPage != null && itemPage is IUniNativePage) {
                          return itemPage.navigationBar != null
                        }
                      }
                      return false
                    }
                  }
                  if (isTitleNViewShow()) {
                    // titleHeight is fixed before titleNViewHeight may be reset, so it always
                    // includes the 44.
                    val titleHeight = statusBarHeight + titleNViewHeight
                    if (!(tabPageHasNavigationBar.onCallBack(0, null) as Boolean)) {
                      titleNViewHeight = 0
                    }
                    titleHeight + titleNViewHeight
                  } else {
                    if (!(tabPageHasNavigationBar.onCallBack(0, null) as Boolean)) {
                      0
                    } else {
                      statusBarHeight + titleNViewHeight
                    }
                  }
                } else if (!isTitleNViewShow()) {
                  0
                } else {
                  statusBarHeight + titleNViewHeight
                }

                // For example, 825 − 68 − 50 = 707. The min only changes the result when the
                // subtracted parts sum to a negative number.
                val real = windowHeight - navigationBarHeightInPx - tabBarHeight
                val last = min(real, windowHeight)
                return last
              }

              override fun getSafeAreaInsets(): UTSJSONObject {
                // Only the top inset is non-zero: it equals the status bar height in density
                // units.
                return UTSJSONObject().apply {
                  set("left", 0)
                  set("right", 0)
                  set("bottom", 0)
                  set("top", getStatusBarHeight())
                }
              }

              override fun isUniAppX(): Boolean {
                return true
              }

              override fun getDomCoroutineDispatcher(): CoroutineDispatcher {
                // Returns the DOM coroutine dispatcher provided by the engine's queue manager.
                return UniSDKEngine.getQueueManager().getDomCoroutineDispatcher()
              }

              override fun registerActivityCallback(
                      callback: IUniActivityCallback,
                      pageRoute: String?
              ) {
                // Registering the same callback again replaces its route rather than adding an
                // entry.
                doActivityCallbackMap[callback] = pageRoute
              }

              override fun unRegisterActivityCallback(callback: IUniActivityCallback) {
                // Unregistering an unknown callback does nothing.
                if (doActivityCallbackMap.containsKey(callback)) {
                  doActivityCallbackMap.remove(callback)
                }
              }

              override fun onOsThemeChanged(callback: (UTSJSONObject) -> Unit): Number {
                //使用uni-app的主题管理模块
                return UniAppThemeManager.onOsThemeChanged(callback)
              }

              override fun offOsThemeChanged(unRegisterId: Number) {
                UniAppThemeManager.offOsThemeChanged(unRegisterId)
              }

              override fun onAppThemeChanged(callback: (UTSJSONObject) -> Unit): Number {
                // The returned id is what offAppThemeChanged takes.
                return UniAppThemeManager.onAppThemeChanged(callback)
              }

              override fun offAppThemeChanged(unRegisterId: Number) {
                UniAppThemeManager.offAppThemeChanged(unRegisterId)
              }

              override fun setAppTheme(theme: String){
                UniAppThemeManager.setAppTheme(theme)
              }

              override fun getAppScheme(): String {
                return UniAppManager.getCurrentApp().appScheme
              }

              override fun convertToNativeColor(color: String, defaultColor: Int): Int {
                return ResourceUtils.getColor(color, defaultColor)
              }

              override fun convertToNativePx(value: String, defaultPx: Int): Int {
                // The default is widened to Float for value2px, and the result is truncated toward
                // zero by toInt.
                return UniUtil.value2px(value, defaultPx.toFloat()).toInt()
              }

              override fun getNavigationMode(): String {
                  // "unknown" is returned when there is no native top page or it reports no mode.
                  return getCurrentPage()?.navigationMode ?: "unknown"
              }
            }
    )
  }

}
