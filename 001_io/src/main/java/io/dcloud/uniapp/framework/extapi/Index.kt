/*
 * Implements the app's extension APIs: selector queries, a global event bus, launch and show
 * options, API interceptors, font loading, navigation bar styling, page scrolling, pull-down
 * refresh, page routing, tab bar control and dialog pages. Most APIs are wrapped by defineAsyncApi
 * or defineSyncApi. Async handlers settle through the ApiExecutor, calling either resolve or
 * reject. Routing calls made before the entry page is handled are only queued, and their executor
 * is not settled here. Later routing work is deferred with setTimeout(…, 0). Page lookups read the
 * shared page stack from getCurrentPages or the currentPage value, and often reach the native page
 * through getVm.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.UniError
import io.dcloud.uniapp.appframe.NativeLoadFontFaceFail
import io.dcloud.uniapp.appframe.NativeLoadFontFaceOptions
import io.dcloud.uniapp.extapi.ApiExecutor
import io.dcloud.uniapp.extapi.ApiProtocol
import io.dcloud.uniapp.extapi.AsyncApiSuccessResult
import io.dcloud.uniapp.extapi.Interceptor
import io.dcloud.uniapp.extapi.defineAsyncApi
import io.dcloud.uniapp.extapi.defineOnApi
import io.dcloud.uniapp.extapi.defineSyncApi
import io.dcloud.uniapp.framework.*
import io.dcloud.uniapp.framework.runtime.*
import io.dcloud.uniapp.framework.runtime.__uniConfig
import io.dcloud.uniapp.framework.runtime.isTabPage
import io.dcloud.uniapp.framework.runtime.removePage
import io.dcloud.uniapp.runtime.*
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.vue.*
import io.dcloud.uniapp.vue.toTypedArray
import io.dcloud.uts.Date
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.dec
import io.dcloud.uts.inc
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.setTimeout
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.parseInt
import io.dcloud.uts.split
import io.dcloud.uts.substring
import kotlin.Function

/**
 * Runs each selector request against the component's root element and passes the collected answers
 * to callback. The callback is called synchronously, and it is called even when the component or
 * its root element is null; in that case it gets an empty array.
 */
fun requestComponentInfo(vueComponent: VueComponent?, queue: UTSArray<SelectorQueryRequest>, callback: ((result: UTSArray<Any?>) -> Unit)) {
	val result: UTSArray<Any?> = UTSArray<Any?>();
	vueComponent?.`$el`?.let { it ->
		queue.forEach(fun(item){
			// The multiple flag is the inverse of item.single. A missing node gives null, so result
			// positions line up with queue positions.
			result.push(QuerySelectorHelper.queryElement(it, item.selector, !item.single, item.fields));
		}
		)
	}
	callback(result);
}
/**
 * Builds a query bound to the current page. It requires a current page, because the !! throws when
 * currentPage is null.
 */
val createSelectorQuery: () -> SelectorQuery = fun(): SelectorQuery {
	return SelectorQueryImpl(currentPage!! as VueComponent) as SelectorQuery;
}
/**
 * Shared bus behind $on, $off, $once and $emit, so listeners registered through any of them see
 * events from the others.
 */
val emitter = Emitter();
/**
 * Returns whatever Number the emitter gives for the registration.
 */
val `$on` = defineSyncApi<(String, Function<Unit>) -> Number>("\$on", fun(eventName: String, callback: Function<Unit>): Number {
	return emitter.on(eventName, callback);
}
);
val `$off` = defineSyncApi<(String, Any) -> Unit>("\$off", fun(eventName: String, callback: Any) {
	emitter.off(eventName, callback);
}
);
/**
 * Same as $on, but the registration goes through emitter.once.
 */
val `$once` = defineSyncApi<(String, Function<Unit>) -> Number>("\$once", fun(eventName: String, callback: Function<Unit>): Number {
	return emitter.once(eventName, callback);
}
);
/**
 * Searches only the top page of the stack. It returns null both for an empty stack and for a top
 * entry that is not a UniPage.
 */
val getElementById = defineSyncApi("getElementById", fun(id: String): UniElement? {
	val pages = getCurrentPages();
	if (pages.length == 0) {
		return null;
	}
	val page = pages[pages.length - 1] as (UniPage?);
	if (page == null) {
		console.warn("page is null");
		return null;
	}
	return page.getElementById(id) as (UniElement?);
}
);
/**
 * Defaults to the entry page path with an empty query until setLaunchOptionsSync replaces the
 * whole object.
 */
var launchOptions = OnLaunchOptions(
	path = __uniConfig.entryPagePath,
	query = _uO()
);
val setLaunchOptionsSync = fun(options: OnLaunchOptions) {
	launchOptions = options;
}
/**
 * Returns the stored object itself, so a caller that changes its fields changes what later calls
 * see.
 */
