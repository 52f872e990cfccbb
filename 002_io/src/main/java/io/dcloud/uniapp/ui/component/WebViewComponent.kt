/*
 * Wraps a UniWebView as a page component: it builds the view, turns the view's callbacks into
 * component events and maps attribute keys onto view settings. The listeners are registered only
 * after super.createComponentHostView() has run, and every view access goes through getHostView()
 * with a null-safe call, so nothing happens while no host view exists. Component events leave
 * through sendEvent, while service messages go to the page through proxy.dispatchPageEvent. evalJS
 * and the navigation methods act directly on the host view, and destroy releases that view before
 * the base teardown.
 */
package io.dcloud.uniapp.ui.component

import android.content.Context
import android.net.Uri
import android.view.View

import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.runtime.UniWebViewContentHeightChangeEvent
import io.dcloud.uniapp.runtime.UniWebViewContentHeightChangeEventDetail
import io.dcloud.uniapp.runtime.UniWebViewDownloadEvent
import io.dcloud.uniapp.runtime.UniWebViewDownloadEventDetail
import io.dcloud.uniapp.runtime.UniWebViewErrorEvent
import io.dcloud.uniapp.runtime.UniWebViewErrorEventDetail
import io.dcloud.uniapp.runtime.UniWebViewLoadEvent
import io.dcloud.uniapp.runtime.UniWebViewLoadEventDetail
import io.dcloud.uniapp.runtime.UniWebViewLoadingEvent
import io.dcloud.uniapp.runtime.UniWebViewLoadingEventDetail
import io.dcloud.uniapp.runtime.UniWebViewMessageEvent
import io.dcloud.uniapp.runtime.UniWebViewMessageEventDetail
import io.dcloud.uniapp.runtime.UniWebViewServiceMessageEvent
import io.dcloud.uniapp.ui.view.webview.UniWebView
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.utsArrayOf

