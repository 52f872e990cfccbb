/*
 * Declares the contract for a native page, which the UniPageImpl wrapper delegates to for its
 * body, insets, size, style, activity and views. It covers rendering and showing or closing the
 * page, with each call offered with and without a completion callback. It also covers building a
 * document from node data and registering page and scroll listeners. Further members handle
 * snapshots to a temp file, font loading, pull-down refresh control and a set of render and layout
 * timing counters.
 */
package io.dcloud.uniapp.runtime

import android.app.Activity
import android.view.View
import io.dcloud.uniapp.appframe.NativeLoadFontFaceOptions
import io.dcloud.uniapp.appframe.ViewToTempFilePathOptions
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uts.Map
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UniCallbackWrapper

interface UniNativePage {
    val type:String;
    open val document:UniDocument;
    open val pageBody:UniPageBody;
    val pageUrl:String;
    open val pageId:String;
    open val safeAreaInsets:UniSafeAreaInsets;
    open val width:Number;
    open val height:Number;
    open val statusBarHeight:Number;
    fun startRender():Unit
    fun startRender(callback: () -> Unit):Unit
    fun show(options: Map<String, Any>, callback: () -> Unit):Unit
    fun show(options: Map<String, Any>):Unit
    fun close(options: Map<String, Any>, callback: () -> Unit):Unit
    fun close(options: Map<String, Any>):Unit
    fun updateStyle(style: Map<String, Any>):Unit
    fun createDocument(documentData: INodeData):UniDocument
    /**
     * Each listener registration returns a UniCallbackWrapper for the callback it was given.
     */
    fun addPageEventListener(type: String, callback: (args: UniPageEvent) -> Unit):UniCallbackWrapper
    fun addPageScrollEventListener(callback: (args: UniPageScrollEvent) -> Unit):UniCallbackWrapper
    fun viewToTempFilePath(options: ViewToTempFilePathOptions):Unit
    fun loadFontFace(options: NativeLoadFontFaceOptions):Unit
    fun startPullDownRefresh():Unit
    fun setEnablePullDownRefresh(enable: Boolean):Unit
    fun stopPullDownRefresh():Unit
    val pageRenderDuration:Number;
    val pageLayoutDuration:Number;
    val pageRenderCount:Number;
    val pageLayoutCount:Number;
    val firstRenderStartTime:Number;
    val firstLayoutStartTime:Number;
    val firstPageRenderDuration:Number;
    val firstPageLayoutDuration:Number;
    val createdElementCount:Number;
    val createdElementDuration:Number;
    val androidActivity:Activity?;
    /**
     * The caller picks T, bounded by View; UniPageImpl requests a plain View and casts it itself.
     */
    fun <T : View>getAndroidView():T;
    var pageStyle:UTSJSONObject;
    val domJson:String;
}