val getLaunchOptionsSync = defineSyncApi("getLaunchOptionsSync", fun(): OnLaunchOptions {
	return launchOptions;
}
);
/**
 * Same defaults as launchOptions. setEnterOptionsSync replaces it.
 */
var enterOptions = OnShowOptions(
	path = __uniConfig.entryPagePath,
	query = _uO()
);
val setEnterOptionsSync = fun(options: OnShowOptions) {
	enterOptions = options;
}
val getEnterOptionsSync = defineSyncApi("getEnterOptionsSync", fun(): OnShowOptions {
	return enterOptions;
}
);
val PERFORMANCE_BUFFER_SIZE: Number = 30;
val ENTRY_TYPE_RENDER = "render";
val ENTRY_TYPE_NAVIGATION = "navigation";
val RENDER_TYPE_FIRST_LAYOUT = "firstLayout";
val RENDER_TYPE_FIRST_RENDER = "firstRender";
/**
 * Each call creates a new PerformanceImpl rather than returning a shared instance.
 */
val getPerformance = fun(): Performance {
	return PerformanceImpl();
}
/**
 * Creates the list for a name on first use. Adding the same interceptor twice stores it twice.
 */
val addInterceptor = fun(name: String, interceptor: Interceptor) {
	var currentInterceptors = extApiInterceptors.get(name) as (UTSArray<Interceptor>?);
	if (currentInterceptors == null) {
		currentInterceptors = UTSArray<Interceptor>();
		extApiInterceptors.set(name, currentInterceptors);
	}
	currentInterceptors.push(interceptor);
}
/**
 * A null interceptor drops every interceptor under the name. Otherwise only the first matching
 * entry is removed, so a duplicate added twice needs two calls.
 */
val removeInterceptor = fun(name: String, interceptor: Interceptor?) {
	val currentInterceptors = extApiInterceptors.get(name);
	if (currentInterceptors == null) {
		return;
	}
	if (interceptor == null) {
		extApiInterceptors.delete(name);
	} else {
		val index = currentInterceptors.indexOf(interceptor);
		if (index != -1) {
			currentInterceptors.splice(index, 1);
		}
	}
}
/**
 * Strips any CSS url(...) wrapper and quotes from the source first. A page-level load needs a
 * current page and is skipped for a family already loaded on that page; a global load goes to
 * appLoadFontFace with no such check.
 */
val loadFontFace = defineAsyncApi<(LoadFontFaceOptions) -> UTSPromise<AsyncApiSuccessResult>>("loadFontFace", fun(options: LoadFontFaceOptions, res: ApiExecutor) {
	options.source = removeUrlWrap(options.source);
	if (options.global != true) {
		val page = currentPage;
		if (page == null) {
			res.reject(LoadFontFaceFailImpl(errMsg = "page is not ready", errCode = 99));
			return;
		}
		// Each font family is only loaded once per page
		if (page.`$fontFamilySet`.has(options.family)) {
			res.resolve(null);
			return;
		}
		// The family is recorded before the native load starts. A later call for the same family
		// on this page therefore resolves at once, whatever this load's outcome.
		page.`$fontFamilySet`.add(options.family);
		page.`$nativePage`!!.loadFontFace(getLoadFontFaceOptions(options, res));
	} else {
		appLoadFontFace(getLoadFontFaceOptions(options, res));
	}
}
);
/**
 * Styles the navigation bar of the top page, or of its topmost dialog page if one exists.
 * frontColor "#000000" maps to the black text style, and any other value maps to white.
 */
val setNavigationBarColor = defineAsyncApi<(SetNavigationBarColorOptions) -> UTSPromise<AsyncApiSuccessResult>>("setNavigationBarColor", fun(options: SetNavigationBarColorOptions, res: ApiExecutor) {
	val pages = getCurrentPages();
	val currentPage = pages[pages.length - 1] as (UniPage?);
	if (currentPage == null) {
		res.reject(SetNavigationBarColorFailImpl(errMsg = "page is not ready"));
		return;
	}
	val vm = getVm(currentPage);
	var appPage = vm!!.`$nativePage`;
	val dialogPages = currentPage.getDialogPages() as (UTSArray<UniDialogPage>);
	val systemDialogPages = vm!!.`$systemDialogPages`;
	// The topmost dialog page (highest page id) receives the style
	if (dialogPages.length > 0 && systemDialogPages.length > 0) {
		val dialogPage = dialogPages[dialogPages.length - 1];
		val systemDialogPage = systemDialogPages[systemDialogPages.length - 1];
		// pageId is parsed as an integer before the two are compared, so "10" beats "9".
		if ((parseInt(getVm(dialogPage)!!.`$nativePage`!!.pageId) > parseInt(getVm(systemDialogPage)!!.`$nativePage`!!.pageId))) {
			appPage = getVm(dialogPage)!!.`$nativePage`;
		} else {
			appPage = getVm(systemDialogPage)!!.`$nativePage`;
		}
	} else if (dialogPages.length > 0) {
		val dialogPage = dialogPages[dialogPages.length - 1];
		appPage = getVm(dialogPage)!!.`$nativePage`;
	} else if (systemDialogPages.length > 0) {
		val systemDialogPage = systemDialogPages[systemDialogPages.length - 1];
		appPage = getVm(systemDialogPage)!!.`$nativePage`;
	}
	val style = Map<String, Any>(_uA(
		_uA("navigationBarTextStyle", if (options.frontColor == "#000000") {
			"black";
		} else {
			"white";
		}),
		_uA("navigationBarBackgroundColor", options.backgroundColor)
	));
	appPage!!.updateStyle(style);
	res.resolve(null);
}
);
/**
 * Always targets the top page's own native page, even when dialog pages are open over it.
 */
