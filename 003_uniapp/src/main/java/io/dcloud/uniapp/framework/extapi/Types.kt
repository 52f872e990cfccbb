/*
 * Defines the data passed to and returned from the framework's navigation, font, navigation-bar,
 * page-scroll, tab-bar and selector-query APIs. The fail interfaces add a numeric errCode to
 * AsyncApiResult, and each one is the type a fail callback receives. Every options class extends
 * UTSObject. Its fields marked JsonNotNull have no default and must be given. Where an options
 * class takes callbacks, they come last as optional success, fail and complete lambdas. A
 * SelectorQuery produces NodesRef values, and each NodesRef call returns the query again, so calls
 * chain until exec.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.AsyncApiResult
import io.dcloud.uniapp.extapi.AsyncApiSuccessResult
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

// The failures the framework's APIs report (each *FailImpl is a UniError of one of these).

interface CloseDialogPageFail : AsyncApiResult { var errCode: Number }
interface LoadFontFaceFail : AsyncApiResult { var errCode: Number }
interface NavigateBackFail : AsyncApiResult { var errCode: Number }
interface NavigateToFail : AsyncApiResult { var errCode: Number }
interface OpenDialogPageFail : AsyncApiResult { var errCode: Number }
interface PageScrollToFail : AsyncApiResult { var errCode: Number }
interface ReLaunchFail : AsyncApiResult { var errCode: Number }
interface RedirectToFail : AsyncApiResult { var errCode: Number }
interface SetNavigationBarColorFail : AsyncApiResult { var errCode: Number }
interface SetNavigationBarTitleFail : AsyncApiResult { var errCode: Number }
/**
 * All five tab-bar options classes here (badge set and remove, item, style, show) report failure
 * through this one type.
 */
interface SetTabBarFail : AsyncApiResult { var errCode: Number }
interface StartPullDownRefreshFail : AsyncApiResult { var errCode: Number }
interface SwitchTabFail : AsyncApiResult { var errCode: Number }

/** What openDialogPage's success callback receives. */
interface OpenDialogPageSuccess

// The options of the framework's APIs: the arguments, then success, fail and complete.

open class NavigateToOptions(
    @JsonNotNull
    open var url: String,
    open var animationType: String? = null,
    open var animationDuration: Number? = null,
    open var success: ((res: AsyncApiSuccessResult) -> Unit)? = null,
    open var fail: ((res: NavigateToFail) -> Unit)? = null,
    open var complete: ((res: AsyncApiResult) -> Unit)? = null
) : UTSObject()

/**
 * Only url is required here; unlike NavigateToOptions, there are no animation fields.
 */
open class RedirectToOptions(
    @JsonNotNull
    open var url: String,
    open var success: ((res: AsyncApiSuccessResult) -> Unit)? = null,
    open var fail: ((res: RedirectToFail) -> Unit)? = null,
    open var complete: ((res: AsyncApiResult) -> Unit)? = null
) : UTSObject()

/**
 * No field is required and each defaults to null, so NavigateBackOptions() with no arguments is a
 * complete set of options.
 */
open class NavigateBackOptions(
    open var delta: Number? = null,
    open var animationType: String? = null,
    open var animationDuration: Number? = null,
    open var success: ((res: AsyncApiSuccessResult) -> Unit)? = null,
    open var fail: ((res: NavigateBackFail) -> Unit)? = null,
    open var complete: ((res: AsyncApiResult) -> Unit)? = null
) : UTSObject()

/**
 * Because optional global comes before the required family and source, a positional call such as
 * LoadFontFaceOptions("F", "url") does not compile. Callers name family and source, or pass global
 * first.
 */
open class LoadFontFaceOptions(
    open var global: Boolean? = null,
    @JsonNotNull
    open var family: String,
    @JsonNotNull
    open var source: String,
    open var desc: LoadFontFaceOptionDesc? = null,
    open var success: ((res: AsyncApiSuccessResult) -> Unit)? = null,
    open var fail: ((res: LoadFontFaceFail) -> Unit)? = null,
    open var complete: ((res: AsyncApiResult) -> Unit)? = null
) : UTSObject()

/**
 * Both colours are plain strings; nothing in this class checks their format.
 */
open class SetNavigationBarColorOptions(
    @JsonNotNull
    open var frontColor: String,
    @JsonNotNull
    open var backgroundColor: String,
    open var success: ((res: AsyncApiSuccessResult) -> Unit)? = null,
    open var fail: ((res: SetNavigationBarColorFail) -> Unit)? = null,
    open var complete: ((res: AsyncApiResult) -> Unit)? = null
) : UTSObject()

/**
 * Only title is required; success, fail and complete stay null unless given.
 */
open class SetNavigationBarTitleOptions(
    @JsonNotNull
    open var title: String,
    open var success: ((res: AsyncApiSuccessResult) -> Unit)? = null,
    open var fail: ((res: SetNavigationBarTitleFail) -> Unit)? = null,
    open var complete: ((res: AsyncApiResult) -> Unit)? = null
) : UTSObject()

/**
 * Every field is optional, so this class accepts options that give neither scrollTop nor selector.
 */
open class PageScrollToOptions(
    open var scrollTop: Number? = null,
    open var selector: String? = null,
    open var offsetTop: Number? = null,
    open var duration: Number? = null,
    open var success: ((res: AsyncApiSuccessResult) -> Unit)? = null,
    open var fail: ((res: PageScrollToFail) -> Unit)? = null,
    open var complete: ((res: AsyncApiResult) -> Unit)? = null
) : UTSObject()