class WebViewComponent(proxy: PageProxy, componentData: IComponentData) :
    BasicComponent<UniWebView>(proxy, componentData) {

    override fun initComponentView(context: Context): UniWebView {
        return UniWebView(context, proxy);
    }

    override fun createComponentHostView() {
        super.createComponentHostView()
        getHostView()?.setOnErrorListener { i, s, url ->
            val detail = UniWebViewErrorEventDetail(
                "uni-web-view",
                i,
                s,
                if (url.startsWith("file://")) url else {
                    val uri = Uri.parse(url)
                    uri.scheme + "://" + uri.authority
                },
                url,
                url
            )
            val event = UniWebViewErrorEvent("error", detail)
            sendEvent("error", event)
        }

        getHostView()?.setOnLoadingListener {
            val event = UniWebViewLoadingEvent(
                "loading",
                UniWebViewLoadingEventDetail(it, it)
            )
            sendEvent("loading", event)
        }
        // Each load completion fires two events with the same payload, "loaded" first and then
        // "load", each built as a separate event object.
        getHostView()?.setOnLoadedListener {
            var event = UniWebViewLoadEvent("loaded", UniWebViewLoadEventDetail(it, it))
            sendEvent("loaded", event)
            event = UniWebViewLoadEvent("load", UniWebViewLoadEventDetail(it, it))
            sendEvent("load", event)
        }
        getHostView()?.setOnDownloadListener { url, userAgent, contentDisposition, mimestype, contentLength ->
            val event = UniWebViewDownloadEvent(
                "download",
                UniWebViewDownloadEventDetail(
                    url,
                    userAgent,
                    contentDisposition,
                    mimestype,
                    contentLength
                )
            )
            sendEvent("download", event)
        }

        // type 1 goes to the component as a message event, type 2 is dispatched to the page
        getHostView()?.setOnMessageListener { message, eventType ->
            if (eventType == 1) {
                // The message is dropped silently unless it parses to an object with a non-null
                // "data" field. That data is then wrapped in a one-element array.
                val obj = JSON.parseObject(message)
                val arg = obj?.getJSON("data")
                if (obj != null && arg != null) {
                    val event = UniWebViewMessageEvent(
                        "message",
                        UniWebViewMessageEventDetail(utsArrayOf(arg))
                    )
                    sendEvent("message", event)
                }
            } else if (eventType == 2) {
                // For type 2 the whole parsed object goes to the page rather than to component
                // listeners. Any other eventType is ignored.
                val obj = JSON.parseObject(message)
                if (obj != null) {
                    val event = UniWebViewServiceMessageEvent("onWebViewServiceMessage",obj)
                    proxy.dispatchPageEvent("onWebViewServiceMessage",event)
                }
            }
        }
        getHostView()?.setOnContentHeightChangeListener {
            val event = UniWebViewContentHeightChangeEvent(
                "contentheightchange", UniWebViewContentHeightChangeEventDetail(it)
            )
            sendEvent("contentheightchange", event)
        }
    }

    /**
     * Each handled key returns true even when its value is unreadable or there is no host view, so
     * such values are swallowed rather than passed to the base class.
     */
    override fun setAttrProperty(key: String?, value: Any?): Boolean {
        when (key) {
            "src" -> {
                // A null src loads nothing. If no app matches proxy.appid, or the conversion
                // yields null, the raw src is loaded unchanged.
                val src = UniUtil.getString(value)
                val webView = getHostView()
                if (src != null && webView != null) {
                    // a local page (e.g. "/static/a.html") is loaded from the app's www folder
                    webView.loadUrl(UniAppManager.findApp(proxy.appid)?.appResource?.convertFullPath(src, true) ?: src)
                }
                return true
            }

            "bounces" -> {
                // true is passed as the fallback argument for this flag and for both scroll bar
                // flags.
                getHostView()?.setBounces(UniUtil.getBoolean(value, true))
                return true
            }

            "horizontalScrollBarAccess" -> {
                getHostView()?.setHorizontalScrollBarAccess(UniUtil.getBoolean(value, true))
                return true
            }

            "androidNestedScroll" -> {
                // "all" is passed as the fallback when the value cannot be read as a string.
                val str = UniUtil.getString(value, "all")
                val webView = getHostView()
                if (str != null && webView != null) {
                    webView.setNestedScroll(str)
                }
                return true
            }

            "verticalScrollBarAccess" -> {
                getHostView()?.setVerticalScrollBarAccess(UniUtil.getBoolean(value, true))
                return true
            }

            "webviewStyles" -> {
                // Only a UTSJSONObject value is accepted; the safe cast makes any other type a
                // no-op.
                val o = value as? UTSJSONObject
                val map = o?.toMap()
                val webView = getHostView()
                if (map != null && webView != null) {
                    webView.setWebViewStyles(map)
                }
                return true
            }
        }
        return super.setAttrProperty(key, value)
    }

    /**
     * The view is released before super.destroy(), while getHostView() can still return it.
     */
    override fun destroy() {
        getHostView()?.release()
        super.destroy()
    }

    /**
     * Returns the inner web view from getMWebView() rather than the UniWebView wrapper itself.
     */
    override fun getAndroidView(): View? {
        return getHostView()?.getMWebView()
    }

    /**
     * For example, "alert(1)" becomes "javascript:(function(){alert(1);})();". The prefix test is
     * an exact string match, so a script wrapped with different spacing gets wrapped a second
     * time. Nothing runs without a host view.
     */
    fun evalJS(js: String) {
        var js = js
        val webView = getHostView()
        if (webView != null) {
            // wrap the script in an immediately invoked function unless it already is
            if (!js.startsWith("javascript:(function(){")) {
                js = "javascript:(function(){" + js + ";})();"
            }
            webView.loadUrl(js)
        }
    }

    /**
     * back, forward, reload and stop each pass straight to the host view and do nothing when it is
     * absent.
     */
    fun back() {
        getHostView()?.goBack()
    }

    fun forward() {
        getHostView()?.goForward()
    }

    fun reload() {
        getHostView()?.reload()
    }

    fun stop() {
        getHostView()?.stopLoading()
    }
}