val setNavigationBarTitle = defineAsyncApi<(SetNavigationBarTitleOptions) -> UTSPromise<AsyncApiSuccessResult>>("setNavigationBarTitle", fun(options: SetNavigationBarTitleOptions, res: ApiExecutor) {
	val pages = getCurrentPages();
	val currentPage = pages[pages.length - 1] as (UniPage?);
	if (currentPage == null) {
		res.reject(SetNavigationBarTitleFailImpl(errMsg = "page is not ready"));
		return;
	}
	val vm = getVm(currentPage);
	val appPage = vm!!.`$nativePage`!!;
	val style = Map<String, Any>(_uA(
		_uA("navigationBarTitleText", options.title)
	));
	appPage.updateStyle(style);
	res.resolve(null);
}
);
/**
 * Works only when the page root is a SCROLL-VIEW. A selector overrides scrollTop: if the selector
 * matches nothing, top becomes null and the call fails even when scrollTop was given.
 */
val pageScrollTo = defineAsyncApi<(PageScrollToOptions) -> UTSPromise<AsyncApiSuccessResult>>("pageScrollTo", fun(options: PageScrollToOptions, res: ApiExecutor) {
	val pages = getCurrentPages();
	val currentPage = pages[pages.length - 1] as (UniPage?);
	if (currentPage == null) {
		return res.reject(PageScrollToFailImpl(errMsg = "current page not found"));
	}
	val docEl = getVm(currentPage)?.`$el`;
	if (docEl == null || docEl.tagName != "SCROLL-VIEW") {
		return res.reject(PageScrollToFailImpl(errMsg = "selector invalid"));
	}
	var top = options.scrollTop;
	options.selector?.let { it ->
		val selectorTop = queryElementTop(getVm(currentPage)!!, it);
		top = selectorTop;
		// The element's rect top is added to the current scroll offset to give an absolute
		// position. For example, a rect top of 120 with scrollTop 300 scrolls to 420.
		if (selectorTop != null) {
			val scrollTop = docEl.getAnyAttribute("scrollTop") as (Number);
			top = selectorTop + scrollTop;
		}
	}
	// The range check happens before offsetTop is added. An offsetTop of -50 can therefore take
	// 420 to 370, or below zero.
	if (top == null || top!! < 0) {
		return res.reject(PageScrollToFailImpl(errMsg = "top or selector invalid"));
	}
	options.offsetTop?.let { it1 ->
		top = top!! + it1;
	}
	docEl.setAnyAttribute("scrollTop", top!!);
	res.resolve(null);
}
);
/**
 * Rejects with error code 4 when there is no current page. Otherwise it asks the native page to
 * start refreshing and resolves right away.
 */
val startPullDownRefresh = defineAsyncApi<(StartPullDownRefreshOptions) -> UTSPromise<AsyncApiSuccessResult>>("startPullDownRefresh", fun(_options: StartPullDownRefreshOptions, res: ApiExecutor) {
	val page = currentPage;
	if (page == null) {
		res.reject(StartPullDownRefreshFailImpl(errMsg = "startPullDownRefresh:fail, page is not ready", errCode = 4));
		return;
	}
	val nativePage = page.`$nativePage`!!;
	nativePage.startPullDownRefresh();
	res.resolve(null);
}
);
/**
 * Quietly does nothing when there is no current page.
 */
val stopPullDownRefresh = defineSyncApi("stopPullDownRefresh", fun() {
	val page = currentPage;
	if (page != null) {
		page.`$nativePage`!!.stopPullDownRefresh();
	}
}
);
val DEFAULT_ANIMATION_IN: String = "pop-in";
val DEFAULT_ANIMATION_OUT: String = "pop-out";
val DEFAULT_ANIMATION_DURATION: Number = 300;
val DEFAULT_ANIMATION_NAVIGATE_BACK: String = "auto";
/**
 * The current page's ON_HIDE hook runs synchronously. The navigation itself and the resolve happen
 * in a later timer turn.
 */
