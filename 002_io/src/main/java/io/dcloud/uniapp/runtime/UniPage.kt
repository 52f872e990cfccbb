/*
 * Declares the script-facing page API, with route and private slots, plus geometry, style, element
 * creation and fullscreen exit. getParentPage, getDialogPages and getElementById are
 * function-typed vars, so each can be reassigned at runtime rather than overridden. iOSView and
 * hTMLElement are platform slots alongside the Android view and activity.
 */
package io.dcloud.uniapp.runtime

import android.app.Activity
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

/**
 * uni.page API
 */
interface UniPage {
    // region 全局私有变量
    /**
     * 设置或者获取_vm变量
     */
    var _vm:Any?;
    var _options:Any?;
    // endregion

    /**
     * 页面路径，如：pages/root/index
     */
    var route:String;

    /**
     * 获取父页面上下文
     */
    var getParentPage:() -> UniPage?;

    /**
     * 获取页面上的对话框页面列表
     */
    var getDialogPages:() -> UTSArray<UniDialogPage>;

    /**
     * 获取页面上的元素
     */
    var getElementById:(id:String) -> UniElement?;

    val iOSView:Any?;

    val hTMLElement:Any?;

    val __nativeValue:String;

    val pageBody:UniPageBody;

    fun<T>getAndroidView():T;

    val androidActivity:Activity?;

    var pageStyle:UTSJSONObject;

    /**
     * The backtick-quoted $getPageStyle and $setPageStyle are function forms of the pageStyle
     * property.
     */
    fun `$getPageStyle`():UTSJSONObject;

    fun `$setPageStyle`(style:UTSJSONObject):Unit;

    val safeAreaInsets:UniSafeAreaInsets;

    fun createElement(tagName:String):UniElement;

    val width:Number;

    val height:Number;

    val statusBarHeight:Number;

    val fullscreenElement:UniElement?;

    fun exitFullscreen(options: ExitFullscreenOptions? = null): Unit
}
