/*
 * Wraps a WebView and a thin progress bar in one frame, and passes the page's life cycle to
 * listener functions that the owner sets one by one. The WebViewClient, the download listener and
 * the JavaScript bridge each call the matching listener when one is set, and bridge calls are
 * posted to the view's thread first. Style and scroll setters act on the inner WebView directly.
 * release must be the last call: it drops all listeners, unhooks the bridge, then detaches and
 * destroys the WebView.
 */
package io.dcloud.uniapp.ui.view.webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.ui.gesture.GestureDispatcher
import io.dcloud.uniapp.ui.gesture.GestureObservable
import io.dcloud.uniapp.ui.view.webview.ui.WebViewProgressBar
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniUtil

/**
 * The web-view's host: a frame holding the WebView and its progress bar. It turns the WebView's
 * callbacks into the listeners the component turns into events (loading, loaded, error, download,
 * message, contentheightchange), and takes the scroll and style settings.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class UniWebView(context: Context, private val proxy: PageProxy) : FrameLayout(context), GestureObservable {

    private val mWebView = UniInternalWebView(context)
    private val progressBar = WebViewProgressBar(context)
    /**
     * Read each time a page starts loading; setWebViewStyles changes it.
     */
    private var showProgress = true

    private var onErrorListener: ((Int, String, String) -> Unit)? = null
    private var onLoadingListener: ((String) -> Unit)? = null
    private var onLoadedListener: ((String) -> Unit)? = null
    private var onDownloadListener: ((String, String, String, String, Long) -> Unit)? = null
    private var onMessageListener: ((String, Int) -> Unit)? = null
    private var onContentHeightChangeListener: ((Float) -> Unit)? = null

    init {
        // JavaScript must be on for pages to reach the bridge registered below.
        mWebView.settings.javaScriptEnabled = true
        mWebView.settings.domStorageEnabled = true
        // Keeps the system user agent and appends the SDK's own string after a space.
        mWebView.settings.userAgentString = mWebView.settings.userAgentString + " " + io.dcloud.uniapp.UniSDKEngine.defaultUerAgent
        // Pages reach the Bridge methods through a global object of this name.
        mWebView.addJavascriptInterface(Bridge(), BRIDGE_NAME)
        mWebView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // The bar appears only when progress is shown; the loading listener fires either
                // way.
                if (showProgress) {
                    progressBar.visibility = View.VISIBLE
                    progressBar.start()
                }
                onLoadingListener?.invoke(url)
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Content-height observation starts once the page has finished, before the loaded
                // listener runs.
                progressBar.finish()
                mWebView.observeContentHeight()
                onLoadedListener?.invoke(url)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Errors of sub-resources such as images or scripts are ignored; only a failed
                // main document reaches the error listener.
                if (request.isForMainFrame) {
                    onErrorListener?.invoke(error.errorCode, error.description.toString(), request.url.toString())
                }
            }
        }
        mWebView.webChromeClient = WebChromeClient()
        mWebView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            onDownloadListener?.invoke(url, userAgent, contentDisposition, mimetype, contentLength)
        }
        addView(mWebView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The bar starts hidden. It is added after the WebView, so the frame draws it on top, at a
        // height of 2 converted by UniUtil.value2px.
        progressBar.visibility = View.GONE
        addView(progressBar, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UniUtil.value2px(2).toInt()))
    }

    /** The page's calls into the app: messages to the component (1) or the page (2), and its height. */
    private inner class Bridge {
        /**
         * JavascriptInterface methods are called on a WebView thread, not the UI thread, so each
         * call posts its work to this view before touching listeners or views.
         */
        @JavascriptInterface
        fun postMessage(message: String) {
            post { onMessageListener?.invoke(message, 1) }
        }

        @JavascriptInterface
        fun postServiceMessage(message: String) {
            post { onMessageListener?.invoke(message, 2) }
        }

        @JavascriptInterface
        fun onContentHeightChange(height: Float) {
            post {
                // The height is stored on the inner WebView before the listener runs, so the
                // listener sees it already updated.
                mWebView.mContentHeight = height
                onContentHeightChangeListener?.invoke(height)
            }
        }
    }

    fun getMWebView(): WebView = mWebView

    fun setOnErrorListener(listener: (Int, String, String) -> Unit) {
        onErrorListener = listener
    }

    fun setOnLoadingListener(listener: (String) -> Unit) {
        onLoadingListener = listener
    }

    fun setOnLoadedListener(listener: (String) -> Unit) {
        onLoadedListener = listener
    }

    fun setOnDownloadListener(listener: (String, String, String, String, Long) -> Unit) {
        onDownloadListener = listener
    }

    fun setOnMessageListener(listener: (String, Int) -> Unit) {
        onMessageListener = listener
    }

    fun setOnContentHeightChangeListener(listener: (Float) -> Unit) {
        onContentHeightChangeListener = listener
    }

    fun loadUrl(url: String) {
        mWebView.loadUrl(url)
    }

    /** Without bounces the page doesn't glow or stretch at its edges. */
    fun setBounces(bounces: Boolean) {
        mWebView.overScrollMode = if (bounces) View.OVER_SCROLL_ALWAYS else View.OVER_SCROLL_NEVER
    }

    fun setHorizontalScrollBarAccess(access: Boolean) {
        mWebView.isHorizontalScrollBarEnabled = access
    }

    fun setVerticalScrollBarAccess(access: Boolean) {
        mWebView.isVerticalScrollBarEnabled = access
    }

    /** Which drags the page keeps from its scrolling parents: "none", "vertical", "horizontal" or "all". */
    fun setNestedScroll(type: String) {
        mWebView.mNestedScrollType = type
    }

    /** progress: false hides the progress bar; progress.color colours it. */
    fun setWebViewStyles(styles: Map<*, *>) {
        // A Boolean sets visibility alone. A map turns progress on and may recolour it, and a
        // colour that ResourceUtils can't parse gives transparent. Any other value, or no progress
        // key, keeps the current setting.
        when (val progress = styles["progress"]) {
            is Boolean -> showProgress = progress
            is Map<*, *> -> {
                showProgress = true
                UniUtil.getString(progress["color"])?.let { progressBar.setColorInt(ResourceUtils.getColor(it)) }
            }
        }
        // Hiding takes effect at once, even in the middle of a load.
        if (!showProgress) progressBar.visibility = View.GONE
    }

    fun goBack() {
        // Does nothing when there is no history entry in that direction.
        if (mWebView.canGoBack()) mWebView.goBack()
    }

    fun goForward() {
        if (mWebView.canGoForward()) mWebView.goForward()
    }

    fun reload() {
        mWebView.reload()
    }

    fun stopLoading() {
        mWebView.stopLoading()
    }

    fun release() {
        // Listeners are cleared first, so callbacks caused by stopping the load don't reach the
        // component.
        onErrorListener = null
        onLoadingListener = null
        onLoadedListener = null
        onDownloadListener = null
        onMessageListener = null
        onContentHeightChangeListener = null
        mWebView.stopLoading()
        // The bridge is removed and the WebView is detached from this frame before destroy; after
        // this the WebView can't be used again.
        mWebView.removeJavascriptInterface(BRIDGE_NAME)
        (mWebView.parent as? ViewGroup)?.removeView(mWebView)
        mWebView.destroy()
    }

    override fun registerGesture(gesture: GestureDispatcher?) {
        // The dispatcher is stored on the inner WebView, not on this frame, and the getter reads
        // it back from there.
        mWebView.mGestureDispatcher = gesture
    }

    override fun getGestureDispatcher(): GestureDispatcher? = mWebView.mGestureDispatcher

    companion object {
        private const val BRIDGE_NAME = "__uniapp_x_"
    }
}