val navigateTo = defineAsyncApi<(NavigateToOptions) -> UTSPromise<AsyncApiSuccessResult>>(NAVIGATE_TO, fun(options: NavigateToOptions, res: ApiExecutor) {
	// Routes requested before the entry page is handled are queued
	if (!entryPageState.handledBeforeEntryPageRoutes) {
		navigateToPagesBeforeEntryPages.push(NavigateToPage(options));
		return;
	}
	val navigationStart = Date.now();
	// The URL is normalised and validated first. A non-empty errMsg rejects before any hook runs.
	val urlOptions = normalizeRouteOptions(NAVIGATE_TO, options.url!!);
	if (urlOptions.errMsg.length > 0) {
		return res.reject(NavigateToFailImpl(errMsg = urlOptions.errMsg));
	}
	options.url = urlOptions.url;
	invokeCurrentPageHook(ON_HIDE);
	setTimeout(fun(){
		navigate(
			options.url!!,
			Map<String, Any>(_uA(
				_uA(ANIMATION_TYPE, (options.animationType ?: DEFAULT_ANIMATION_IN)),
				_uA(ANIMATION_DURATION, (options.animationDuration ?: DEFAULT_ANIMATION_DURATION))
			)),
			NAVIGATE_TO,
			null,
			navigationStart
		);
		return res.resolve(null);
	}
	, 0);
}
);
/**
 * The URL is validated with APP_LAUNCH. A path that is not a tab bar page is navigated to with no
 * animation, and removePages(0, -1) is called when that navigation's callback runs. A tab page
 * switches the tab instead, and the same removal follows 100 ms later.
 */
val reLaunch = defineAsyncApi<(ReLaunchOptions) -> UTSPromise<AsyncApiSuccessResult>>(RE_LAUNCH, fun(options: ReLaunchOptions, res: ApiExecutor) {
	if (!entryPageState.handledBeforeEntryPageRoutes) {
		reLaunchPagesBeforeEntryPages.push(ReLaunchPage(options));
		return;
	}
	val navigationStart = Date.now();
	val urlOptions = normalizeRouteOptions(APP_LAUNCH, options.url!!);
	if (urlOptions.errMsg.length > 0) {
		return res.reject(ReLaunchFailImpl(errMsg = urlOptions.errMsg));
	}
	options.url = urlOptions.url;
	val urlInfo = parseUrl(options.url!!);
	val path = urlInfo.path;
	val index = getTabBarIndex(path);
	setTimeout(fun(){
		if (index == -1) {
			navigate(
				options.url!!,
				Map<String, Any>(_uA(
					_uA(ANIMATION_TYPE, "none")
				)),
				APP_LAUNCH,
				fun(){
					removePages(0, -1);
				}
				,
				navigationStart
			);
		} else {
			changeTabBarIndex(index, path, urlInfo.query, true);
			setTimeout(fun(){
				removePages(0, -1);
			}
			, 100);
		}
		return res.resolve(null);
	}
	, 0);
}
);
val navigateBack = defineAsyncApi<(NavigateBackOptions) -> UTSPromise<AsyncApiSuccessResult>>(NAVIGATE_BACK, fun(options: NavigateBackOptions, res: ApiExecutor) {
	_navigateBack(NAVIGATE_BACK, options, res);
}
);
/**
 * Shared by navigateBack and other callers. res may be null, and then nothing is settled. The
 * page's onBackPress returning true, or else the topmost dialog page's returning true, resolves
 * the call without any navigation.
 */