/**
 * Both index and text are required; index is a Number, so either an Int or a Double value fits.
 */
open class SetTabBarBadgeOptions(
    @JsonNotNull
    open var index: Number,
    @JsonNotNull
    open var text: String,
    open var success: ((res: AsyncApiSuccessResult) -> Unit)? = null,
    open var fail: ((res: SetTabBarFail) -> Unit)? = null,
    open var complete: ((res: AsyncApiResult) -> Unit)? = null
) : UTSObject()

/**
 * Only the index is required; a failure arrives as SetTabBarFail, the same type as the other
 * tab-bar calls.
 */
open class RemoveTabBarBadgeOptions(
    @JsonNotNull
    open var index: Number,
    open var success: ((res: AsyncApiSuccessResult) -> Unit)? = null,
    open var fail: ((res: SetTabBarFail) -> Unit)? = null,
    open var complete: ((res: AsyncApiResult) -> Unit)? = null
) : UTSObject()

/** The icon-font glyph of a tab bar item or of the middle button. */
open class SetTabBarItemIconFontOptions(
    @JsonNotNull
    open var text: String,
    open var selectedText: String? = null,
    open var fontSize: String? = null,
    open var color: String? = null,
    open var selectedColor: String? = null
) : UTSObject()

/**
 * Only index is required; any subset of the other fields can be set, and those left out stay null.
 */
open class SetTabBarItemOptions(
    @JsonNotNull
    open var index: Number,
    open var text: String? = null,
    open var iconPath: String? = null,
    open var selectedIconPath: String? = null,
    open var pagePath: String? = null,
    open var iconfont: SetTabBarItemIconFontOptions? = null,
    open var visible: Boolean? = null,
    open var success: ((res: AsyncApiSuccessResult) -> Unit)? = null,
    open var fail: ((res: SetTabBarFail) -> Unit)? = null,
    open var complete: ((res: AsyncApiResult) -> Unit)? = null
) : UTSObject()

/** The middle button of the tab bar. */
open class MidButtonOptions(
    open var width: String? = null,
    open var height: String? = null,
    open var text: String? = null,
    open var iconPath: String? = null,
    open var iconWidth: String? = null,
    open var backgroundImage: String? = null,
    open var iconfont: SetTabBarItemIconFontOptions? = null
) : UTSObject()

/**
 * No field is required; midButton nests MidButtonOptions, whose fields are all optional as well.
 */
open class SetTabBarStyleOptions(
    open var color: String? = null,
    open var selectedColor: String? = null,
    open var backgroundColor: String? = null,
    open var backgroundImage: String? = null,
    open var backgroundRepeat: String? = null,
    open var borderStyle: String? = null,
    open var borderColor: String? = null,
    open var midButton: MidButtonOptions? = null,
    open var success: ((res: AsyncApiSuccessResult) -> Unit)? = null,
    open var fail: ((res: SetTabBarFail) -> Unit)? = null,
    open var complete: ((res: AsyncApiResult) -> Unit)? = null
) : UTSObject()

/**
 * animation is a nullable Boolean, so leaving it out (null) can be told apart from passing false.
 */
open class ShowTabBarOptions(
    open var animation: Boolean? = null,
    open var success: ((res: AsyncApiSuccessResult) -> Unit)? = null,
    open var fail: ((res: SetTabBarFail) -> Unit)? = null,
    open var complete: ((res: AsyncApiResult) -> Unit)? = null
) : UTSObject()

// Selector queries.

/** What a query reads of each matched element. */
open class NodeField(
    open var id: Boolean? = null,
    open var dataset: Boolean? = null,
    open var rect: Boolean? = null,
    open var size: Boolean? = null,
    open var scrollOffset: Boolean? = null,
    open var node: Boolean? = null
) : UTSObject()

/** One queued read of a SelectorQuery. */
open class SelectorQueryRequest(
    open var component: Any?,
    open var selector: String,
    open var single: Boolean,
    open var fields: NodeField
) : UTSObject()

interface SelectorQuery {
    // The name is back-quoted because in is a Kotlin keyword. It returns the query so it can be
    // chained before select.
    fun `in`(component: Any?): SelectorQuery
    // select and selectAll differ in whether one match or all matches are read, which
    // SelectorQueryRequest records in single.
    fun select(selector: String): NodesRef
    fun selectAll(selector: String): NodesRef
    fun selectViewport(): NodesRef
    // The two exec overloads differ only in the callback, which receives the results as an array;
    // both may return null.
    fun exec(): NodesRef?
    fun exec(callback: (result: UTSArray<Any?>) -> Unit): NodesRef?
}

/** The elements one select matched: each call queues a read and returns the query. */
interface NodesRef {
    /**
     * Each callback defaults to null, so the read can be queued without one and collected through
     * exec instead.
     */
    fun boundingClientRect(callback: ((res: Any?) -> Unit)? = null): SelectorQuery
    fun scrollOffset(callback: ((res: Any?) -> Unit)? = null): SelectorQuery
    fun fields(fields: NodeField, callback: ((res: Any?) -> Unit)? = null): SelectorQuery
    fun node(callback: ((res: Any?) -> Unit)? = null): SelectorQuery
}