val _navigateBack = fun(from: String, options: NavigateBackOptions?, res: ApiExecutor?) {
	val pages = getCurrentPages();
	if (pages.length == 0) {
		res?.reject?.invoke(NavigateBackFailImpl(errMsg = "getCurrentPage is empty"));
		return;
	}
	val currentPage = pages[pages.length - 1] as UniPage;
	var onBackPressRes: Boolean? = invokePageOnBackPress(getVm(currentPage)!!, from);
	if (onBackPressRes != true) {
		val dialogPages = currentPage.getDialogPages() as (UTSArray<UniDialogPage>);
		if (dialogPages.length > 0) {
			onBackPressRes = invokePageOnBackPress((dialogPages[dialogPages.length - 1] as UniPage).`$vm` as Page, from);
		}
	}
	if (onBackPressRes == true) {
		res?.resolve?.invoke(null);
		return;
	}
	invokeBeforeRouteHooks(NAVIGATE_BACK);
	// A direct entry page restarts at the real entry page. Otherwise a non-tab page with pages
	// below it is closed. A tab page or a lone page calls quit.
	if (isDirectPage(getVm(currentPage)!!)) {
		reLaunchEntryPage();
	} else if (!isTabPage(getVm(currentPage)!!) && pages.length != 1) {
		var animationType: String? = options?.animationType ?: DEFAULT_ANIMATION_NAVIGATE_BACK;
		var animationDuration: Number? = options?.animationDuration ?: DEFAULT_ANIMATION_DURATION;
		if (options?.delta != null) {
			val delta = options.delta!!;
			// Extra pages are closed without animation before the current page closes. With 5
			// pages and delta 3: min(3,4)=3, splice(2,2) removes indexes 2 and 3, and closing the
			// current page makes index 1 the top. A delta of 10 is capped at 4.
			if (delta > 1) {
				val realPages = pages.length;
				options.delta = Math.min(
					options.delta!!,
					realPages - 1
				);
				val realPageLastIndex = realPages - options.delta!!;
				val removeList = pages.splice(realPageLastIndex, options.delta!! - 1);
				// Reversed so the higher page closes first.
				removeList.reverse();
				removeList.forEach(fun(item){
					getVm(item as UniPage)!!.`$close`(Map<String, Any>(_uA(
						_uA(ANIMATION_TYPE, "none")
					)));
				}
				);
			}
		}
		// A page opened by redirectTo always leaves with pop-out for 300 ms, whatever options were
		// passed.
		if (getVm(currentPage)!!.openType == REDIRECT_TO) {
			animationType = DEFAULT_ANIMATION_OUT;
			animationDuration = DEFAULT_ANIMATION_DURATION;
		}
		getVm(currentPage)!!.`$close`(Map<String, Any>(_uA(
			_uA(ANIMATION_TYPE, animationType),
			_uA(ANIMATION_DURATION, animationDuration)
		)));
		invokeCurrentPageHook(ON_SHOW);
		invokeAfterRouteHooks(NAVIGATE_BACK);
	} else {
		quit();
	}
	res?.resolve?.invoke(null);
}
/**
 * True only while realEntryPagePath is set and the page's route matches the entry page path once
 * both are resolved through getRealPath.
 */
fun isDirectPage(page: Page): Boolean {
	return __uniConfig.realEntryPagePath.length > 0 && getRealPath(page.route, true) == getRealPath(parseUrl(__uniConfig.entryPagePath).path, true);
}
/**
 * entryPagePath must be copied before realEntryPagePath is cleared. Clearing it makes isDirectPage
 * false from then on, so this restart happens once.
 */
fun reLaunchEntryPage() {
	__uniConfig.entryPagePath = __uniConfig.realEntryPagePath;
	__uniConfig.realEntryPagePath = "";
	reLaunch(ReLaunchOptions(
		url = __uniConfig.entryPagePath
	));
}
/**
 * Does not close anything itself. It only fires the app's ON_LAST_PAGE_BACK_PRESS hook.
 */
fun quit() {
	invokeCurrentAppHook(ON_LAST_PAGE_BACK_PRESS);
}
/**
 * currentPage is captured before the timer. The page that made the call is removed when the new
 * page's navigation callback runs, even if currentPage has changed by then.
 */
val redirectTo = defineAsyncApi<(RedirectToOptions) -> UTSPromise<AsyncApiSuccessResult>>(REDIRECT_TO, fun(options: RedirectToOptions, res: ApiExecutor) {
	if (!entryPageState.handledBeforeEntryPageRoutes) {
		redirectToPagesBeforeEntryPages.push(RedirectToPage(options));
		return;
	}
	val navigationStart = Date.now();
	val urlOptions = normalizeRouteOptions(REDIRECT_TO, options.url!!);
	if (urlOptions.errMsg.length > 0) {
		return res.reject(RedirectToFailImpl(errMsg = urlOptions.errMsg));
	}
	options.url = urlOptions.url;
	val page = currentPage;
	setTimeout(fun(){
		navigate(
			options.url!!,
			Map<String, Any>(_uA(
				_uA(ANIMATION_TYPE, "none")
			)),
			REDIRECT_TO,
			fun(){
				if (page != null) {
					removePage(page);
				}
			}
			,
			navigationStart
		);
		return res.resolve(null);
	}
	, 0);
}
);
/**
 * The ApiProtocol check rejects an empty url before this handler runs. A path that is not in the
 * tab bar rejects here.
 */
val switchTab = defineAsyncApi<(SwitchTabOptions) -> UTSPromise<AsyncApiSuccessResult>>(SWITCH_TAB, fun(options: SwitchTabOptions, res: ApiExecutor) {
	if (!entryPageState.handledBeforeEntryPageRoutes) {
		switchTabPagesBeforeEntryPages.push(SwitchTabPage(options));
		return;
	}
	val info = parseUrl(options.url!!);
	val path = info.path;
	val query = info.query;
	var index: Number = getTabBarIndex(path);
	if (index == -1) {
		return res.reject(SwitchTabFailImpl(errMsg = "page ${path} is not tab page"));
	}
	// This page stack is read before the timer, so only pages that exist at call time are checked
	// for closing.
	val pages = getCurrentPages();
	setTimeout(fun(){
		changeTabBarIndex(index, path, query);
		// Close every page that is not a tab page
		var i: Number = 0;
		while (i < pages.length) {
			val page = pages[i];
			if (!isTabPage(getVm(page)!!)) {
				getVm(page)!!.`$close`(Map<String, Any>(_uA(
					_uA(ANIMATION_TYPE, "none")
				)));
			}
			i++;
		}
		return res.resolve(null);
	}
	, 0);
}
, _uA(
ApiProtocol(fun(options: SwitchTabOptions): UniError? {
	if ((options.url.length == 0)) {
		return SwitchTabFailImpl(errMsg = "Missing required args: \"url\"");
	}
	return null;
}
)
));
/**
 * Each tab bar API below rejects with "tabBar is not exist" when tabBar is null. Otherwise it
 * passes its fields to the tab bar as a map and resolves without waiting.
 */
val setTabBarBadge = defineAsyncApi<(SetTabBarBadgeOptions) -> UTSPromise<AsyncApiSuccessResult>>("setTabBarBadge", fun(options: SetTabBarBadgeOptions, res: ApiExecutor) {
	val uniTabBar = tabBar;
	if (uniTabBar == null) {
		return res.reject(SetTabBarFailImpl(errMsg = "tabBar is not exist"));
	}
	uniTabBar.setTabBarBadge(Map<String, Any?>(_uA(
		_uA("index", options.index),
		_uA("text", options.text)
	)));
	res.resolve(null);
}
);
val removeTabBarBadge = defineAsyncApi<(RemoveTabBarBadgeOptions) -> UTSPromise<AsyncApiSuccessResult>>("removeTabBarBadge", fun(options: RemoveTabBarBadgeOptions, res: ApiExecutor) {
	val uniTabBar = tabBar;
	if (uniTabBar == null) {
		return res.reject(SetTabBarFailImpl(errMsg = "tabBar is not exist"));
	}
	uniTabBar.removeTabBarBadge(Map<String, Any?>(_uA(
		_uA("index", options.index)
	)));
	res.resolve(null);
}
);
val setTabBarItem = defineAsyncApi<(SetTabBarItemOptions) -> UTSPromise<AsyncApiSuccessResult>>("setTabBarItem", fun(options: SetTabBarItemOptions, res: ApiExecutor) {
	val uniTabBar = tabBar;
	if (uniTabBar == null) {
		return res.reject(SetTabBarFailImpl(errMsg = "tabBar is not exist"));
	}
	val item = Map<String, Any?>(_uA(
		_uA("index", options.index),
		_uA("text", options.text),
		_uA("iconPath", options.iconPath),
		_uA("selectedIconPath", options.selectedIconPath),
		_uA("pagePath", options.pagePath),
		_uA("visible", options.visible)
	));
	// iconfont is added only when given, so an absent iconfont puts no key into the map.
	options.iconfont?.let { it1 ->
		val newIconfont = Map<String, Any?>(_uA(
			_uA("text", it1.text),
			_uA("selectedText", it1.selectedText),
			_uA("fontSize", it1.fontSize),
			_uA("color", it1.color),
			_uA("selectedColor", it1.selectedColor)
		));
		item.set("iconfont", newIconfont);
	}
	uniTabBar.setTabBarItem(item);
	res.resolve(null);
}
);
val setTabBarStyle = defineAsyncApi<(SetTabBarStyleOptions) -> UTSPromise<AsyncApiSuccessResult>>("setTabBarStyle", fun(options: SetTabBarStyleOptions, res: ApiExecutor) {
	val uniTabBar = tabBar;
	if (uniTabBar == null) {
		return res.reject(SetTabBarFailImpl(errMsg = "tabBar is not exist"));
	}
	val style = Map<String, Any?>(_uA(
		_uA("color", options.color),
		_uA("selectedColor", options.selectedColor),
		_uA("backgroundColor", options.backgroundColor),
		_uA("backgroundImage", options.backgroundImage),
		_uA("backgroundRepeat", options.backgroundRepeat)
	));
	// A border color takes precedence over a named border style
	if (isString(options.borderColor)) {
		style.set("borderStyle", options.borderColor);
	} else if (isString(options.borderStyle)) {
		style.set("borderStyle", getTabBarBorderStyle(options.borderStyle!!));
	}
	// The mid button and its optional iconfont are copied into nested maps under the "midButton"
	// key.
	options.midButton?.let { it1 ->
		val midButton = Map<String, Any?>(_uA(
			_uA("width", it1.width),
			_uA("height", it1.height),
			_uA("iconPath", it1.iconPath),
			_uA("text", it1.text),
			_uA("iconPath", it1.iconPath),
			_uA("iconWidth", it1.iconWidth),
			_uA("backgroundImage", it1.backgroundImage)
		));
		it1.iconfont?.let { it2 ->
			val iconfont = Map<String, Any?>(_uA(
				_uA("text", it2.text),
				_uA("selectedText", it2.selectedText),
				_uA("fontSize", it2.fontSize),
				_uA("color", it2.color),
				_uA("selectedColor", it2.selectedColor)
			));
			midButton.set("iconfont", iconfont);
		}
		style.set("midButton", midButton);
	}
	uniTabBar.setTabBarStyle(style);
	res.resolve(null);
}
);
val hideTabBar = defineAsyncApi<(HideTabBarOptions?) -> UTSPromise<AsyncApiSuccessResult>>("hideTabBar", fun(options: HideTabBarOptions?, res: ApiExecutor) {
	val uniTabBar = tabBar;
	if (uniTabBar == null) {
		return res.reject(SetTabBarFailImpl(errMsg = "tabBar is not exist"));
	}
	uniTabBar.hideTabBar(Map<String, Any?>(_uA(
		_uA("animation", options?.animation)
	)));
	res.resolve(null);
}
);
val showTabBar = defineAsyncApi<(ShowTabBarOptions?) -> UTSPromise<AsyncApiSuccessResult>>("showTabBar", fun(options: ShowTabBarOptions?, res: ApiExecutor) {
	val uniTabBar = tabBar;
	if (uniTabBar == null) {
		return res.reject(SetTabBarFailImpl(errMsg = "tabBar is not exist"));
	}
	uniTabBar.showTabBar(Map<String, Any?>(_uA(
		_uA("animation", options?.animation)
	)));
	res.resolve(null);
}
);
val showTabBarRedDot = defineAsyncApi<(ShowTabBarRedDotOptions) -> UTSPromise<AsyncApiSuccessResult>>("showTabBarRedDot", fun(options: ShowTabBarRedDotOptions, res: ApiExecutor) {
	val uniTabBar = tabBar;
	if (uniTabBar == null) {
		return res.reject(SetTabBarFailImpl(errMsg = "tabBar is not exist"));
	}
	uniTabBar.showTabBarRedDot(Map<String, Any?>(_uA(
		_uA("index", options.index)
	)));
	res.resolve(null);
}
);
val hideTabBarRedDot = defineAsyncApi<(HideTabBarRedDotOptions) -> UTSPromise<AsyncApiSuccessResult>>("hideTabBarRedDot", fun(options: HideTabBarRedDotOptions, res: ApiExecutor) {
	val uniTabBar = tabBar;
	if (uniTabBar == null) {
		return res.reject(SetTabBarFailImpl(errMsg = "tabBar is not exist"));
	}
	uniTabBar.hideTabBarRedDot(Map<String, Any?>(_uA(
		_uA("index", options.index)
	)));
	res.resolve(null);
}
);
/**
 * Registers the name with an empty body. The callback handling comes from defineOnApi.
 */
val onTabBarMidButtonTap = defineOnApi("onTabBarMidButtonTap", fun() {}
);
val DEFAULT_ANIMATION_IN__1: String = "none";
val DEFAULT_ANIMATION_OUT__1: String = "auto";
val DEFAULT_ANIMATION_DURATION__1: Number = 300;
/**
 * Takes plain callbacks instead of an executor. With no options nothing is reported. Defaults are
 * the "auto" animation for 300 ms.
 */
val closeDialogPage = fun(options: CloseDialogPageOptions?) {
	// Dialog pages do not use the pop-out animation
	if (options?.animationType == "pop-out") {
		options.animationType = "none";
	}
	val animationType = options?.animationType ?: DEFAULT_ANIMATION_OUT__1;
	val animationDuration = options?.animationDuration ?: DEFAULT_ANIMATION_DURATION__1;
	val closeOptions = Map<String, Any>(_uA(
		_uA(ANIMATION_TYPE, animationType),
		_uA(ANIMATION_DURATION, animationDuration)
	));
	if (options?.dialogPage == null) {
		val uniPage = currentPage;
		if (uniPage == null) {
			options?.let { it1 ->
				val res = CloseDialogPageFailImpl(errMsg = "currentPage is null");
				it1.fail?.invoke(res);
				it1.complete?.invoke(res);
			}
			return;
		}
		// Without a target, all dialog pages of the current page are closed, topmost first
		val dialogPages = uniPage.getDialogPages();
		var i: Number = dialogPages.length - 1;
		while (i >= 0) {
			((dialogPages[i] as UniPage).`$vm` as Page).`$close`(closeOptions);
			i--;
		}
		options?.let { it1 ->
			val res = CloseDialogPageSuccessImpl();
			it1.success?.invoke(res);
			it1.complete?.invoke(res);
		}
		return;
	}
	val dialogPage = options?.dialogPage!!;
	val pages = getCurrentPages();
	val parentPage = dialogPage.getParentPage() as (UniPage?);
	// A system dialog page is closed without any check, and neither success nor complete is
	// reported for it.
	if (isSystemDialogPage(dialogPage)) {
		(dialogPage.`$vm` as Page).`$close`(closeOptions);
		return;
	}
	// A user dialog page must have dialog options and a parent page that is a tab page or still in
	// the stack, and it must appear in that parent's dialog list. Otherwise fail is reported and
	// nothing is closed.
	if ((dialogPage.`$vm` as Page).`$dialogOptions` != null && parentPage != null && (isTabPage(getVm(parentPage)!!) || pages.indexOf(parentPage) != -1) && parentPage.getDialogPages().indexOf(dialogPage) != -1) {
		(dialogPage.`$vm` as Page).`$close`(closeOptions);
		options?.let { it1 ->
			val res = CloseDialogPageSuccessImpl();
			it1.success?.invoke(res);
			it1.complete?.invoke(res);
		}
	} else {
		options?.let { it1 ->
			val res = CloseDialogPageFailImpl(errMsg = "dialogPage is not a valid page");
			it1.fail?.invoke(res);
			it1.complete?.invoke(res);
		}
	}
}
/**
 * Returns the opened page from navigateDialogPage, or null after reporting fail and complete for a
 * bad URL or a parentPage that is not in the page stack. Animation defaults to "none" for 300 ms.
 */
val openDialogPage = fun(options: OpenDialogPageOptions): UniPage? {
	val navigationStart = Date.now();
	val urlOptions = normalizeRouteOptions(
		NAVIGATE_TO,
		options.url!!
	);
	if (urlOptions.errMsg.length > 0) {
		val res = OpenDialogPageFailImpl(
			errMsg = urlOptions.errMsg
		);
		options.fail?.invoke(res);
		options.complete?.invoke(res);
		return null;
	}
	if (options.parentPage != null && getCurrentPages().indexOf(options.parentPage) == -1) {
		val res = OpenDialogPageFailImpl(
			errMsg = "parentPage is not a valid page"
		);
		options.fail?.invoke(res);
		options.complete?.invoke(res);
		return null;
	}
	options.url = urlOptions.url;
	// Dialog pages do not use the pop-in animation
	if (options.animationType == "pop-in") {
		options.animationType = "none";
	}
	return navigateDialogPage(options.url!!, Map<String, Any>(_uA(_uA(ANIMATION_TYPE, (options.animationType ?: DEFAULT_ANIMATION_IN__1)), _uA(ANIMATION_DURATION, (options.animationDuration ?: DEFAULT_ANIMATION_DURATION__1)))), NAVIGATE_TO, navigationStart, Map<String, Any?>(_uA(
		_uA("disableEscBack", options.disableEscBack),
		_uA("parentPage", options.parentPage),
		_uA("triggerParentHide", options.triggerParentHide)
	)), fun(){
		options.success?.invoke(OpenDialogPageSuccessImpl());
		options.complete?.invoke(OpenDialogPageSuccessImpl());
	}
	);
}
/**
 * Copies the varargs into an array and spreads them again to the emitter. With no arguments,
 * listeners are called with none.
 */
fun `$emit`(eventName: String, vararg spreadArgs: Any) {
	val args = UTSArray(*spreadArgs);
	emitter.emit(eventName, *args.toTypedArray());
}
/**
 * For url("a.ttf") format("truetype"): the split keeps url("a.ttf"), the substring gives "a.ttf",
 * and the quote strip gives a.ttf. A source with no url( or quote wrapper is returned unchanged.
 */
fun removeUrlWrap(source_: String): String {
	var source = source_;
	if (source.startsWith("url(")) {
		val urlFormatList = source.split("format(");
		if (urlFormatList.length > 1) {
			source = (urlFormatList[0] as String).trim();
		}
		source = source.substring(4, source.length - 1);
	}
	if (source.startsWith("\"") || source.startsWith("'")) {
		source = source.substring(1, source.length - 1);
	}
	return source;
}
/**
 * Adapts the font options to the native callback form. Native success resolves and native failure
 * rejects with the native message and code, and both do nothing when res is null.
 */
fun getLoadFontFaceOptions(options: LoadFontFaceOptions, res: ApiExecutor?): NativeLoadFontFaceOptions {
	return NativeLoadFontFaceOptions(
		family = options.family,
		source = options.source,
		success = fun(result){
			res?.resolve?.invoke(null);
		}
		,
		fail = fun(res1: NativeLoadFontFaceFail){
			res?.let { it ->
				it.reject.invoke(LoadFontFaceFailImpl(errMsg = res1.errMsg, errCode = res1.errCode!!));
			}
		}
		as ((error: NativeLoadFontFaceFail) -> Unit)
	);
}
/**
 * Returns the bounding-rect top of the first element under the component root that matches the
 * selector. It returns null when there is no root or no match.
 */
fun queryElementTop(component: VueComponent, selector: String): Number? {
	val docEl = component.`$el`;
	val scrollNode = docEl?.querySelector(selector);
	if (scrollNode != null) {
		return scrollNode.getBoundingClientRect().top;
	}
	return null;
}
